/*
 * Settings screen for the Tasker plug-in and the action it runs: fireAction creates a new item
 * from a Bundle of variables. Each variable passes through getVariable, which falls back to a
 * default when the value is missing or still equals its placeholder resource string. The title and
 * description go into the new item at creation. Categories, dates, priority and visibility are
 * then applied to the loaded item, which is saved once at the end.
 */
package org.valrimex.inote;

import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.valrimex.library.LogClass;

public class TaskerSettings extends SettingsView {
	
	public static final String ITEM_TITLE = "org.valrimex.inote.TITLE";
	public static final String ITEM_DESC = "org.valrimex.inote.DESCRIPTION";
	public static final String ITEM_CATEGORY = "org.valrimex.inote.CATEGORY";
	public static final String ITEM_PRIORITY = "org.valrimex.inote.PRIORITY";
	public static final String ITEM_START = "org.valrimex.inote.START";
	public static final String ITEM_DUE = "org.valrimex.inote.DUE";
	public static final String ITEM_REMINDER = "org.valrimex.inote.REMINDER";
	public static final String ITEM_VISIBILITY = "org.valrimex.inote.VISIBILITY";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so they are in place when SettingsView.onCreate runs.
		isShortcutConfigure = true;
		isTasker = true;
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns defaultValue when the key is absent or its value equals the string of defaultResID.
	 * Otherwise the bundle value is returned as is.
	 */
	static public String getVariable(Context context, Bundle bun, String var, Integer defaultResID, String defaultValue)
	{
		String return_string = null;
		
		String val = bun.getString(var);
		LogClass.d(TaskerSettings.class, val);
		if(val != null)
		{
			String defaultValString = context.getString(defaultResID);
			LogClass.d(TaskerSettings.class, defaultValString);
	    	if(!val.equals(defaultValString))
	    	{
	    		return_string = val;
	    	}
	    	else
	    	{
	    		return_string = defaultValue;
	    	}
		}
		else
		{
			return_string = defaultValue;
		}
		
		return return_string;
	}
	
	static public void fireAction(Context context, Bundle bun) {
		String folder_id = bun.getString("shortcut_folder_default");
		String titleVal = getVariable(context, bun, ITEM_TITLE, R.string.tasker_var_title, "");
		String descVal = getVariable(context, bun, ITEM_DESC, R.string.tasker_var_desc, "");
		
		// The item exists from here on, even if applying the optional fields below fails.
		String itemId = ItemObject.createNewItem(context, folder_id, titleVal, descVal);

		try
		{
			ItemObject item = Tools.getItemObject(context, null, itemId);
			
			String catValue = getVariable(context, bun, ITEM_CATEGORY, R.string.tasker_var_category, null);
			if(catValue != null)
			{
				// Split on bare commas, with no trimming, so "a, b" yields the tags "a" and " b".
				String[] catArray = catValue.split(",");
				List<String> stringList = Arrays.asList(catArray);
				item.tags.addAll(stringList);
			}
			
			String taskValue = getVariable(context, bun, ITEM_START, R.string.tasker_var_start, null);
			// Date values are epoch milliseconds as decimal strings; a non-numeric value throws
			// into the catch, and the updates are then not saved.
			if(taskValue != null)
				item.task.start = new Date(Long.valueOf(taskValue));
			
			taskValue = getVariable(context, bun, ITEM_DUE, R.string.tasker_var_due, null);
			if(taskValue != null)
				item.task.due = new Date(Long.valueOf(taskValue));

			taskValue = getVariable(context, bun, ITEM_REMINDER, R.string.tasker_var_reminder, null);
			if(taskValue != null)
				item.task.reminder = new Date(Long.valueOf(taskValue));
			
			taskValue = getVariable(context, bun, ITEM_PRIORITY, R.string.tasker_var_priority, null);
			if(taskValue != null)
				item.task.importance = Integer.valueOf(taskValue);
			
			taskValue = getVariable(context, bun, ITEM_VISIBILITY, R.string.tasker_var_visibility, null);
			if(taskValue != null)
				item.task.sensitivity = Integer.valueOf(taskValue);
			
			ItemContentProviderMapper.updateItemEntry(context, item);
		}
		catch (Exception e) {
			LogClass.d(TaskerSettings.class, "", e);
		}
	}
}
