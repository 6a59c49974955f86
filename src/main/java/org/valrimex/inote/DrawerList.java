/*
 * Builds the rows of the folder drawer from the account map and the tag list. The rows are kept as
 * one flat list and also as group headers with child rows, to back an expandable list. Lookups
 * find a row by flat position, folder id or tag. selectFolder shows a dialog listing the same rows
 * and hands the chosen row to a listener.
 */
package org.valrimex.inote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

class DrawerList
{
    /**
     * All rows in display order, headers included; getItem and the index lookups work on these
     * positions.
     */
    ArrayList<DrawerItem> list = new ArrayList<DrawerItem>();
    /**
     * Only the header rows, one per account plus the favourites header; children maps each
     * header's index here to the rows shown under it.
     */
    ArrayList<DrawerItem> groups = new ArrayList<DrawerItem>();
    SparseArray<ArrayList<DrawerItem>> children = new SparseArray<ArrayList<DrawerItem>>();

    public DrawerList()
    {
    }

    public DrawerList(Activity activity, IndexedHashMap<String, AccountObject> calHash, boolean display_fav, ItemTagsClass tags)
    {
        this(activity, calHash, display_fav, tags, null);
    }

    public DrawerList(Activity activity, IndexedHashMap<String, AccountObject> calHash, boolean display_fav, ItemTagsClass tags, DrawerCount drawer_count)
    {
        this(activity, calHash, display_fav, tags, drawer_count, null);
    }

    /**
     * Walks the account map in its iteration order. A new account header starts whenever a
     * folder's account name differs from the previous one, so folders must be adjacent by account.
     * Accounts A, B, A would produce two A headers. The name filter, when given, is a
     * case-insensitive substring match against folder names and tag keys.
     */
    public DrawerList(Activity activity, IndexedHashMap<String, AccountObject> calHash, boolean display_fav, ItemTagsClass tags,
            DrawerCount drawer_count, String filter)
    {
        int grp = 0;
        ArrayList<DrawerItem> prev = null;
        String account_name = null;

        try
        {
            Iterator<AccountObject> it = calHash.values().iterator();
            while (it.hasNext())
            {
                AccountObject f = it.next();

                // A folder with no account name starts no header. It joins the previous account's
                // children, or appears only in the flat list if no header exists yet.
                if (f.accountName != null)
                {
                    if (account_name == null || !account_name.equals(f.accountName))
                    {
                        // new account header
                        account_name = f.accountName;
                        DrawerItem di = new DrawerItem();
                        di.title = f.accountName;
                        di.type = FolderListAdapter.TYPE_ACCOUNT;
                        list.add(di);
                        groups.add(di);
                        prev = new ArrayList<DrawerItem>();
                        children.put(grp++, prev);
                    }
                }

                // The account header is added before this check, so a header still appears when
                // the filter hides all of its folders.
                if (filter != null && !StringUtils.containsIgnoreCase(f.name, filter))
                    continue;
                
                DrawerItem di = new DrawerItem();
                di.title = f.name;
                di.color = f.color;
                di.level = f.level;
                // The folder type shown in the drawer comes from the folder's sync2 field.
                di.folder_type = f.sync2;
                di.type = FolderListAdapter.TYPE_FOLDER;
                di.calendar_id = f.id;
                list.add(di);
                if (prev != null)
                    prev.add(di);
            }

            // The favourites group is always added after every account. Its children are the tags
            // flagged for display, in the tag map's iteration order.
            if (display_fav)
            {
                DrawerItem di = new DrawerItem();
                di.title = activity.getResources().getString(R.string.favorites);
                di.type = FolderListAdapter.TYPE_TAGS;
                list.add(di);
                groups.add(di);
                ArrayList<DrawerItem> di_child = new ArrayList<DrawerItem>();
                children.put(grp++, di_child);
                
                Iterator<Tag> its = tags.hash.values().iterator();
                while (its.hasNext())
                {
                    Tag t = its.next();
                    if (!t.display)
                        continue;
                    if (filter != null && !StringUtils.containsIgnoreCase(t.key, filter))
                        continue;
                    DrawerItem dt = new DrawerItem();
                    dt.title = t.key;
                    dt.color = t.color;
                    dt.type = FolderListAdapter.TYPE_TAG;
                    dt.tag = t.key;
                    list.add(dt);
                    di_child.add(dt);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null past the end of the list; a negative position throws inside the try and also
     * yields null.
     */
    public DrawerItem getItem(int position)
    {
        try
        {
            if (position < list.size())
                return list.get(position);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Returns the flat list position of the folder row with this id, or -1; only folder rows are
     * compared.
     */
    public int getActionListFolderIndex(String calendar_id)
    {
        for (int i = 0; i < list.size(); i++)
        {
            DrawerItem item = list.get(i);
            if (item.type == FolderListAdapter.TYPE_FOLDER && item.calendar_id.equals(calendar_id))
                return i;
        }
        return -1;
    }

    /**
     * Returns the flat list position of the tag row with this tag, or -1; only tag rows are
     * compared, so folder and header rows never match.
     */
    public int getActionListTagIndex(String tag)
    {
        for (int i = 0; i < list.size(); i++)
        {
            DrawerItem item = list.get(i);
            if (item.type == FolderListAdapter.TYPE_TAG && item.tag.equals(tag))
                return i;
        }
        return -1;
    }

    /**
     * Same as the full form but without the clear button.
     */
    public static void selectFolder(final Activity activity, int message_id, IndexedHashMap<String, AccountObject> accountHash, final ItemTagsClass tags, final OnSelectFolder listener)
    {
        selectFolder(activity, message_id, accountHash, tags, listener, false);
    }

    /**
     * Shows a dialog with the drawer's expandable folder and tag list and no counts or name
     * filter; tags are listed only when tags is non-null. Choosing a child row passes it to the
     * listener and closes the dialog. With clear set, a clear button passes a new DrawerItem with
     * no folder id or tag instead.
     */
    @SuppressLint("InflateParams")
    public static void selectFolder(final Activity activity, int message_id, IndexedHashMap<String, AccountObject> accountHash, final ItemTagsClass tags, final OnSelectFolder listener, boolean clear)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        
        final ExpandableListView view = (ExpandableListView) inflater.inflate(R.layout.dialog_folder_listview, null, false);
        final FolderListAdapter adapter = new FolderListAdapter(activity, view);
        view.setGroupIndicator(null);
        view.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(message_id);
        builder.setView(view);
        if (clear)
        {
            builder.setPositiveButton(activity.getString(R.string.clear_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    DrawerItem di = new DrawerItem();
                    listener.onSelectItem(di);
                    dialog.cancel();
                }
            });
        }

        final AlertDialog dialog = builder.create();
        // The dialog is shown before the rows are built; the adapter receives them only at the end
        // of this method.
        dialog.show();

        view.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id)
            {
                // Turns the group and child into a flat list position, then uses the adapter to
                // map it to an index in the drawer's flat row list. Only child rows respond to
                // clicks, so a header cannot be chosen.
                int index = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                DrawerItem di = adapter.list.list.get(adapter.getListPositionFromPosition(index));
                listener.onSelectItem(di);
                dialog.cancel();
                return false;
            }   
            });

        adapter.setDrawerList(new DrawerList(activity, accountHash, (tags != null), tags));
    }

    /**
     * Receives the chosen row; for the clear button, the row has no folder id or tag.
     */
    public interface OnSelectFolder {
        void onSelectItem(DrawerItem item);
    }

}
