/*
 * Draws a home-screen widget whose list rows come from WidgetService, and handles taps on those
 * rows. onUpdate builds RemoteViews for each widget id from its own preferences (folder, item,
 * skin, theme, transparency). It wires the click intents for the title, icon, add and settings
 * buttons, plus a template for list rows, and then schedules a midnight UPDATE_ACTION alarm.
 * onReceive takes ITEM_ACTION broadcasts from rows: it either toggles a checklist line or task and
 * saves it, or opens the item. Sync broadcasts set the static link_error flag, which onUpdate
 * reads to choose the icon.
 */
package org.valrimex.inote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

import org.valrimex.library.LocaleHelper;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Sent when a row is tapped, through the list template, and when the title or icon is tapped
     * on a single-item widget.
     */
    public static final String ITEM_ACTION = "ITEM_ACTION";
    /**
     * Only its presence is tested in onReceive: any non-null value selects the toggle branch, and
     * the value itself is never read.
     */
    public static final String EXTRA_CHECKED = "EXTRA_CHECKED";  
    public static final String EXTRA_ITEM = "EXTRA_ITEM";  
    /**
     * Index into the checklist parsed from the item's description; when it is absent (-1), the
     * item's task completion is toggled instead.
     */
    public static final String EXTRA_POSITION = "EXTRA_POSITION";  
    public static final String EXTRA_IS_CALENDAR = "EXTRA_IS_CALENDAR";  
    public static final String UPDATE_ACTION = "UPDATE_ACTION";
    /**
     * Stored as a string under "_skin_style"; only SKIN_STYLE_TINY changes anything here, by
     * choosing a different layout.
     */
    public static final int SKIN_STYLE_NORMAL  = 0;
    public static final int SKIN_STYLE_COMPACT = 1;
    public static final int SKIN_STYLE_TINY    = 2;
    /**
     * Unregistered and set back to null in onDisabled when it is non-null.
     */
    CalendarContentObserver observer;
    
    /**
     * On any content change, makes every placed widget of this provider reload its list data.
     */
    private class CalendarContentObserver extends ContentObserver { 
        Context mContext=null;
        public CalendarContentObserver(Handler handler, Context context) { 
          super(handler); 
          mContext = context;
        } 
       
        @Override 
        public void onChange(boolean selfChange) { 
            super.onChange(selfChange);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

            // A null or empty array means no widget is placed, so there is nothing to notify.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, WidgetProvider.class));
            if (appWidgetIds != null && appWidgetIds.length > 0)
            {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_view);
            }
        } 

        @Override 
        public boolean deliverSelfNotifications() { 
            // Changes made through this observer itself are not reported back to it.
            return false; 
        } 
      }
    
  @Override
  public void onReceive(Context context, Intent intent) {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      
      String action = intent.getAction();
      
      if(action.equals(ITEM_ACTION))
      {
          // The widget id selects the "widget_<id>" preferences, so folder and the hide-checked
          // flag are read per widget.
          int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

          SharedPreferences preferences = WidgetService.getPreferences(context, appWidgetId);

          String folder = preferences.getString("_folder", null);

          String serverId = intent.getStringExtra(EXTRA_ITEM);
          String checked = intent.getStringExtra(EXTRA_CHECKED);
          boolean isCalendar = intent.getBooleanExtra(EXTRA_IS_CALENDAR, false);
          
          // A non-null checked extra means an in-place toggle with no activity started; otherwise
          // the item is opened.
          if(checked != null)
          {
              ItemListFilter filter = new ItemListFilter();
              filter.view = SortClass.VIEWS_ALL;
              SharedPreferences defaultPreferences = PreferenceWrapper.getDefaultSharedPreferences(context);
              // The row position is resolved against the CheckList built with this flag, which
              // defaults to true.
              boolean hide_checked = preferences.getBoolean("_hide_checked",true);

              // The item is looked up through the default preferences by the server id carried in
              // the row's extras.
              ItemObject itemObject = Tools.getItemObject(context, defaultPreferences, serverId);
              if(itemObject != null)
              {
                  int position = intent.getIntExtra(EXTRA_POSITION, -1);
                 
                  if(position != -1)
                  {
                      boolean check_sort_top = defaultPreferences.getBoolean("_check_sort_top_auto", false); 
                      CheckList checkList = new CheckList(itemObject.description, itemObject.is_html, hide_checked);
                      // A position past the end does nothing: with 3 lines and position 5 there is
                      // no save and no refresh.
                      if(checkList.list.size() > position)
                      {

                          CheckObject checkObject = checkList.list.get(position);
                          checkObject.toggle();
                          
                        // When auto-sort is on, a line that just became checked first goes through
                        // moveToLast, and then checkedToBottom(false) runs on the whole list;
                        // unchecking a line runs only the latter.
                        if(check_sort_top)
                        {
                            if(checkObject.getChecked())
                                checkList.moveToLast(position);
                            
                            checkList.checkedToBottom(false);
                        }
                                                
                        // The list is written back in the same HTML-or-plain form it was parsed
                        // from and saved, then only this widget's list is told to reload.
                        itemObject.description = checkList.getText(itemObject.is_html);
                        ItemContentProviderMapper.updateItemEntry(context, itemObject);
                        
                        appWidgetManager.notifyAppWidgetViewDataChanged(new int[] {appWidgetId}, R.id.list_view);
                      }
                  } 
                  else if((itemObject.task != null))
                  {
                      // Flips completion, passing the item along, then persists the item with
                      // updateItem before refreshing the list.
                      itemObject.task.setCompleted(context, !itemObject.task.completed, itemObject);
                      ItemObject.updateItem(context, itemObject);
                      appWidgetManager.notifyAppWidgetViewDataChanged(new int[] {appWidgetId}, R.id.list_view);
                  }
              }
          } 
          else
          {
              // Calendar rows open the event editor; other rows open NoteListSingle on the folder
              // and item. NEW_TASK is needed to start an activity from a receiver context.
              Intent i = null;
              if(isCalendar)
                  i = CalendarIntegration.getCalendarEditIntent(serverId);
              else
              {
                  i = new Intent(context, NoteListSingle.class);
                  i.putExtra("folder_id", folder);
                  i.putExtra("server_id", serverId);
              }
              
              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              
              context.startActivity(i);
          }
          
      } else if(action.equals(UPDATE_ACTION)) {
          
          // Badge counters are refreshed on every UPDATE_ACTION, including the daily alarm and
          // updateAllWidgets.
          ServiceJobClass.updateBadgeCounters(context);
    
          int[] appWidgetIds = null; 
          int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
          
          try
          {
              appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
              appWidgetIds = new int[1];
              appWidgetIds[0] = appWidgetId;
          }
          catch(Exception e){}
          
          // The daily alarm and updateAllWidgets send no widget id, so the id stays INVALID and
          // every instance of this provider is refreshed.
          if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
          {
              ComponentName thisWidget = new ComponentName(context.getPackageName(),getClass().getName());
              appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
          }

          if(appWidgetIds != null && appWidgetIds.length > 0)
          {
              // List data is invalidated first so the factories reload, then onUpdate rebuilds the
              // frame views and reschedules the alarm.
              appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_view);
              this.onUpdate(context, appWidgetManager, appWidgetIds);
          }
    
      } else if(action.equals("org.valrimex.inote.action.sync_finished") ||
                action.equals("org.valrimex.inote.action.sync_error")) {
          // link_error is static, so it lasts across receiver instances in the process; the
          // warning icon shows only when onUpdate next runs.
          if(action.equals("org.valrimex.inote.action.sync_error"))
              link_error = true;
          else
              link_error = false;
      }
      
      // Dispatches the standard widget broadcasts to onUpdate, onDeleted and onDisabled; the
      // custom actions handled above pass through as well.
      super.onReceive(context, intent);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {

      super.onDeleted(context, appWidgetIds);
      // Each removed widget's "widget_<id>" preference file is deleted.
      for (int i=0; i<appWidgetIds.length; ++i) {
          WidgetService.deletePreferences(context, appWidgetIds[i]);
      }
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
    
    if(observer != null)
    {
        // Runs when the last widget instance is removed.
        context.getContentResolver().unregisterContentObserver(observer);
        observer = null;
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    SharedPreferences default_preferences = PreferenceWrapper.getDefaultSharedPreferences(context);
    // The app language is applied before any resources or strings are resolved for the views.
    LocaleHelper.processLanguage(context, null, default_preferences);

      // Update each of the widgets with the remote adapter
      for (int i = 0; i < appWidgetIds.length; ++i) {

        SharedPreferences preferences = WidgetService.getPreferences(context, appWidgetIds[i]);

        AccountObject accountObject = new AccountObject();
        
        String folder = preferences.getString("_folder", null);
        String item = preferences.getString("_item", null);
        String skin = preferences.getString("_skin_style", "0");
        int skin_style = StringClass.stringToInt(skin);
        
        String text = null;
        ItemObject itemObject = null;
        
        // Title text: the account name if the folder maps to an account and is non-empty;
        // otherwise the folder string if it is not numeric; otherwise empty. For example, "Work"
        // with no account gives "Work", and an unmapped "17" gives "".
        accountObject = Tools.getAccountList(context, null).get(folder);
        
        if(accountObject != null && folder != null && folder.length() > 0)
            text = accountObject.name;
        else if(!Tools.isNumeric(folder))
            text = folder;
        else
            text = "";
        
        // A configured item's title overrides the folder text. If the item no longer exists, item
        // becomes null and the widget acts as a folder widget, so taps open the folder.
        if(item != null)
        {
            itemObject = Tools.getItemObject(context, preferences, item);
            if(itemObject != null)
                text = itemObject.title;
            else
                item = null;
        }
        
        // Set up the intent that starts the WidgetService, which will
        // provide the views for this collection.
        Intent intent = new Intent(context, WidgetService.class);

        // Add the app widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
        // Extras are ignored when intents are compared, so putting the intent's own URI in its
        // data keeps each widget id's service intent distinct; otherwise widgets could share one
        // list factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // Instantiate the RemoteViews object for the App Widget layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), skin_style == SKIN_STYLE_TINY ? R.layout.widget_tiny_layout:R.layout.widget_layout);
        
        boolean darkMode = ThemeClass.isSettingsDarkMode(context, preferences);
        
        // Alpha from 0 to 255, defaulting to fully opaque.
        int transparency = preferences.getInt("_transparency", 255);
        
        if(!darkMode)
        {
            views.setImageViewResource(R.id.add, R.drawable.widget_add_light);
            views.setImageViewResource(R.id.settings, R.drawable.widget_settings_light);
            views.setImageViewResource(R.id.background, R.drawable.widget_background_light);
            views.setTextColor(R.id.title, context.getResources().getColor(R.color.widget_text_color_light));
            views.setTextColor(R.id.account, context.getResources().getColor(R.color.widget_text_color_light));
            views.setTextColor(R.id.empty_view, context.getResources().getColor(R.color.widget_text_color_light));
            views.setInt(R.id.widget_divider, "setBackgroundColor", context.getResources().getColor(R.color.widget_top_divider_color_light));
        }
        else
        {
            views.setImageViewResource(R.id.add, R.drawable.widget_add_dark);
            views.setImageViewResource(R.id.settings, R.drawable.widget_settings_dark);
            views.setImageViewResource(R.id.background, R.drawable.widget_background_dark);
            views.setTextColor(R.id.title, context.getResources().getColor(R.color.widget_text_color_dark));
            views.setTextColor(R.id.account, context.getResources().getColor(R.color.widget_text_color_dark));
            views.setTextColor(R.id.empty_view, context.getResources().getColor(R.color.widget_text_color_dark));
            views.setInt(R.id.widget_divider, "setBackgroundColor", context.getResources().getColor(R.color.widget_top_divider_color_dark));
        }
        
        // The second call overrides the first, so the background ends at the stored transparency.
        views.setInt(R.id.background, "setAlpha", 1000);
        views.setInt(R.id.background, "setAlpha", transparency);

        // After a sync error broadcast the warning icon replaces the theme icon until a
        // sync-finished broadcast clears the flag.
        if(!link_error)
        {
            if(!darkMode)
                views.setImageViewResource(R.id.icon, R.drawable.widget_icon_light);
            else
                views.setImageViewResource(R.id.icon, R.drawable.widget_icon_dark);
        }
        else
            views.setImageViewResource(R.id.icon, R.drawable.widget_warning);

        // Set up the RemoteViews object to use a RemoteViews adapter. 
        // This adapter connects
        // to a RemoteViewsService  through the specified intent.
        // This is how you populate the data.
        views.setRemoteAdapter(appWidgetIds[i], R.id.list_view, intent);

        // The empty view is displayed when the collection has no items. 
        // It should be a sibling
        // of the collection view.
        views.setEmptyView(R.id.list_view, R.id.empty_view);

        // The title text is the same in both branches; only the account line's visibility differs,
        // and it is shown only for an account with a non-empty name.
        if(accountObject != null && accountObject.name != null && accountObject.name.length() > 0)
        {
            views.setTextViewText(R.id.title, text);
            views.setTextViewText(R.id.account, accountObject.accountName);
            views.setViewVisibility(R.id.account, View.VISIBLE);
        }
        else
        {
            views.setTextViewText(R.id.title, text);
            views.setViewVisibility(R.id.account, View.GONE);
        }

        Intent intent_text = null;
        PendingIntent pendingIntent_text = null;
        
        // With an item, the title and icon send ITEM_ACTION without EXTRA_CHECKED, so onReceive
        // opens that item. Without one, they open the folder directly. The "_folder"+id data keeps
        // the pending intents of different widgets apart, since all use request code 0.
        if(itemObject != null)
        {
            intent_text = new Intent(context, WidgetProvider.class);
            intent_text.setAction(ITEM_ACTION);
            intent_text.putExtra(EXTRA_ITEM, Tools.getObjectId(itemObject));
            intent_text.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            intent_text.setData(Uri.parse("_folder" + appWidgetIds[i]));
            pendingIntent_text = PendingIntent.
                    getBroadcast(context, 0, intent_text, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            intent_text = new Intent(context, NoteListSingle.class);
            intent_text.putExtra("folder_id", folder);
            intent_text.setData(Uri.parse("_folder" + appWidgetIds[i]));
            intent_text.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            pendingIntent_text = PendingIntent.
                    getActivity(context, 0, intent_text, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
         
        views.setOnClickPendingIntent(R.id.text, pendingIntent_text);
        views.setOnClickPendingIntent(R.id.icon, pendingIntent_text);
        
        Intent item_intent = null;
        
        // Add button: an item widget opens WidgetCheckListAdd for that item. A folder widget opens
        // NoteListSingle with ACTION_SEND when "_add_mode" is "0" (the default), and with the
        // quick_voice extra otherwise.
        if(itemObject != null)
        {
            item_intent = new Intent(context, WidgetCheckListAdd.class);
            
            item_intent.putExtra(EXTRA_ITEM, Tools.getObjectId(itemObject));
            item_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            item_intent.setData(Uri.parse("_add" + appWidgetIds[i]));
            item_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent_item = PendingIntent.
                    getActivity(context, 0, item_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.add, pendingIntent_item);
            
        }
        else
        {
            item_intent = new Intent(context, NoteListSingle.class);
            item_intent.putExtra("folder_id", folder);
    
            if("0".equals(preferences.getString("_add_mode", "0")))
                item_intent.setAction(Intent.ACTION_SEND);
            else
                item_intent.putExtra("quick_voice", "1");
    
            // May be null; it is passed on as is.
            String add_category = preferences.getString("_add_category", null);
            item_intent.putExtra("add_category", add_category);
            item_intent.setData(Uri.parse("_add" + appWidgetIds[i]));
            item_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            
            PendingIntent pendingIntent_item = PendingIntent.
                    getActivity(context, 0, item_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.add, pendingIntent_item);
        }
        
        // Opens the configure screen for this id; the data URI keeps each widget's pending intent
        // separate.
        Intent settings_intent = new Intent(context, WidgetSettingsView.class);
        settings_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        settings_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
        settings_intent.setData(Uri.parse(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE + appWidgetIds[i]));
        settings_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        PendingIntent pendingIntent_settings = PendingIntent.
                getActivity(context, 0, settings_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.settings, pendingIntent_settings);

        // Row taps merge their fill-in extras (item, checked, position) into this template, which
        // is why it alone is FLAG_MUTABLE. An immutable template would drop those extras.
        Intent clickIntent = new Intent(context, WidgetProvider.class);
        clickIntent.setAction(WidgetProvider.ITEM_ACTION);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
        clickIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        
        views.setPendingIntentTemplate(R.id.list_view, clickPendingIntent);
        
        // Replaces this widget's whole view hierarchy with the one built above.
        appWidgetManager.updateAppWidget(appWidgetIds[i], views);
      }
      
      // The midnight alarm is rescheduled after every update pass.
      scheduleDailyWidgetUpdate(context);
      super.onUpdate(context, appWidgetManager, appWidgetIds);
  }
  
  /**
   * Sets a one-shot RTC alarm at the start of the day after today, as produced by Tools.clearTime
   * plus one calendar day. The PendingIntent always has the same data and request code, so a new
   * call replaces the pending alarm instead of adding another. RTC does not wake the device, and
   * failures are logged and ignored.
   */
  public static void scheduleDailyWidgetUpdate(Context context) {

      Intent intent = new Intent(context, WidgetProvider.class);
      
      intent.setAction(UPDATE_ACTION);
      // The fixed data keeps this pending intent unique. The intent carries no widget id, so
      // onReceive refreshes every instance.
      intent.setData(Uri.parse(UPDATE_ACTION + "ALL"));
      
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Calendar day = Calendar.getInstance();
      Tools.clearTime(day);
      day.add(Calendar.DATE, 1);
      Date tomorrow = day.getTime();
      
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

      try
      {
          alarmManager.set(AlarmManager.RTC, tomorrow.getTime(), pendingIntent);
      }
      catch(Exception e)
      {
          LogClass.d(WidgetProvider.class, null, e);
              return;
      }
  }
  
  /**
   * Sends UPDATE_ACTION with no widget id, so every instance is rebuilt and the badge counters are
   * refreshed.
   */
  public static void updateAllWidgets(Context context) {
      
      Intent intent = new Intent(context, WidgetProvider.class);
      intent.setAction(UPDATE_ACTION);
      context.sendBroadcast(intent);
  }
  /**
   * Shared by all receiver instances in the process. It is set by the sync broadcasts and read by
   * onUpdate.
   */
  private static boolean link_error = false;
}
