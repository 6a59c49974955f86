/*
 * Shows one of three lists, chosen in onCreate from the intent extras: the device accounts of the
 * app's account type, the folders of one account, or one account's email folders used as to-do
 * folders. onResume calls loadItems to rebuild the full list (all_accounts), and the search box
 * re-filters that list into accounts without querying again. The context menu deletes a row: an
 * account is removed outright, and a folder row is flagged deleted for the next sync. Row
 * checkboxes toggle a folder's hidden or sync state, and an account row opens this activity again
 * in folder mode.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.valrimex.library.LocaleHelper;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.TouchListView;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.model.Folder;

public class AccountsActivity extends AppCompatActivity {

	public final static String EXTRA_INTENT_ACCOUNT_NAME="org.valrimex.inote.intent.account_name";
	public final static String EXTRA_INTENT_ACCOUNT_ID="org.valrimex.inote.intent.account_id";
	public final static String EXTRA_INTENT_ACCOUNT_ERROR="org.valrimex.inote.intent.account_error";
	public final static String EXTRA_INTENT_TODO_LIST = "todo_list";

	/**
	 * all_accounts holds the full list from the last reload, and accounts holds the filtered
	 * subset that backs the adapter, so a search change rebuilds only accounts.
	 */
	private List<AccountObject> all_accounts = new ArrayList<>();
	private List<AccountObject> accounts = new ArrayList<>();
	/**
	 * A new adapter is created on every loadItems call, so each handler reads this field when its
	 * event fires; adapter positions refer to the filtered list.
	 */
	private AccountListViewAdapter adapter;
	private String acc_name;
	private TodoList todo;
	private TouchListView listView;

	enum ViewType {
		ACCOUNT,TODO, FOLDER
	}

	/**
	 * Set once in onCreate; it decides row rendering, menu visibility, click handling and the data
	 * source in loadItems.
	 */
	private ViewType viewType = ViewType.ACCOUNT;

	/**
	 * The last search text; null means no filtering. It is kept so that resume reloads and
	 * deletions apply the same filter again.
	 */
	private String filter = null;
	
	public static final int CONTEXTMENU_DELETE_ITEM = 0;

	/**
	 * Delete is offered in account and folder modes only. In folder mode it is disabled when the
	 * row's calendar folder type counts as a default folder.
	 */
	private View.OnCreateContextMenuListener onCreateMenu = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			if (info != null) {
				if (menu != null) {
					if (viewType != ViewType.TODO) {
						MenuItem item = menu.add(Menu.NONE, CONTEXTMENU_DELETE_ITEM, Menu.NONE, getResources().getString(R.string.delete));
						if (viewType == ViewType.FOLDER) {
							AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
							if (menuInfo2 != null) {
								AccountObject cal = adapter.getItem(menuInfo2.position);
								item.setEnabled(!ActiveSyncClient.isDefaultFolder(ActiveSyncClient.getCalendarFolderType(cal)));
							}
						}
					}
				}
			}
		}
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// No adapter position means the menu did not come from a list row, so the item is not
		// handled here.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (menuInfo == null) {
			return false;
		}
		
		switch (item.getItemId()) 
		{
			case CONTEXTMENU_DELETE_ITEM:
			{
				// The position indexes the filtered list, because the adapter wraps accounts and
				// not all_accounts.
				final AccountObject cal = adapter.getItem(menuInfo.position);
				if (cal != null)
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(AccountsActivity.this);
					adb.setTitle(getString(R.string.delete));
					adb.setMessage(getResources().getString(viewType == ViewType.ACCOUNT ? R.string.edit_activity_really_delete
							: R.string.confirm_delete));
					adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Accounts are removed through AccountHelper. A folder is only
							// soft-deleted: its provider row is marked dirty and deleted, and the
							// following syncAll acts on it.
							if (viewType == ViewType.ACCOUNT) {
								Account account = Tools.getAccount(AccountsActivity.this, cal.accountName);
								AccountHelper.removeAccount(account, AccountsActivity.this);
								CalendarIntegration.syncAll(AccountsActivity.this);
							} else {
								try {
									ContentValues values = new ContentValues();
									values.put("dirty", 1);
									values.put("deleted", 1);
									Uri ourContentProvider = ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ACCOUNTS_URI, AccountsActivity.this, cal.accountName);

									Uri uri = ContentUris.withAppendedId(ourContentProvider, Long.valueOf(cal.id));

									AccountsActivity.this.getContentResolver().update(uri, values, null, null);
									CalendarIntegration.syncAll(AccountsActivity.this);
								} catch (Exception e) {
									// not deleted: the row stays in the list
									return;
								}
							}
							// Dropping the row from all_accounts and re-filtering without a reload
							// updates the screen at once, with no provider query.
							all_accounts.remove(cal);
							loadItems(false, filter);
						}
					});
					adb.setNegativeButton(getString(R.string.cancel), null);
					adb.show();
				}

			}
		}	
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Skin and language are applied before super.onCreate and setContentView, so the first
		// inflated views already use them.
		SharedPreferences settings = PreferenceWrapper.getDefaultSharedPreferences(this);
		ThemeClass.processSkin(this,null,settings);
		LocaleHelper.processLanguage(this,null,settings);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_listview);

		Bundle bundle = getIntent().getExtras();
		viewType = ViewType.ACCOUNT;
		if (bundle != null) acc_name = bundle.getString(EXTRA_INTENT_ACCOUNT_NAME);
		if (acc_name != null) {
			viewType = ViewType.FOLDER;
			if (bundle != null && bundle.getString(EXTRA_INTENT_TODO_LIST)!=null) {
			    viewType = ViewType.TODO;
				Account account = Tools.getAccount(this, acc_name);
			    todo = new TodoList(this,null,account,null,null);
            }
		}

		listView = (TouchListView)findViewById(R.id.listview);
		listView.setOnCreateContextMenuListener(onCreateMenu);

		// In account mode the default activity title is kept; the other modes show the account
		// name.
		if (viewType != ViewType.ACCOUNT) {
			if (acc_name != null) {
				setTitle(acc_name);
			} else {
				setTitle(R.string.folders);
			}
		}
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override 
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made in screens launched from here (setup, edit)
		// appear on return with the current filter still applied.
		loadItems(true,filter);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		ThemeClass.skinOnDestroy(this);
	}

	@Override protected void onPause() {
		super.onPause();
	}

	private class AccountListViewAdapter extends ArrayAdapter<AccountObject> {

		float scale;

		public AccountListViewAdapter(Context context, int textViewResourceId, List<AccountObject> objects) {
		
			super(context, textViewResourceId, objects);
		    // Pixels of left indent per nesting level. For example, density 2.0 gives 26 px per
		    // level, so level 2 becomes (int)(52 + 0.5) = 52 px.
		    scale = getResources().getDisplayMetrics().density * 13;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, so every branch below sets the state it depends on.
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) AccountsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.list_account_item, null);
			}
			final AccountObject facc = getItem(position);
			if (facc != null) {
				View viewColor = view.findViewById(R.id.list_item_view_color);
				TextView text = (TextView) view.findViewById(R.id.list_item_text_cal_name);
				CheckBox box = (CheckBox) view.findViewById(R.id.enabled);
				LinearLayout llLeftSection = (LinearLayout) view.findViewById(R.id.left_section);

				ImageView typeImage = (ImageView) view.findViewById(R.id.list_item_type);

				switch (viewType) {
					case ACCOUNT:
						// Setting a background drawable can replace the view's padding, so the
						// padding is saved first and restored afterwards.
						int leftR = viewColor.getPaddingLeft();
						int rightR = viewColor.getPaddingRight();
						int topR = viewColor.getPaddingTop();
						int bottomR = viewColor.getPaddingBottom();
						viewColor.setBackgroundResource(R.drawable.menu_ic_social_people);
						viewColor.setPadding(leftR,topR,rightR,bottomR);
						break;

					case FOLDER:
						viewColor.getBackground().setColorFilter(facc.color, PorterDuff.Mode.SRC_ATOP);

						// Adding 0.5f before the int cast rounds the indent to the nearest pixel.
						llLeftSection.setPadding((int) (facc.level * scale + 0.5f),0,0,0);

						box.setOnClickListener(new View.OnClickListener() {

							@Override public void onClick(View v) {
								if (facc != null) {
									// Flips the hidden flag and saves it through setFolderSync,
									// together with the folder's id and sync fields. The checkbox
									// shows the opposite of hidden, that is "shown".
									facc.hide ^= true;

									ActiveSyncClient.setFolderSync(AccountsActivity.this, facc.hide,
											facc.accountName, facc.id, facc.sync1, facc.sync2);

								}
							}

						});
						box.setVisibility(View.VISIBLE);
						box.setChecked(!facc.hide);

						// The icon follows the folder type held in sync2: mail, task, or a generic
						// icon for any other type.
						typeImage.setImageResource(ActiveSyncClient.isMailFolder(facc.sync2) ? R.drawable.ic_content_email : ActiveSyncClient.isTaskFolder(facc.sync2) ? R.drawable.ic_content_event : R.drawable.ic_content_copy);

						typeImage.setVisibility(View.VISIBLE);

						break;

					case TODO:
						// A colour of 0 is treated as unset: the swatch is tinted white and the
						// checkbox is hidden.
						viewColor.getBackground().setColorFilter(facc.color != 0 ? facc.color : getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
						llLeftSection.setPadding((int) (facc.level * scale + 0.5f),0,0,0);

						box.setOnClickListener(new View.OnClickListener() {

							@Override public void onClick(View v) {
								if (facc != null) {
									try {
										facc.sync ^= true;
										Folder folder = new Folder();
										folder.setServerId(facc.sync1);
										folder.setParentId(facc.sync3);
										folder.setType(ActiveSyncClient.getCalendarFolderType(facc));
										folder.setDisplayName(facc.name);
										todo.setTodoFolder(folder, facc.sync);
										todo.client.loadFolders();
									} catch (Exception e) {
										LogClass.d(this.getClass(), null, e);
									}
								}
							}

						});
						box.setVisibility(facc.color != 0 ? View.VISIBLE : View.GONE);
						box.setChecked(facc.sync);
						break;

				}
				text.setText(facc.name);
			}

			return view;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem main_add = menu.findItem(R.id.menu_main_add);
		boolean show;

		// Add is always shown in account mode and never in to-do mode. In folder mode it is shown
		// when the server's protocol version is not below 12.1, or when the account is local; a
		// null version counts as not supported.
		switch (viewType) {
			case ACCOUNT:
				show = true;
				break;

			case FOLDER:
				String version = ActiveSyncClient.getActiveSyncVersion(AccountsActivity.this, acc_name);

				show = version != null ? !ActiveSyncContext.isBelowVersion(version, "12.1") : false;

				if (!show)
					show = ActiveSyncClient.isLocalAccount(this, acc_name);
				break;

			default:
				show = false;
				break;
		}

		main_add.setVisible(show);

		MenuItem menuItem = menu.findItem(R.id.menu_options);
		// Account options are offered only in folder mode, and "all" only in to-do mode.
		menuItem.setVisible(viewType == ViewType.FOLDER);

		menuItem = menu.findItem(R.id.menu_all);
		menuItem.setVisible(viewType == ViewType.TODO);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_accounts, menu);

		MenuItem search = menu.findItem(R.id.menu_search);
		if (search != null) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				// Each keystroke re-filters the cached list; nothing is reloaded from the source.
				@Override public boolean onQueryTextChange(String filter_Text) {
					filter = filter_Text;
					loadItems(false, filter);
					return true;

				}

				@Override public boolean onQueryTextSubmit(String query) {
					// Submit is consumed with no extra work, since every change has already been
					// applied.
					return true;
				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_main_add:
				showAddItemActivity();
				break;

			case R.id.menu_options:
				Intent intent = new Intent(AccountsActivity.this, AccountSetup.class);
				intent.setAction("org.valrimex.inote.ACCOUNT_LOGIN");
				intent.putExtra(EXTRA_INTENT_ACCOUNT_NAME, acc_name);
				startActivity(intent);
				break;
			case R.id.menu_all:
				// Turns sync on for every row currently shown, which is the filtered list, on a
				// background thread. A non-cancelable progress dialog covers the work.
				final ProgressDialog progressDialog = new ProgressDialog(AccountsActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.processing));
				progressDialog.setCancelable(false);
				progressDialog.show();

				// The items are copied on the UI thread before the thread starts, so the worker
				// never reads the adapter.
				final List<AccountObject> list = new ArrayList<>();
				for (int i = 0; i < adapter.getCount(); i++)
					list.add(adapter.getItem(i));

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < list.size(); i++)  {
							AccountObject object = list.get(i);
							// Rows that already sync are skipped, so running this twice changes
							// nothing the second time.
							if (!object.sync) {
								object.sync = true;
								Folder folder = new Folder();
								folder.setServerId(object.sync1);
								folder.setParentId(object.sync3);
								folder.setType(ActiveSyncClient.getCalendarFolderType(object));
								folder.setDisplayName(object.name);
								todo.setTodoFolder(folder, object.sync);
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Reloading folders, refreshing the rows and dismissing the dialog
								// are posted back to the UI thread.
								todo.client.loadFolders();
								adapter.notifyDataSetChanged();
								progressDialog.dismiss();
							}
						});
					}
				});

				thread.start();
				break;

			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * To-do rows open nothing. An account row reopens this activity with the account name, which
	 * selects folder mode. A folder row opens the editor with the folder's id.
	 */
	private void showEditItem(int position) {
		
		if (viewType == ViewType.TODO) return;

		AccountObject ac_item = adapter.getItem(position);
		Intent intent;
		if (viewType == ViewType.ACCOUNT) {
			intent = new Intent(AccountsActivity.this, AccountsActivity.class);
		} else {
			intent = new Intent(AccountsActivity.this, EditAccountActivity.class);
			intent.putExtra(EXTRA_INTENT_ACCOUNT_ID, ac_item.id);
		}
		intent.putExtra(EXTRA_INTENT_ACCOUNT_NAME, ac_item.accountName);
		startActivity(intent);
	}

	/**
	 * With reload true, all_accounts is rebuilt from its source for the current mode; with false,
	 * the cached list is only filtered again. Either way the adapter and click listener are
	 * replaced.
	 */
	private void loadItems(boolean reload, String filter) {

		if (reload) {
			all_accounts.clear();

			if (viewType == ViewType.ACCOUNT) {
				AccountManager accMgr = AccountManager.get(AccountsActivity.this);

				// One row per account of the app's type; both name fields hold the account name.
				Account[] accounts = accMgr.getAccountsByType(getString(R.string.ACCOUNT_TYPE));

				for (int i = 0; i < accounts.length; i++) {
					AccountObject item = new AccountObject();
					item.name = accounts[i].name;
					item.accountName = accounts[i].name;

					all_accounts.add(item);
				}
			} else {
				IndexedHashMap<String, AccountObject> items = new IndexedHashMap<>();

				IndexedHashMap<String,AccountObject> result;

				if (viewType == ViewType.FOLDER) {
					AccountListFilter accountListFilter = new AccountListFilter();

					accountListFilter.hidden = true;

					// The folder query is limited to rows whose account_name matches this
					// activity's account, with the filter's hidden flag set.
					accountListFilter.addFilter("account_name", acc_name);

					result = Tools.getAccountList(AccountsActivity.this, accountListFilter, true);
				} else {

					AccountObject accountObject;

					// To-do mode: each email folder becomes a row, and the list of all folders is
					// passed to the tree so it can place each folder under its parent.
					List<Folder> folders = todo.getEmailFolders();
					List<Folder> folders_all = todo.getAllFolders(); 
					TreeNode rootNode = new TreeNode(null,null,false);
					for (Folder folder : folders) {
						accountObject = new AccountObject();
						accountObject.name = folder.getDisplayName();
						accountObject.id = folder.getServerId();
						accountObject.sync1 = folder.getServerId();
						accountObject.sync2 = String.valueOf(folder.getType().getId());
						accountObject.sync3 = folder.getParentId();
						// A random colour is the default; a stored entry from getFolderCalendar
						// overrides both the colour and the sync flag.
						accountObject.color = Tools.randomColor();

						folder.setTag(accountObject.id);
						AccountObject loaded = todo.client.getFolderCalendar(todo.cntx, folder);
						if (loaded != null) {
							accountObject.sync = loaded.sync;
							accountObject.color = loaded.color;
						}
						// Rows are keyed by folder id, so a repeated id replaces the earlier row.
						items.put(accountObject.id, accountObject);

						rootNode.insertChild(
								folders_all,
								rootNode,
								folder);
					}

					result = new IndexedHashMap<>();
					// The tree is walked from depth 0, and result is filled in that walk's order.
					rootNode.iterateItems(items, result, 0);
				}
				all_accounts = new ArrayList<>(result.values());
			}
		}

		accounts.clear();
		// Case-insensitive substring match on the row name. An empty filter matches every row, and
		// a null name matches none.
		if (filter != null)  {
			for (int i = 0; i < all_accounts.size(); i ++) {
				AccountObject item = all_accounts.get(i);
				if (StringUtils.containsIgnoreCase(item.name, filter))
					accounts.add(item);
			}
		} else accounts.addAll(all_accounts);

		adapter = new AccountListViewAdapter(AccountsActivity.this,
						 R.layout.list_account_item, accounts);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showEditItem(position);
			}
		});
	}
	
	/**
	 * Account mode starts account setup with the login action. The other modes open the editor for
	 * a new item of the current account, flagged by the account_new extra "1".
	 */
	private void showAddItemActivity() {
		if (viewType == ViewType.ACCOUNT) {
			Intent intent = new Intent(AccountsActivity.this, AccountSetup.class);
			intent.setAction("org.valrimex.inote.ACCOUNT_LOGIN");
			startActivity(intent);
		} else {
			Intent intent = new Intent(AccountsActivity.this, EditAccountActivity.class);
			intent.putExtra(EXTRA_INTENT_ACCOUNT_NAME, acc_name);
			intent.putExtra("org.valrimex.inote.intent.account_new", "1");
			startActivity(intent);

		}
	}
}
