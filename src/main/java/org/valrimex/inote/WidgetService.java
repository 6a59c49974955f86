/*
 * Provides the list factory for each widget's collection and keeps each widget's settings in its
 * own "widget_<id>" SharedPreferences file.
 */
package org.valrimex.inote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViewsService;

import java.io.File;

import org.valrimex.library.PreferenceWrapper;

public class WidgetService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // The factory gets the application context and the intent that carries EXTRA_APPWIDGET_ID.
    return (new WidgetListRemoteViewsFactory(this.getApplicationContext(), intent));
  }

  public static String getPreferencesName(int id)
  {
      return "widget_" + String.valueOf(id);
  }
  
  public static SharedPreferences getPreferences(Context context, int appWidgetId)
  {
      String name = getPreferencesName(appWidgetId);
      return PreferenceWrapper.getSharedPreferences(context, name, Context.MODE_MULTI_PROCESS);
  }
  
  public static void deletePreferences(Context context, int id)
  {
    try
    {
      // Deletes the XML file straight from the app's shared_prefs directory, so id 12 removes
      // widget_12.xml; any error is ignored.
      File dir = new File(context.getFilesDir().getParent() + "/shared_prefs");
      File file = new File(dir, getPreferencesName(id) + ".xml");
      file.delete();
    }
    catch(Exception e) {}
  }
}
