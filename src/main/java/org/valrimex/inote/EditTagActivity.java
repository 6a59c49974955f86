/*
 * Edits or creates a tag, a view filter or a favorite, chosen by the intent flags tag_views and
 * tag_favorites, reusing the account edit layout and hiding the parts that don't apply. onCreate
 * reads those flags, then either an existing Tag to edit or an optional Tag to prefill, fills the
 * views through setTag and wires the tutorial, filter template and favorite category buttons.
 * Changes are saved on each onPause: updateTag in edit mode and addTag otherwise, unless the menu
 * set the delete flag. The ItemTagsClass store is reloaded in onResume and paused after saving.
 * Tag params are kept in a small escaped form, encoded in getTag and decoded in setTag.
 */
package org.valrimex.inote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.valrimex.library.LocaleHelper;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;

public class EditTagActivity extends AppCompatActivity implements ColorPickerDialogListener {
    /** The selected color. */
    private int selectedColor;
    /** Views from the edit UI. */
    private EditText displayText;
    private View colorView;
    /**
     * Tag store backing this screen; it is created near the end of onCreate and is used by the
     * button listeners, onResume and onPause, which all run after onCreate returns.
     */
    private ItemTagsClass tags;
    private EditText tagFilter;
    private View tagFilterContainer;
    private EditText tagParams;
    private View tagParamsContainer;
    private Spinner calendarIntegration;
    /**
     * True only when the intent carries INTENT_TAG_DATA; it picks update over add in onPause and
     * real deletion over a plain finish in the delete menu item.
     */
    private boolean edit;
    public static final String INTENT_TAG_DATA = "tag_data";
    public static final String INTENT_ADD_TAG_DATA = "add_tag_data";
    public static final String INTENT_IS_ADD_FILTER = "is_add_filter";
    public static final String INTENT_ENABLE_FILTER = "enable_filter";
    /**
     * Set by the delete menu item so that onPause skips saving; the cancel button of the
     * confirmation dialog clears it again, so later pauses save the edits.
     */
    private boolean delete = false;
    private Boolean is_views = false;
    private Boolean is_favorites = false;
    private Boolean is_add_filter = false;
    private Boolean enable_filter = false;
    /**
     * In edit mode this is the tag being edited, and its key identifies it for updateTag and
     * deleteTag; in create mode it is an optional prefill and may be null.
     */
    private Tag originalTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = PreferenceWrapper.getDefaultSharedPreferences(this);
        // set the skin
        ThemeClass.processSkin(this, null, prefs);
        // set the language
        LocaleHelper.processLanguage(this, null, prefs);

        Intent intent = getIntent();
        // The flags are read before super.onCreate, so they are already set when the layout is
        // inflated and its containers are shown or hidden below.
        is_views = intent.getBooleanExtra("tag_views", false);
        is_favorites = intent.getBooleanExtra("tag_favorites", false);
        is_add_filter = intent.getBooleanExtra(INTENT_IS_ADD_FILTER, false);
        enable_filter = intent.getBooleanExtra(INTENT_ENABLE_FILTER, false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_account);
        displayText = (EditText) findViewById(R.id.edit_activity_text_cal_name);
        colorView = findViewById(R.id.edit_activity_view_color);
        View folder_color_container = findViewById(R.id.folder_color_container);
        // View filters have no color, so the color row is hidden; the filter row is shown only for
        // views or favorites, and the params row is hidden for views.
        folder_color_container.setVisibility(is_views?View.GONE:View.VISIBLE);
        tagFilter = (EditText) findViewById(R.id.tag_filter);
        tagFilterContainer = findViewById(R.id.tag_filter_container);
        tagFilterContainer.setVisibility(is_views || is_favorites?View.VISIBLE:View.GONE);
        tagParamsContainer = findViewById(R.id.tag_params_container);
        tagParamsContainer.setVisibility(is_views?View.GONE:View.VISIBLE);
        tagParams = (EditText) findViewById(R.id.tag_params);
        calendarIntegration = (Spinner) findViewById(R.id.calendar_integration);

        // Determines whether the activity is edit or creation mode
        edit = intent.hasExtra(INTENT_TAG_DATA);
        if (edit) {
            originalTag = (Tag) intent.getSerializableExtra(INTENT_TAG_DATA);
            setTag(originalTag);
        } else {
            // A prefill tag fills the fields, but its color is replaced by the random color set
            // next, so a new tag never keeps the prefill color.
            originalTag = (Tag) intent.getSerializableExtra(INTENT_ADD_TAG_DATA);
            if (originalTag != null) {
                setTag(originalTag);
            }
            // a new tag gets a random color
            setSelectedColor(Tools.randomColor());
        }

        // handle the tutorial button
        Button filter_tutorial = (Button) findViewById(R.id.tag_filter_tutorial);
        filter_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = EditTagActivity.this;
                String data = null;
                try {
                    // Any failure to read the tutorial asset is swallowed and leaves data null,
                    // which is then handed to the WebView unchanged.
                    BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("custom_filter_tutorial.html")));
                    data = StringClass.readerToString(br);
                } catch(Exception e) {
                    // do nothing
                }
                WebView wv = new WebView(EditTagActivity.this);

                // Converts 16 dp to pixels and rounds to the nearest pixel; at density 2.0 this
                // gives 16 × 2.0 + 0.5 = 32.5, cast to 32.
                int padding = (int) (16f * getResources().getDisplayMetrics().density + 0.5f);
                LinearLayout ll = new LinearLayout(EditTagActivity.this);
                ll.setPadding(padding, padding, padding, padding);
                ll.addView(wv);

                wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

                // display the dialog
                AlertDialog.Builder builder= new AlertDialog.Builder(EditTagActivity.this)
                    .setTitle(R.string.filter_manual_title)
                    .setView(ll);
                builder.create().show();
            }
        });
        // Get the filter list to apply to the dialog
        final String[] filters = getResources().getStringArray(R.array.tag_filter_list);
        Button filter_builder = (Button) findViewById(R.id.tag_filter_template);
        filter_builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = EditTagActivity.this;
                AlertDialog.Builder builder= new AlertDialog.Builder(context)
                    .setTitle(R.string.tag_filter_label)
                    .setSingleChoiceItems(filters, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // get the corresponding value for the filter
                            String[] values = getResources().getStringArray(R.array.tag_filter_value);
                            // set the corresponding filter
                            tagFilter.setText(values[which]);
                            dialog.dismiss();
                        }
                    });
                // add the custom view button for custom tag
                if (is_add_filter) {
                    // Only shown when INTENT_IS_ADD_FILTER is set; it opens the tag list in views
                    // mode so the user can manage custom views.
                    builder.setPositiveButton(R.string.custom_views, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(context, TagsActivity.class);
                            i.putExtra("tag_views", true);
                            startActivity(i);
                        }
                    });
                }
                builder.create().show();
            }
        });

        Button favorite_category = (Button) findViewById(R.id.favorite_category);
        favorite_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> data = new ArrayList<>();
                // The list is seeded with the current name and given to the selection dialog; when
                // the dialog finishes, the runnable copies its last entry back, and an empty list
                // leaves the name unchanged.
                data.add(displayText.getText().toString());
                Runnable finishRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // put the selected value in the original
                        if (data.size() > 0) {
                            displayText.setText(data.get(data.size() - 1));
                        }
                    }
                };
                tags.selectTagsDialog(data, EditTagActivity.this, null, finishRunnable);
            }
        });


        if (is_views) {
            setTitle(R.string.filter);
        } else if (is_favorites) {
            setTitle(R.string.favorite);
        }
        // The store works on the "views" set for view filters and on "tags" otherwise.
        tags = new ItemTagsClass(this, is_views?"views":"tags", false);

        // enable the "up" navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_account_edit, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceWrapper.getDefaultSharedPreferences(this);
        // Reloads on every resume, sorted or not according to the _tags_sort preference, so
        // changes made in activities started from here, such as the custom views list, are seen.
        tags.load(prefs.getBoolean("_tags_sort", false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // remove create skin reference
        ThemeClass.skinOnDestroy(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving happens on every pause, not only when leaving, so the tag is written even if the
        // activity is killed in the background.
        if (!delete) {
            if (edit) {
                updateTag();
            } else {
                addTag();
            }
        }
        // Called after the save so the store can act on the changes just made.
        tags.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // close this activity when pressing the toolbar arrow
                finish();
                return true;
            case R.id.menu_edit_delete:
                delete = true;
                if (edit) {
                    // ask for confirmation
                    confirmAndDeleteTag();
                } else {
                    // In create mode nothing has been added yet; the delete flag makes the coming
                    // onPause skip addTag, so the new tag is simply dropped.
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the selected color for the view.
     *
     * @param c The color to set.
     */
    private void setSelectedColor(int c) {
        selectedColor = c;
        colorView.getBackground().setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // we use only one color picker dialog so dialogId is not needed
        setSelectedColor(color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    private void getTag(Tag tag) {
        tag.color = selectedColor;
        tag.key = displayText.getText().toString();
        tag.filter = tagFilter.getText().toString();
        // The conditional binds looser than the ORs, so an existing tag keeps its display value,
        // while a new one is displayed if the store default, enable_filter or is_favorites is
        // true.
        tag.display = originalTag != null?originalTag.display:tags.getDefaultDisplay() || this.enable_filter || this.is_favorites;
        tag.calendar_integration = calendarIntegration.getSelectedItemPosition();
        tag.params = tagParams.getText().toString();
        // set the tag params to be stored
        tag.params = tag.params.replace("%", "%25");
        tag.params = tag.params.replace("\n", "&");
        tag.params = tag.params.replace(" ", "%20");
        tag.params = tag.params.replace("+", "%2B");
        tag.params = tag.params.replace("#", "%23");
    }

    /**
     * Fills the views from the provided tag.
     * @param tag the tag to display
     */
    private void setTag(Tag tag) {
        setSelectedColor(tag.color);
        displayText.setText(tag.key);
        tagFilter.setText(tag.filter);
        calendarIntegration.setSelection(tag.calendar_integration);
        String params = tag.params;
        // decode the stored tag params
        params = params.replace("%20", " ");
        params = params.replace("%2B", "+");
        params = params.replace("%23", "#");
        params = params.replace("%25", "%");
        params = params.replace("&", "\n");
        tagParams.setText(params);
    }

    /**
     * Adds a new tag when a name is set.
     */
    private void addTag() {
        String title = displayText.getText().toString();
        if (title.length() > 0) {
            // The key of the returned tag can differ from the typed title, so it is written back
            // to the name field before the other field values are copied into the tag with getTag.
            Tag tag = tags.addTag(-1, title, true, is_favorites);
            if (tag != null) {
                tags.updated();
                // set the real title
                displayText.setText(tag.key);
                // update the record
                getTag(tag);
            }
        }
    }

    /**
     * Updates the edited tag.
     */
    private void updateTag() {
        // A fresh Tag is filled from the views and stored under the original key, so renaming the
        // tag works through the same call.
        Tag tag = new Tag();
        // get the new tags
        getTag(tag);
        tags.updateTag(this, originalTag.key, tag);
    }

    /**
     * Ask for confirmation to delete the given tags
     */
    private void confirmAndDeleteTag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uses the plural resource with a count of 1, because only the single tag being edited is
        // deleted.
        builder.setMessage(this.getResources().getQuantityString(R.plurals.delete_item, 1, 1))
        .setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTag();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete = false;
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Delete the given tag
     */
    private void deleteTag() {
        // deleteTag finishes the activity while delete is still true, so the closing onPause does
        // not save the tag again.
        tags.deleteTag(this, originalTag.key);
        finish();
    }

    /**
     * handle the color pick event
     *
     * @param view The button that has been hit.
     */
    public void handleClickPickColor(View view) {
        // Errors raised while building or showing the picker, including linkage errors, are
        // ignored, and the current color stays as it is.
        try {
            ColorPickerDialog.newBuilder()
                .setColor(selectedColor)
                .show(this);
        } catch (LinkageError | Exception e) {
            // do nothing
        }
    }
}
