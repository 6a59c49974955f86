/*
 * Shows a dialog with one text field and, on OK, appends the trimmed text as a new line to the
 * checklist kept in the item whose id came in the intent's WidgetProvider.EXTRA_ITEM extra. The
 * dialog's dismiss listener finishes the activity, so OK, Cancel and Back all end it. The save
 * loads the item, rebuilds its description through CheckList, writes it back through
 * ItemContentProviderMapper and refreshes every widget.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.valrimex.library.PreferenceWrapper;

/**
 * Started by the widget's add button when the widget is pinned to a checklist item: asks for a line and
 * appends it to the checklist.
 */
public class WidgetCheckListAdd extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      final String itemId = getIntent().getStringExtra(WidgetProvider.EXTRA_ITEM);

      View view = getLayoutInflater().inflate(R.layout.simple_edittext, null, false);
      final EditText input = view.findViewById(R.id.edittext);

      new AlertDialog.Builder(this)
         .setTitle(R.string.item_title)
         .setView(view)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               addLine(itemId, input.getText().toString().trim());
            }
         })
         .setNegativeButton(android.R.string.cancel, null)
         .setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               finish();
            }
         })
         .show();
   }

   void addLine(String itemId, String line) {
      ItemObject itemObject = Tools.getItemObject(this, PreferenceWrapper.getDefaultSharedPreferences(this), itemId);
      // An item that no longer exists, or input that is blank after trimming, leaves everything
      // unchanged.
      if (itemObject == null || line.length() == 0)
         return;
      CheckList checkList = new CheckList(itemObject.description, itemObject.is_html, false);
      CheckObject checkObject = new CheckObject();
      checkObject.setItem(line);
      checkList.list.add(checkObject);
      itemObject.description = checkList.getText(itemObject.is_html);
      ItemContentProviderMapper.updateItemEntry(this, itemObject);
      WidgetProvider.updateAllWidgets(this);
   }
}
