package org.valrimex.inote;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import org.valrimex.library.LocaleHelper;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.model.FolderType;

/**
 * Edits an account folder's name, display name and color, or creates a new folder when
 * EXTRA_INTENT_ACCOUNT_NEW is present. There is no save button: changes are written in onPause.
 */
public class EditAccountActivity extends AppCompatActivity implements ColorPickerDialogListener {
    public static final String EXTRA_INTENT_ACCOUNT_NEW = "org.valrimex.inote.intent.account_new";
    //indicate if we add a new account
    private boolean account_new = false;
    private AccountHolder accountHolder = null;
    /** The selected color. */
    private int selectedColor;
    /** The account */
    private Account acc;

    /** Views from the edit UI. */
    private EditText displayText;
    private EditText folderDisplayText;
    private Spinner folder_type;
    private String acc_name;
    private String acc_id;
    private View colorView;
    private View folder_display_container;
    private View folder_type_container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the skin and language apply to the
        // views inflated below.
        SharedPreferences prefs = PreferenceWrapper.getDefaultSharedPreferences(this);
        // set the skin
        ThemeClass.processSkin(this, null, prefs);
        // set the language
        LocaleHelper.processLanguage(this, null, prefs);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_account);
        displayText = (EditText) findViewById(R.id.edit_activity_text_cal_name);
        folderDisplayText = (EditText) findViewById(R.id.edit_folder_display_name);
        colorView = findViewById(R.id.edit_activity_view_color);
        folder_type = (Spinner) findViewById(R.id.folder_type);
        folder_type_container = findViewById(R.id.folder_type_container);
        folder_display_container = findViewById(R.id.folder_display_container);

        // Display the folder display container in all cases
        folder_display_container.setVisibility(View.VISIBLE);

        // Determines whether the activity is edit or creation mode
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            acc_name = extras.getString("org.valrimex.inote.intent.account_name");
            acc_id = extras.getString("org.valrimex.inote.intent.account_id");
            // Any non-null string under this key selects creation mode. The string's content is
            // never checked.
            account_new = extras.getString(EditAccountActivity.EXTRA_INTENT_ACCOUNT_NEW) != null;
        }
        // After a rotation the folder that an earlier pause added is edited, not added again.
        if (savedInstanceState != null && savedInstanceState.getString("org.valrimex.inote.intent.account_id") != null) {
            acc_id = savedInstanceState.getString("org.valrimex.inote.intent.account_id");
            account_new = false;
        }

        acc = Tools.getAccount(this, acc_name);
        // cannot continue if account is null
        if (acc == null) {
            finish();
        }

        AccountListFilter filter = new AccountListFilter();
        filter.hidden = true;
        filter.deleted = true;
        filter.keep_name = true;
        // In creation mode no lookup is made, so accountHolder stays null until the new holder is
        // built below.
        accountHolder = account_new?null:Tools.getAccount(this, acc, acc_id, filter);

        // Checks if it is in creation mode
        if (accountHolder == null) {
            // With no folder found outside creation mode, the activity finishes. onPause still
            // runs, and updateCalendar returns early because accountHolder is null.
            if (!account_new) {
                // cannot continue if account is null and we are not in new mode
                finish();
                return;
            }
            // in case of new account, display the combo box
            folder_type_container.setVisibility(View.VISIBLE);
            // The new holder has no stored row yet. updateCalendar inserts it and sets its id.
            accountHolder = new AccountHolder();
            accountHolder.account_name = acc_name;
            accountHolder.color = Tools.randomColor();
        }
        // selectedColor, not the holder's color, is what updateCalendar saves, so it is seeded
        // from the holder here.
        setSelectedColor(accountHolder.color);
        displayText.setText(accountHolder.name);
        folderDisplayText.setText(accountHolder.displayName);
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
    protected void onDestroy() {
        super.onDestroy();
        // remove create skin reference
        ThemeClass.skinOnDestroy(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause saves, including leaving through the up arrow or the back key.
        updateCalendar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!account_new && accountHolder != null) {
            outState.putString("org.valrimex.inote.intent.account_id", String.valueOf(accountHolder.id));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is shared with the tag editor. Folders cannot be deleted from this screen, so
        // the delete item is hidden.
        menu.findItem(R.id.menu_edit_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // close this activity when pressing the toolbar arrow
                finish();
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
        // SRC_ATOP tints only the drawable's opaque pixels, so the swatch keeps its shape.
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

    /**
     * Adds the account folder when in creation mode and a name is set, then updates it and
     * marks it as dirty.
     */
    private void updateCalendar() {
        // nothing to save when the activity was closed before loading the account
        if (accountHolder == null || acc == null) {
            return;
        }
        // The edits go on a copy, so updateAccount receives both the old and the new values.
        AccountHolder accountChanged = accountHolder.copy();
        // save the changes
        accountChanged.color = selectedColor;
        accountChanged.name = displayText.getText().toString();
        accountChanged.account_name = acc.name;
        accountChanged.displayName = folderDisplayText.getText().toString();

        // checks if it is in creation mode
        if (account_new && accountChanged.name != null && accountChanged.name.length() > 0) {
            // get the id of inserted account
            accountHolder.id = ItemContentProviderMapper.addAccount(this, accountChanged, getContentResolver());
            // later pauses update this folder instead of adding another
            account_new = false;

            // get active sync version
            String version = ActiveSyncClient.getActiveSyncVersion(this, acc_name);
            // Servers at ActiveSync 14.0 or newer count as modern; for example, "12.1" is below
            // and is not. A null version is never modern unless the account is local.
            boolean modern = version != null ? !ActiveSyncContext.isBelowVersion(version, "14.0") : false;
            if (!modern) {
                modern = ActiveSyncClient.isLocalAccount(this, acc_name);
            }

            // set the account type according to user choice
            if (folder_type.getSelectedItemPosition() == 1 && modern) {
                // A notes folder is created only when the spinner is on position 1 and the account
                // is modern. Every other case gets a tasks folder. sync2 is set after the insert,
                // so it reaches storage only through updateAccount below.
                accountChanged.sync2 = String.valueOf(FolderType.USER_CREATED_NOTES_FOLDER.getId());
            } else {
                accountChanged.sync2 = String.valueOf(FolderType.USER_CREATED_TASKS_FOLDER.getId());
            }
            accountHolder.sync2 = accountChanged.sync2;
        } else if (account_new) {
            // no name yet, so no folder to update
            return;
        }
        // Runs in both modes. In creation mode, accountHolder.id is the id just returned by
        // addAccount.
        ItemContentProviderMapper.updateAccount(this, accountHolder, accountChanged, getContentResolver());
        // mark the account as modified in local database
        ContentValues values = new ContentValues();
        // dirty = 1 queues the folder row for the next sync.
        values.put("dirty", 1);
        Uri accountUri = ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ACCOUNTS_URI, this, acc.name);
        // The row is addressed by accountHolder.id under the account-specific accounts URI.
        accountUri = ContentUris.withAppendedId(accountUri, accountHolder.id);
        // set it as dirty to be synchronise
        getContentResolver().update(
                accountUri,
                values,
                null,
                null);
    }

    /**
     * handle the color pick event
     *
     * @param view The button that has been hit.
     */
    public void handleClickPickColor(View view) {
        try {
            // LinkageError is caught as well as Exception, so a picker class that fails to load
            // leaves the color unchanged instead of crashing.
            ColorPickerDialog.newBuilder()
                .setColor(selectedColor)
                .show(this);
        } catch (LinkageError | Exception e) {

        }
    }
}
