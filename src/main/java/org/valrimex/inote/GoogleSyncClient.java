/*
 * Two-way sync between an account's local folders and items and the Google Tasks service, run by
 * processInternal as processFolders followed by processItems. Folder changes marked dirty locally
 * are pushed first. The server's task lists are then pulled and matched to local folders through
 * folderSyncIdHash, which loadFolders rebuilds before each pass. For each matched list with a
 * stored etag, local item changes are pushed, the list's tasks are paged in and matched by sync
 * id, and local items the server no longer lists are deleted. Server "updated" timestamps are kept
 * in the etag fields and compared to detect changes.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.valrimex.library.LogClass;
import org.valrimex.sync.activesync.model.FolderType;
import org.valrimex.sync.googleapi.GoogleAPIClient;

public class GoogleSyncClient extends SyncClient implements GoogleAPIClient.OnGoogleAPIClientReady {
	/**
	 * Minimum gap, in seconds, between the last recorded sync and a new one; checked by
	 * isSyncAllowed.
	 */
	static private int MIN_SYNC_INTERVAL_SECONDS=30;
	/**
	 * Local folders that have a server task list id, keyed by it (sync1); rebuilt by loadFolders.
	 */
	private IndexedHashMap<String,AccountObject> folderSyncIdHash = new IndexedHashMap<String,AccountObject>();
	/**
	 * Created in loadData; every server call goes through its service, so it must be set before
	 * processInternal runs.
	 */
	private GoogleAPIClient mClient = null;


	/**
	 * Starts the connection result as a success with status code 0; processInternal overwrites it
	 * only when a sync step throws.
	 */
	public GoogleSyncClient(Context c,Account acc,ContentResolver res,SyncResult sR,AccountBundleClass accb) {
		super(c,acc,res,sR,accb);
		connectionResult.lastStatusCode=0;
		connectionResult.lastStatusReason="";
		connectionResult.result=true;
		connectionResult.lastSyncStatusCode="1";
	}
	
	/**
	 * Pushes this account's dirty local folders, then pulls the server's lists, returning true
	 * when the pull added or updated a folder.
	 */
	private boolean processFolders() throws Exception {
		LogClass.d(this.getClass(),"Folder sync start");
		boolean changed=false;

		ArrayList<AccountObject> newList = new ArrayList<AccountObject>();
		AccountListFilter accountFilter = new AccountListFilter();
		accountFilter.deleted=true;
		accountFilter.hidden=true;
		accountFilter.keep_name=true;

		accountFilter.addFilter("dirty", "1");
		accountFilter.addFilter("account_name",mAccount.name);

		IndexedHashMap<String, AccountObject> accounts = Tools.getAccountList(mContext, accountFilter);

		if(accounts.size()>0) {
			for(AccountObject bao:accounts.values()) {
				// Folders with no pending action or no sync2 value are not pushed.
				if(bao.action==AccountObject.ACTION_NONE) continue;
				if(bao.sync2==null) continue;
				String actionString="add";
				if(bao.action==AccountObject.ACTION_DELETE) actionString="delete";
				else if(bao.action==AccountObject.ACTION_UPDATE) actionString="update";
				else actionString="add";
				LogClass.d(this.getClass(),"Folder dirty "+actionString+" "+bao.name+" id:"+bao.sync1+","+bao.id);

				newList.add(bao);
			}
		}

		if(newList.size()>0) {
			folderActionsSync(newList);
		}

		changed=folderSyncRemote();

		LogClass.d(this.getClass(),"Folder sync end");

		return changed;
	}

	@Override
	public void loadFolders() {
		super.loadFolders();
		folderSyncIdHash.clear();
		for(AccountObject acc:folders.values()) {
			// A folder not yet on the server has no list to match, so it is neither matched nor
			// deleted as gone from the server.
			if(acc.sync1==null || acc.sync1.equals("")) continue;
			folderSyncIdHash.put(acc.sync1,acc);
		}
	}

	/**
	 * Pushes each pending folder action to the server and clears its dirty flag locally. The
	 * single try around the loop means the first failure stops the remaining folders and counts as
	 * one I/O exception; folders not reached keep their dirty flag.
	 */
	private void folderActionsSync(ArrayList<AccountObject> newList) {
		try {
			for(AccountObject bao:newList) {
				if(bao.action==AccountObject.ACTION_DELETE) {
					// A folder without a server id never reached the server, so it is only deleted
					// locally.
					if(bao.sync1!=null) mClient.getService().tasklists().delete(bao.sync1).execute();
					deleteCalendar(bao);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("dirty",0);
					if(bao.action==AccountObject.ACTION_ADD) {
						
						TaskList tl = new TaskList();
						tl.setTitle(bao.name);
						// The server assigns the list id; it and the returned updated timestamp
						// are saved as sync1 and etag so the next pull matches this folder instead
						// of adding it again.
						tl=mClient.getService().tasklists().insert(tl).execute();
						bao.sync1=tl.getId();
						bao.etag=tl.getUpdated();
						cv.put("sync1",bao.sync1);
						cv.put("etag",bao.etag);
					} else {
						// The current list is fetched and only its title is changed before the
						// update is sent.
						TaskList tl = mClient.getService().tasklists().get(bao.sync1).execute();
						tl.setTitle(bao.name);
						tl=mClient.getService().tasklists().update(bao.sync1, tl).execute();
						bao.etag=tl.getUpdated();
						cv.put("etag",bao.etag);
					}
					Uri u = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ACCOUNTS_URI, mContext, mAccount.name), Long.valueOf(bao.id));
					mContentResolver.update(u, cv, null, null);
					LogClass.d(this.getClass(),"Folder "+(bao.action==AccountObject.ACTION_UPDATE?"updated":"added")+" "+bao.name+" id:"+bao.sync1+","+bao.id);
				}
			}

		} catch (Exception e) {
			LogClass.d(this.getClass(),null,e);
			syncResult.stats.numIoExceptions++;
		}
	}
	
	
	/**
	 * Creates a local folder for a server list, with a random color and sync2 set to the
	 * default-tasks or user-created type id. Failures are logged and counted, not thrown.
	 */
	public void addFolder(TaskList e,boolean def) {
		try {
			AccountHolder folder = new AccountHolder();
			folder.account_name=mAccount.name;
			folder.name=e.getTitle();
			folder.color=Tools.randomColor();
			folder.sync1=e.getId();
			folder.sync2=def?String.valueOf(FolderType.DEFAULT_TASKS.getId()):String.valueOf(FolderType.USER_CREATED_TASKS_FOLDER.getId());
			folder.sync3="";
			folder.etag=e.getUpdated();

			long account_id = ItemContentProviderMapper.addAccount(mContext, folder,mContentResolver);
			
			LogClass.d(this.getClass(),"Folder added "+folder.name+" id:"+e.getId()+","+account_id);
		} catch(Exception ee) {
			LogClass.d(this.getClass(),null,ee);
			syncResult.stats.numIoExceptions++;
		}
	}
	
	/**
	 * Matches each server list to a local folder by id. Unknown lists are added, and lists whose
	 * updated timestamp differs from the stored etag are renamed and given the new etag.
	 */
	private boolean folderSyncRemote() throws Exception {
		boolean changed=false;
		loadFolders();

		TaskLists lists = mClient.getService().tasklists().list().execute();
		
		if(lists!=null) {
			// Only the first list the server returns is stored as the default tasks folder.
			boolean defaultFolder=true;
			for(TaskList e:lists.getItems()) {
				AccountObject bao=folderSyncIdHash.get(e.getId());

				if(bao==null) {
					addFolder(e,defaultFolder);
					changes_from_server=true;
					syncResult.stats.numInserts++;
					changed=true;
				} else {
					if(!e.getUpdated().equals(bao.etag)) {
						bao.name=e.getTitle();

						AccountHolder newFolder = bao.getAccountHolder();
						newFolder.sync1=e.getId();
						newFolder.etag=e.getUpdated();
						
						ItemContentProviderMapper.updateAccount(mContext,newFolder,newFolder,mContentResolver);
						LogClass.d(this.getClass(),"Folder updated "+bao.name+" id:"+e.getId()+","+bao.id+",etag:"+e.getUpdated());
						changes_from_server=true;
						syncResult.stats.numUpdates++;
						changed=true;
					}
					// Removing matched folders leaves in the map only those whose list the server
					// no longer returns.
					folderSyncIdHash.remove(bao.sync1);
				}
				defaultFolder=false;
			}
		}

		// Folders left here have a server id the server did not list, so they are deleted locally.
		for(AccountObject bao:folderSyncIdHash.values()) {
			deleteCalendar(bao);
			changes_from_server=true;
			syncResult.stats.numDeletes++;
		}

		return changed;
	}
	
	/**
	 * Builds the server form of an item; status and due are set only when it has task properties.
	 */
	private Task itemToGoogleTask(ItemObject item) {
		Task task = new Task();
		task.setTitle(item.title);
		task.setNotes(item.getPlain());
		task.setId(item.syncId);
		if(item.task!=null) {
			if(item.task.completed) task.setStatus("completed");
			else task.setStatus("needsAction");
			if(item.task.due!=null) {
				// The due instant is shifted by the local zone offset and written with offset
				// zero, so local wall-clock time is sent as UTC. In a UTC+2 zone, a due of 22:00
				// UTC (local midnight) goes out as 00:00Z; googleItemFetchToItem undoes the shift.
				task.setDue(new DateTime(item.task.due.getTime()+TimeZone.getDefault().getOffset(item.task.due.getTime()),0).toStringRfc3339());
			} else {
				task.setDue(null);
			}
		}
		return task;
	}
	
	
	
	/**
	 * Fetches the full task, since list pages carry only id, etag and updated. It maps the task to
	 * a new, unsaved item in folder account_id.
	 */
	private ItemObject googleItemFetchToItem(String account_id,TaskList tasklist,Task task) throws Exception {
		Task fullTask = mClient.getService().tasks().get(tasklist.getId(), task.getId()).execute();
		ItemObject item = new ItemObject();
		item.title=fullTask.getTitle();
		item.syncId=fullTask.getId();
		item.etag=fullTask.getUpdated();
		item.description=fullTask.getNotes();
		item.calendar_id=account_id;
		item.task = new TaskProperties();
		if("completed".equals(fullTask.getStatus())) {
			item.task.completed=true;
			if(fullTask.getCompleted()!=null) item.task.date_completed=new Date(new DateTime(fullTask.getCompleted()).getValue());
			// A completed task without a completion time gets the current time.
			if(item.task.date_completed==null) {
				item.task.date_completed = new Date();
			}
		} else {
			item.task.completed=false;
			item.task.date_completed=null;
		}
		if(fullTask.getDue()==null) {
			item.task.due=null;
		} else {
			// Subtracts the local offset, reversing the shift made in itemToGoogleTask.
			item.task.due = new Date(new DateTime(fullTask.getDue()).getValue()-TimeZone.getDefault().getOffset(new DateTime(fullTask.getDue()).getValue()));
		}
		return item;
	}
	
	
	
	/**
	 * Pushes local changes for one folder, then pulls its server list and reconciles. Unknown
	 * tasks are inserted, tasks with a changed updated timestamp are refreshed, and synced local
	 * items the server no longer lists are deleted.
	 */
	private void syncFolderItems(AccountObject account,TaskList tasklist,boolean fullSync) throws Exception {
		LogClass.d(this.getClass(),"Item sync folder "+tasklist.getId()+","+account.id);
					
		ItemListHolder localItems = getItems(new String[]{account.id},false,false);
		
		LogClass.d(this.getClass(),"Item sync folder local changes "+localItems.mList.size());
		
		// Items flagged for fetch are skipped. Deleted items are removed on the server when they
		// have a sync id, then locally. The rest are updated or inserted depending on whether a
		// sync id is present.
		for(ItemObject item2:localItems.mList) {
			if(item2.flagged==ItemObject.FLAGGED_FETCH) continue;
			if(item2._isDeleted) {
				if(item2.syncId!=null) mClient.getService().tasks().delete(tasklist.getId(),item2.syncId).execute();
				Uri u = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name), Long.valueOf(item2.id));
				mContentResolver.delete(u, null, null);
				LogClass.d(this.getClass(),"Dirty deleted "+item2.title+" id:"+item2.syncId+","+item2.id);
			} else { //update or insert
				ContentValues cv = new ContentValues();
				cv.put("dirty",0);
				cv.put("sync_errors",0);
				
				Task task = itemToGoogleTask(item2);
				
				boolean newItem=false;
				try {
					if(item2.syncId!=null && !item2.syncId.equals("")) { //update
						task=mClient.getService().tasks().update(tasklist.getId(),item2.syncId,task).execute();
					} else {
						newItem=true;
						task=mClient.getService().tasks().insert(tasklist.getId(),task).execute();
					}
				} catch(Exception e) {
					LogClass.d(this.getClass(),null,e);
					// A refused item stays dirty and is sent again on the next sync.
					syncResult.stats.numIoExceptions++;
					continue;
				}
				// Saving the server's id and updated timestamp lets the pull below treat this item
				// as unchanged instead of fetching it again.
				item2.etag=task.getUpdated();
				item2.syncId=task.getId();

				cv.put("etag",item2.etag);
				cv.put("sync_id", item2.syncId);

				Uri u = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name), Long.valueOf(item2.id));
				mContentResolver.update(u, cv, null, null);
				LogClass.d(this.getClass(),"Dirty "+(newItem?"added":"updated")+" "+item2.title+" id:"+item2.syncId+","+item2.id);
			}
		}
				
		// Reloads the folder after the push and keys items that have a sync id by it. Each seen
		// mark is cleared so unseen items can be deleted after the pages are read.
		localItems = getItems(new String[]{account.id},false,true);
		IndexedHashMap<String,ItemObject> hash = new IndexedHashMap<String,ItemObject>();
		int count=0;
		for(ItemObject temp_item:localItems.mList) {
			if(temp_item.syncId==null) continue;
			temp_item._is_sync_hash=false;
			hash.put(temp_item.syncId,temp_item);
			count++;
		}
		
		LogClass.d(this.getClass(),"Item sync folder remote local fetch to hash "+localItems.mList.size()+","+count);
		
						
		String token=null;
		count=0;

		while(true) { //ITEMS
			Tasks.TasksOperations.List operation = mClient.getService().tasks().list(tasklist.getId());
			// Requests only ids and timestamps per task to keep pages small; full tasks are
			// fetched one by one only when new or changed.
			operation.setFields("items/id,items/etag,items/updated,nextPageToken");
			
			if(token!=null) operation.setPageToken(token);
			
			com.google.api.services.tasks.model.Tasks result = null;
			try {
				result = operation.execute();
			} catch(InterruptedIOException e) {
				LogClass.d(this.getClass(),null,e);
				// Interrupted reads of the same page are retried; the tenth in a row is rethrown.
				// The count returns to zero after any successful page.
				if(++count<10) continue;
				throw e;
			}

			count=0;
			if(result==null) break;
			List<Task> list = result.getItems();
			// The server leaves out the items of an empty list.
			if(list==null) list=new ArrayList<Task>();
			token=result.getNextPageToken();

			
			LogClass.d(this.getClass(),"Item sync folder remote page count "+list.size()+" - "+token);
			
			for(Task temp_item:list) {
				ItemObject item2=hash.get(temp_item.getId());
				if(item2==null) {
					
					// A task with no matching local sync id is fetched and inserted; the new row
					// id comes from the last path segment of the returned URI.
					item2 = googleItemFetchToItem(account.id,tasklist,temp_item);
					
					ContentValues cv = ItemContentProviderMapper.noteToContentValues(item2, false);
					cv.put("sync_id", item2.syncId);
					Uri u = ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name);
					item2.id=mContentResolver.insert(u, cv).getLastPathSegment();
					LogClass.d(this.getClass(),"Item added "+item2.title+" id:"+item2.syncId+","+item2.id+","+item2.calendar_id);
					changes_from_server=true;
					syncResult.stats.numInserts++;
					hash.put(item2.syncId,item2);
					item2._is_sync_hash=true;
				} else {									
					// An equal timestamp means no server change, so no fetch or write is done.
					if(temp_item.getUpdated().equals(item2.etag)) {
						item2._is_sync_hash=true;
						continue;
					}
					
					// The fetched item is a new object, so the local row id is carried over. The
					// row is matched by sync id and folder, not by id.
					String localId=item2.id;
					item2 = googleItemFetchToItem(account.id,tasklist,temp_item);
					item2.id=localId;
					ContentValues cv = ItemContentProviderMapper.noteToContentValues(item2, false);
					cv.put("sync_id", item2.syncId);
					Uri u = ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name);
					mContentResolver.update(u, cv, "sync_id=? AND account_id=?", new String[]{temp_item.getId(),account.id});
					LogClass.d(this.getClass(),"Item updated "+item2.title+" id:"+item2.syncId+","+item2.id+","+item2.calendar_id);
					changes_from_server=true;
					syncResult.stats.numUpdates++;
					hash.put(item2.syncId,item2);
				}
				item2._is_sync_hash=true;
			}
			if(token==null) break;
		} //ITEMS
						

		// Any hashed item not marked while reading the pages was not listed by the server and is
		// deleted locally.
		for(ItemObject item2:hash.values()) {
			if(item2._is_sync_hash) continue;

			Uri u = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name), Long.valueOf(item2.id));
			mContentResolver.delete(u, null, null);
			LogClass.d(this.getClass(),"Item deleted "+item2.title+" id:"+item2.syncId+","+item2.id);
			changes_from_server=true;
			syncResult.stats.numDeletes++;
		}
	}

	/**
	 * Runs the item sync for each server list that maps to a local folder with a stored etag. A
	 * failure in one folder is logged and the next folder is tried.
	 */
	private void processItems(boolean fullSync) throws Exception {
		LogClass.d(this.getClass(),"Item sync start");
		
		loadFolders();
		TaskLists lists = mClient.getService().tasklists().list().execute();
		if(lists!=null) {
			for(TaskList e:lists.getItems()) {
				AccountObject bao=folderSyncIdHash.get(e.getId());

				if(bao==null) continue;
				if(bao.etag==null || bao.etag.equals("")) continue;
				try {
					syncFolderItems(bao,e,fullSync);
				} catch (Exception e1) {
					LogClass.d(this.getClass(),null,e1);
				}
			}
		}
		
		LogClass.d(this.getClass(),"Item sync end");
	}
	

	@Override
	protected boolean isSyncAllowed(AccountManager am) {
		// Refuses a sync that starts less than MIN_SYNC_INTERVAL_SECONDS after last_synced. If
		// last_synced is 12:00:00, a call at 12:00:20 is refused because 12:00:30 is still ahead,
		// while one at 12:00:31 goes ahead. When the parsed time is null the sync is allowed.
		Date last_synced = Tools.stringTimeToDateVar(am.getUserData(mAccount, "last_synced"));
		if(last_synced!=null) {
			Calendar c1 = Calendar.getInstance();
			c1.setTime(last_synced);
			
			c1.add(Calendar.SECOND, MIN_SYNC_INTERVAL_SECONDS);
			
			Calendar c2 = Calendar.getInstance();
			
			if(c1.after(c2)) {
				LogClass.d(this.getClass(),"Sync called too frequently, ignoring this one");
				return false;
			}
		}
		return true;
	}

	@Override
	protected void processInternal() {
		try {
			// Folders are pushed and pulled first so that lists added on either side already have
			// a local folder with an etag when items are matched.
			boolean fullSync = processFolders();
			processItems(fullSync);
		} catch(Exception e) {
			LogClass.d(this.getClass(),null,e);
			connectionResult.result=false;
			connectionResult.lastStatusCode=-1;
			connectionResult.lastStatusCode=500;
			connectionResult.lastStatusReason=e.getMessage();
		}
	}

	@Override
	protected void setConnectionResult() {

	}

	@Override
	protected void loadData() {
		// Passes this object as the client's ready listener.
		mClient = new GoogleAPIClient(mContext,this);
		mClient.setAccountName(accb.username);
	}

	@Override
	public void GoogleAPIClientReady(Exception exception) {

	}

}
