/*
 * Backs up one calendar's notes to an XML file and restores them from such a file, from a
 * preference screen. backup reads the calendar's items on a worker thread, and save writes them as
 * a list of item entries converted from JSON to XML under the download path. restore only opens
 * this activity with the calendar id. The restore button calls restore_action, which stores a job
 * in importRunnable and opens a file picker. onActivityResult then keeps the picked Intent in
 * importData and runs the job, which parses the file with load, can delete the existing items, and
 * settles duplicates by the restore_collision choice.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import org.valrimex.library.ActionBarPreferenceActivity;
import org.valrimex.library.LocaleHelper;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.Serializer;
import org.valrimex.library.StringClass;
import org.valrimex.library.SystemClass;
import org.xjson.JSONArray;
import org.xjson.JSONObject;
import org.xjson.XML;

public class ExportImportActivity extends ActionBarPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Request code that ties the file picker's result back to the import job in onActivityResult.
	 */
	final private static int IMPORT_REQUEST_CODE 	= 1001;
	/**
	 * Extra key under which restore passes the target calendar id; restore_action refuses to
	 * import without it.
	 */
	final private static String INTENT_EXTRA_CAL_ID = "CAL_ID";	
	
	/**
	 * Built by restore_action and run from onActivityResult; its worker thread reads importData,
	 * so importData must be set before run is called, as onActivityResult does.
	 */
	private Runnable importRunnable      			= null;
	private Intent importData            			= null;
	
	/**
	 * Its value, parsed as an int from 0 to 3, selects how the import thread treats an item whose
	 * title already exists.
	 */
	public ListPreference collision;
	public CheckBoxPreference delete_existing;
	
	/**
	 * Skin and language come from the default settings and are applied before super.onCreate; the
	 * restore preference screen is loaded afterwards.
	 */
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences settings = PreferenceWrapper.getDefaultSharedPreferences(this);
		ThemeClass.processSkin(this,null,settings);
		LocaleHelper.processLanguage(this,null,settings);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.restore);
    }
	
	/**
	 * Binds the preferences once the screen exists. Each click on "restore_now" builds a fresh tag
	 * helper for the import. Summaries are then filled for every top-level preference, recursing
	 * into categories.
	 */
	@Override
	public void postProcess() {
		collision = (ListPreference)findPreference("restore_collision");
		delete_existing = (CheckBoxPreference)findPreference("delete_existing");
		Preference restore_preference = findPreference("restore_now");
		if (restore_preference!=null) restore_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	            ItemTagsClass tags = new ItemTagsClass(ExportImportActivity.this);            
	 			restore_action(ExportImportActivity.this,ExportImportActivity.this,tags);
 	            return true;
	         }
	     });		
		
		for (int i=0;i<getPreferenceScreen().getPreferenceCount();i++) initSummary(getPreferenceScreen().getPreference(i));
	}
	
  	/**
  	 * Only an OK result for the import request goes on; a cancelled picker leaves importRunnable
  	 * unrun and nothing is imported.
  	 */
  	public synchronized void onActivityResult(final int requestCode,int resultCode,final Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == IMPORT_REQUEST_CODE) {
				importData = data;
	            if (importRunnable!=null) importRunnable.run();				
			}
		}
	}
  	
    // -- misc --
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
    
	@Override
	protected void attachBaseContext(Context context) {
	    super.attachBaseContext(LocaleHelper.onAttach(context));		
	}
  	
	/**
	 * Reads "time" as epoch milliseconds; any failure, such as a missing or non-numeric field,
	 * falls back to the current time.
	 */
	static private Date getJSONDateFromLong(JSONObject obj,String type) {
		try {
			return new Date(obj.getLong("time"));
		} catch (Exception e) {
			return new Date();
		}
	}

	/**
	 * Builds one item from a parsed entry. The text counts as HTML when it contains both '<' and
	 * '>' anywhere, so "a<b>c" qualifies and "a<b" does not. A task is deserialized only when
	 * present. Any exception drops just this entry, so one bad entry does not stop the rest.
	 */
	static private void loadItemParseObject(ArrayList<ItemObject> ret, JSONObject note, ItemTagsClass tags) {
		try {
			ItemObject item = new ItemObject();
			item.title = note.getString("title", "");
			item.description = note.getString("note", "");
	        if (item.description!=null && item.description.length()>0) {
	            if (item.description.indexOf("<")!=-1 && item.description.indexOf(">")!=-1) {
	                item.is_html = true; 
	            }
	        }
	        item.dtstamp = getJSONDateFromLong(note,"time");
			ItemTagsClass.setObjectTags(item, note.getString("tags",""),null);
	        String task_str = note.getString("task", null);
	        if (task_str!=null) {
	            item.task = (TaskProperties)Serializer.setString(task_str);
	        }
			ret.add(item);			
		} catch (Exception e) { }
	}
		
	/**
	 * Reads the whole stream into a string, converts the XML to JSON and takes "list". Several
	 * <item> elements become an array, but a single one becomes a plain object, so the failed
	 * array read falls back to reading one object. Returns null when the file cannot be read or
	 * has no list or item.
	 */
	public static ArrayList<ItemObject> load(Context context,Uri data) {
		ArrayList<ItemObject> ret = new ArrayList<ItemObject>();
		ItemTagsClass tags = new ItemTagsClass(null);
		try {
			JSONObject main = XML.toJSONObject(SystemClass.copyInputToString(context.getContentResolver().openInputStream(data))).getJSONObject("list");
			try {
				//array of items
				JSONArray notes_array = main.getJSONArray("item");
				int len = notes_array.length();
				for (int i = 0; i < len; i++) {
					loadItemParseObject(ret,notes_array.getJSONObject(i),tags);
				}
			} catch (Exception e) {
				//1 object
				JSONObject note = main.getJSONObject("item");
				loadItemParseObject(ret,note,tags);
			}				
			return ret;
		} catch (Exception ex) { }
		return null;
	}
	
	/**
	 * Builds {"list":{"item":[...]}} and writes it as XML. An item that throws, for example one
	 * with a null dtstamp, is left out and the others are still saved. Returns the file write's
	 * result, or false if building or writing fails.
	 */
	public static boolean save(String filename,ArrayList<ItemObject> mList) {
		try {
			JSONObject main = new JSONObject();
			JSONArray notes_array = new JSONArray();
			for (int i=0;i<mList.size();i++) {
				ItemObject item = mList.get(i);
				try {
					JSONObject note = new JSONObject();
					note.put("title", item.title);
					note.put("note",item.description);
					note.put("time",item.dtstamp.getTime());
					note.put("tags", ItemTagsClass.getObjectTags(item));
					if (item.task!=null) note.put("task", Serializer.getString(item.task));
					notes_array.put(note);					
				} catch (Exception e) { }				
			}
			JSONObject notes = new JSONObject();
			notes.put("item", notes_array);
			main.put("list", notes);
			return StringClass.stringToFile(XML.toString(main),filename);
		} catch(Exception ex) { }
		return false;
	}	

	/**
	 * Only launches the activity, with the calendar id when one is given; the import itself starts
	 * from the restore button. Always returns true.
	 */
	public static boolean restore(Activity mActivity,Context mContext,AccountObject current_calendar) {
		Intent i = new Intent(mContext,ExportImportActivity.class);
		if (current_calendar!=null) i.putExtra(INTENT_EXTRA_CAL_ID,current_calendar.id);
		mContext.startActivity(i);
		return true;
	}
	
	/**
	 * Matches on title. The first entry whose title and text both match wins; otherwise the first
	 * entry with the same title is kept. With [A("t","x"), B("t","y")], item ("t","y") gives B and
	 * ("t","z") gives A. A null title or text on the result is set to "" so callers can call
	 * equals on it.
	 */
	public ItemObject findDuplicate(ItemObject item,ArrayList<ItemObject> mList) {
		ItemObject find = null;
		for (int i=0;i<mList.size();i++) {
			ItemObject m = mList.get(i);
			if (item.title.equals(m.title)) {
				if (item.description.equals(m.description)) {
					find = m;
					break;
				} else {
					if (find==null) find = m;
				}
			}
		}
		if (find!=null) {
			if (find.title==null) find.title = "";
			if (find.description==null) find.description = "";
		}
		return find;
	}
	
	/**
	 * Without a calendar id the activity finishes and false is returned. Otherwise the import job
	 * is prepared and the picker opened, and true is returned before any data is imported.
	 */
	public boolean restore_action(Activity mActivity,Context mContext,ItemTagsClass tags) {
		Bundle b = getIntent().getExtras();
		String calendar_id = b!=null ? b.getString(INTENT_EXTRA_CAL_ID) : null;
		if (calendar_id==null) {
			finish();
			return false;
		}
		SharedPreferences settings = PreferenceWrapper.getDefaultSharedPreferences(mContext);
		importRunnable = new Runnable() { 
			public void run() {
				final ProgressDialog progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage(mContext.getResources().getString(R.string.processing));
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				new Thread(new Runnable() {
					public void run() {
						// The calendar's current items are loaded so that imported ones can be
						// checked against them.
						ItemListFilter filter = new ItemListFilter();
						filter.cals = new String[]{calendar_id};
						ItemListHolder holder = Tools.getItemList(mContext,settings,filter,"",null,true,tags,null);
						ArrayList<ItemObject> newList = load(mContext,importData.getData());
						// a file that could not be read as an export changes nothing
						if (newList!=null && delete_existing.isChecked()) {
							//remove the existing ones
							for (int i=0;i<holder.mList.size();i++) ItemContentProviderMapper.deleteItemEntry(mContext,holder.mList.get(i));
							// Clearing the lists after deleting means findDuplicate finds nothing,
							// so every imported item is added.
							holder.mList.clear();
							holder.mListhash.clear();							
						}
						//add the new ones
						for (int i=0;newList!=null && i<newList.size();i++) {
							try {
								ItemObject item = newList.get(i);
								// Imported items always go into the target calendar, whatever
								// calendar they came from.
								item.calendar_id = calendar_id;
								ItemObject found = findDuplicate(item,holder.mList);						
								if (found!=null) {
									// Starts true only when the texts match. If only the title
									// matches, the item is still added under "keep original" (2).
									// A value outside 0–3 matches no case, so the flag stays as
									// computed here.
									boolean is_note_duplicate = found.description.equals(item.description);
									switch(StringClass.stringToInt(collision.getValue())) {
										case 0: 
												 	//get only the most recent
												 	if (found.dtstamp.compareTo(item.dtstamp)<0) {
												 		ContentValues note = ItemContentProviderMapper.noteToContentValues(item,false);
														ItemContentProviderMapper.updateItemEntry(mActivity,Long.valueOf(found.id).longValue(),note);
														//the duplicate holds it now
														is_note_duplicate = true;
												 	}
												 	break;
										case 1: 
		 										 	//add anyway
												 	is_note_duplicate = false;
												 	break;
										case 2: 
											 		//do nothing. keep original
												 	break;
										case 3: 
											 		//replace the duplicate
													ContentValues note = ItemContentProviderMapper.noteToContentValues(item,false);
													ItemContentProviderMapper.updateItemEntry(mActivity,Long.valueOf(found.id).longValue(),note);
													//the duplicate holds it now
													is_note_duplicate = true;
													break;
									}
									// Skips the insert when the existing entry already holds this
									// content.
									if (is_note_duplicate) continue;
								}
																			
								ContentValues note = ItemContentProviderMapper.noteToContentValues(item,false);
						        long newId = ItemContentProviderMapper.addItemEntry(mContext,note);
						        // The new row id is kept on the item. Any failure only prints a
						        // stack trace, and the loop goes on with the next item.
						        item.id = Long.valueOf(newId).toString();
							} catch (Exception e) {
								e.printStackTrace();
							}
					    }
										
						// The dialog must be dismissed on the UI thread. The activity closes and
						// the toast appears only when the file parsed; otherwise the screen stays
						// open with no message.
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();									
								if (newList!=null) {
									//restore completed
									mActivity.finish();
									Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.restore_completed),importData.getData().toString()), Toast.LENGTH_SHORT).show();
								}
							}
						});									
					}
				}).start();
											
			}
		};
		
        String[] extraMimeTypes = { "text/plain", "application/octetstream", "application/octet-stream", "*/*" };
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);        
        startActivityForResult(intent,IMPORT_REQUEST_CODE);
        
        return true;
	}
		
	/**
	 * Returns false at once for a null calendar; otherwise it returns true before the work is
	 * done, and success is reported only by a toast. The file name joins the package name, the
	 * calendar name and a twelve-digit timestamp in yyyyMMddHHmm form.
	 */
	public static boolean backup(Activity mActivity,Context mContext,AccountObject current_calendar) {
		if (current_calendar==null) return false;
		SharedPreferences settings = PreferenceWrapper.getDefaultSharedPreferences(mContext);
		final String id = current_calendar.id;
		final String name = current_calendar.name;
		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(mContext.getResources().getString(R.string.processing));
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		new Thread(new Runnable() {
			public void run() {
				boolean ret = false;
				ItemListFilter filter = new ItemListFilter();
		        filter.tag = null;
				filter.searchContent = false;
		        filter.searchCollator = false;
				filter.cals = new String[]{current_calendar.id};
				ItemListHolder holder = Tools.getItemList(mContext,settings,filter,"",null,true,new ItemTagsClass(mContext),null);
				String newFile = null;
				if (holder.result) {
					newFile = SystemClass.getSDCardDownloadPath() + "/" + mContext.getPackageName() + "." + name+"_" + DateFormat.format("yyyyMMddHHmm",new Date()).toString() + ".xml";
					if (newFile!=null) ret = save(newFile,holder.mList);				
				}
						
				final boolean mResult = ret;
				final String mFile = newFile;
			
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();	
						if (mResult) Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.backup_completed),mFile), Toast.LENGTH_SHORT).show();
					}
				});									
			}			
		}).start();
		return true;
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThemeClass.skinOnDestroy(this);
	}	
	
    // -- Preferences --
    @Override
    protected void onPause() {
        super.onPause();
        // The listener is registered only while the screen is resumed, so summaries are refreshed
        // only while they are visible.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Categories are walked recursively, so preferences nested at any depth get their summary set.
     */
    private void initSummary(Preference p) {
    	if (p instanceof PreferenceCategory) {
    		PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }    		
    	} else updatePrefSummary(p);
    }
    
    /**
     * A list preference shows its chosen entry's label. A text preference shows its text, except
     * "pass_field", which is masked with '*' to the same length, so "abc" shows as "***".
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            String editTextVal = editTextPref.getText();
            boolean isEmpty = editTextVal==null || editTextVal.length()==0;
            if (p.getKey().equalsIgnoreCase("pass_field")) {
            	p.setSummary(!isEmpty ? StringClass.leftPad("", editTextVal.length(), "*") : "");
            } else p.setSummary(editTextVal);
        }
    }    
    
    /**
     * findPreference gives null for a key not on this screen; both instanceof checks are then
     * false, so nothing changes.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePrefSummary(findPreference(key));
    }    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }      
}
