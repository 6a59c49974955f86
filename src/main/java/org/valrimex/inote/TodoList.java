/*
 * Manages which server folders of one ActiveSync account are synced as to-do lists. It lists
 * candidate folders from the account's folder context and switches sync on or off for folders
 * through the client. It also finds the account entries flagged for sync and opens the
 * folder-selection screen. Methods that read the context return empty results or do nothing when
 * it could not be obtained.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderType;

public class TodoList
{
    Account mAccount;
    Context mContext;
    ActiveSyncContext cntx;
    AccountBundleClass accb;
    ActiveSyncClient client;

    /**
     * Each null argument is built from the account. If getContext throws, cntx stays null and
     * the folder lists come back empty.
     */
    public TodoList(Context ctx,ActiveSyncContext cx,Account account,AccountBundleClass xaccb,ActiveSyncClient xclient) {
        mContext = ctx;
        mAccount = account;
        if(xaccb==null) {
            AccountManager am = AccountManager.get(mContext);
            xaccb = new AccountBundleClass();
            xaccb.loadAccount(am,mAccount);
            xaccb.loadContext(am,mAccount);
        }
        accb = xaccb;
        if(xclient==null) {
            xclient = new ActiveSyncClient(mContext,mAccount,mContext.getContentResolver(),null,accb);
        }
        client = xclient;
        if(cx==null) {
            try {
                cx = client.getContext(false);
            } catch (Exception e) {
            }
        }
        cntx = cx;
    }
    /**
     * Builds the list as user mail folders, then user-created folders, inbox, drafts and sent, in
     * that order.
     */
    public List<Folder> getEmailFolders() {
        List<Folder> emailFolders = new ArrayList<Folder>();
        if(cntx==null) return emailFolders;
        emailFolders.addAll(cntx.getFolders(FolderType.USER_CREATED_MAIL_FOLDER));
        emailFolders.addAll(cntx.getFolders(FolderType.USER_CREATED_FOLDER));
        emailFolders.addAll(cntx.getFolders(FolderType.DEFAULT_INBOX));
        emailFolders.addAll(cntx.getFolders(FolderType.DEFAULT_DRAFTS));
        emailFolders.addAll(cntx.getFolders(FolderType.DEFAULT_SENT));
        return emailFolders;
    }
    public List<Folder> getAllFolders() {
        List<Folder> emailFolders = new ArrayList<Folder>();
        if(cntx!=null) emailFolders.addAll(cntx.getFolders());
        return emailFolders;
    }
    public static boolean getTodoListSupport(AccountBundleClass ab) {
        return ab.getTodo();
    }
    public static void selectTodoListFolders(Context ctx,Account account) {
        Intent ai = new Intent(ctx,AccountsActivity.class);
        ai.putExtra("org.valrimex.inote.intent.account_name",account.name);
        ai.putExtra("todo_list","1");
        ctx.startActivity(ai);
    }

    /**
     * Turns sync on or off for one folder through the client, using this account's context.
     */
    public void setTodoFolder(Folder folder,boolean turnon) {
        client.setSyncFolder(cntx,folder,turnon);
    }
    public void setAccountTodoList() {
        if(cntx!=null) {
            List<Folder> emailFolders = cntx.getFolders(FolderType.DEFAULT_INBOX);
            // Enables the first inbox only; with no inbox nothing changes.
            if (emailFolders.size() > 0) {
                setTodoFolder(emailFolders.get(0), true);
            }
        }
    }
    public void clearAccountTodoList() {
        if(cntx!=null) {
            IndexedHashMap<String, AccountObject> aos = getTodoAccounts();
            // Each entry's sync1 is taken as the collection id. Entries whose folder the client
            // cannot resolve are skipped.
            for (AccountObject ao : aos.values()) {
                Folder f = client.getCollectionFolder(cntx, ao.sync1);
                if (f != null) {
                    setTodoFolder(f, false);
                }
            }
        }
    }
    public IndexedHashMap<String, AccountObject> getTodoAccounts() {
        AccountListFilter filter = new AccountListFilter();
        filter.hidden = true;
        filter.keep_name = true;
        // Keeps only entries of this account whose sync value is "1".
        filter.addFilter("account_name",mAccount.name);
        filter.addFilter("sync","1");
        return Tools.getAccountList(mContext,filter);
    }

}
