/*
 * Keeps an ordered map of tags or views, loaded from and saved to one named SharedPreferences
 * resource as a single "data" string with one line per entry. Callers add, rename, delete and look
 * up entries; renames and deletes also rewrite the items returned for that tag on a background
 * thread. setItemTagParams applies an entry's stored query-string params and tag names to an item,
 * and selectTagsDialog lets the user check, search, clear and create tags for an item's tag list.
 * Mutations set the `updated` flag, which pause() flushes through save().
 */
package org.valrimex.inote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;
import org.valrimex.sync.activesync.model.FolderType;

public class ItemTagsClass {

    /**
     * Entries keyed by name; insertion order is the display and save order, and load(true)
     * rebuilds it in collator order.
     */
    public IndexedHashMap<String, Tag> hash = new IndexedHashMap<>();
    public static final String RESOURCE_TAGS = "tags";
    public static final String RESOURCE_VIEWS = "views";
    public String current_tag;

    /**
     * Set by every mutation and cleared only at the end of save(), so pause() writes only when
     * something changed since the last save.
     */
    public boolean updated = false;
    private Context mContext;
    private SharedPreferences settings;
    /**
     * Whether the last load sorted; when true, selections are re-sorted after each addition. It is
     * static, so the most recent load in any instance decides.
     */
    private static boolean sort_load;
    private SharedPreferences tagsResourcePref;
    /**
     * Whether the open tag dialog changed the selection; OK notifies the editor and runnable only
     * when this is true.
     */
    private boolean item_updated;
    /**
     * The caller's list from selectTagsDialog; OK overwrites its contents in place, so the caller
     * sees the result without a return value.
     */
    private ArrayList<String> saved_tags;
    /**
     * True only for the RESOURCE_VIEWS resource; updateItemTags then does nothing, since views are
     * not stored on items.
     */
    private boolean is_views = false;

    /**
     * load, save and getDefaultDisplay use the two preference objects opened here, so they need a
     * non-null context.
     */
    public ItemTagsClass(Context context, String resource, boolean do_load){
        if (context != null) {
            mContext = context;
            tagsResourcePref = PreferenceWrapper.getSharedPreferences(context, resource, Context.MODE_MULTI_PROCESS);
            settings = PreferenceWrapper.getDefaultSharedPreferences(context);
        }
        is_views = RESOURCE_VIEWS.equals(resource);
        if (do_load) {
            load(false);
        }
    }

    /**
     * Opens the tags resource without loading; hash stays empty until load is called.
     */
    public ItemTagsClass(Context context){
        this(context, RESOURCE_TAGS, false);
    }

    public void pause(){
        if (updated) {
            save();
        }
    }

    /**
     * Appends at the end; for a name already present it returns the existing Tag and adds nothing.
     */
    public Tag addTag(String tag){
        return addTag(-1, tag, false, false);
    }

    /**
     * Display flag given to every new entry, read from the default preferences and false when
     * unset.
     */
    public boolean getDefaultDisplay(){
        return settings.getBoolean("_default_display_categories", false);
    }

    /**
     * Chooses the key for a new entry whose name is taken. If the holder is the same kind, the
     * loop stops and that key is returned, so addTag replaces it. If a view holds the name and a
     * tag is added, the view moves to the first free key made by appending spaces and the tag gets
     * the name: view "Work" becomes "Work " (or "Work  " if that is taken). A view meeting a tag
     * keeps appending spaces to its own key instead.
     */
    private String preserveDuplicates(String key, boolean is_view){
        String orig_key = key;
        Tag tag;
        while ((tag = hash.get(key)) != null){
            if (is_view == tag.isView()) break;

            if (tag.isView()){
                // a view already holds this name: move the view to a free key
                String view_key = key;
                while (hash.get(view_key += " ") != null);
                hash.remove(orig_key);
                hash.put(view_key, tag);
                tag.key = view_key;
                break;
            }
            key += " ";
        }
        return key;
    }

    /**
     * position -1 appends, otherwise the entry is inserted at that index. Without dup_views a
     * known name returns the existing object and leaves `updated` unchanged; with it the key comes
     * from preserveDuplicates.
     */
    public Tag addTag(int position, String tag, boolean dup_views, boolean is_view){
        Tag object = hash.get(tag);
        if (object != null) {
            if (dup_views) {
                tag = preserveDuplicates(tag, is_view);
            }
            else {
                return object;
            }
        }
        // Marks unsaved; the new entry reaches storage only through a later save() or pause().
        updated = true;
        object = new Tag();
        object.key = tag;

        object.display = getDefaultDisplay();

        if (position == -1) {
            hash.put(object.key, object);
        }
        else {
            hash.put(position, object.key, object);
        }
        return object;
    }

    /**
     * A view contributes only its params, never its own name. Params are parsed as a URL query by
     * prefixing "?": params "tags=a,b&title=X" set the item title to "X" and the tag list to
     * "a,b". An exception while reading params skips the remaining params but still adds the tags
     * chosen so far.
     */
    public void setItemTagParams(String tag, ItemObject item, IndexedHashMap<String, AccountObject> calendar_hash){
        try{
            Tag tagObject = hash.get(tag);
            if (tagObject != null && tagObject.isView()) {
                tag = null;
            }
            if (tagObject!=null && tagObject.params!=null && tagObject.params.length()>0){
                String param;
                Uri uri = null;
                try {
                    uri = Uri.parse("?" + tagObject.params);

                    param = uri.getQueryParameter("tags");
                    if (param != null){
                        tag = param;
                    }

                    param = uri.getQueryParameter("title");
                    if (param != null){
                        item.title = param;
                    }

                    param = uri.getQueryParameter("description");
                    if (param != null){
                        item.description = param;
                    }

                    // The folder name comes from the first present of "folder", "name" and
                    // "display_name"; the %default_tasks% and %default_notes% placeholders narrow
                    // the lookup to that folder type. calendar_id changes only when a matching
                    // account is found and calendar_hash is non-null.
                    param = uri.getQueryParameter("folder");
                    if (param == null){
                        param = uri.getQueryParameter("name");
                    }
                    if (param == null){
                        param = uri.getQueryParameter("display_name");
                    }
                    if (param != null && calendar_hash != null){
                        AccountObject ao = null;
                        if (param.contains("%default_tasks%")) {
                            ao = Tools.getAccountObjectByAttr(calendar_hash, FolderType.DEFAULT_TASKS, param);
                        }
                        else if (param.contains("%default_notes%")) {
                            ao = Tools.getAccountObjectByAttr(calendar_hash, FolderType.DEFAULT_NOTES, param);
                        }
                        else {
                            ao = Tools.getAccountObjectByAttr(calendar_hash, null, param);
                        }
                        if (ao != null) item.calendar_id = ao.id;
                    }

                    // Task fields are applied only when the item already has a task; dates go
                    // through Tools.formatCustomFilterDate.
                    if (item.task != null) {
                        param = uri.getQueryParameter("task_start");
                        if (param != null){
                            item.task.start = Tools.formatCustomFilterDate(param, true);
                        }
                        param = uri.getQueryParameter("task_due");
                        if (param != null){
                            item.task.due = Tools.formatCustomFilterDate(param, true);
                        }

                        param = uri.getQueryParameter("task_importance");
                        if (param != null){
                            item.task.importance = StringClass.stringToInt(param);
                        }
                        param = uri.getQueryParameter("task_sensitivity");
                        if (param != null){
                            item.task.sensitivity = StringClass.stringToInt(param);
                        }
                        param = uri.getQueryParameter("task_reminder");
                        if (param != null){
                            item.task.reminder = Tools.formatCustomFilterDate(param, true);
                        }
                    }
                }
                catch(Exception e){
                }
            }
            // Names are split on commas; each unknown name is created and saved at once, one save
            // per new name, and every name is added to the item. With "a,b" and only "a" known,
            // "b" is created and saved once, then both are added.
            if (tag != null && tag.length() > 0) {
                String[] values = tag.split(",");
                for (int j = 0; j < values.length; j++) {
                    if (hash.get(values[j]) == null) {
                        addTag(values[j]);
                        save();
                    }
                    item.addTag(values[j]);
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Works only for tags. On a new thread it loads the items matching tag and, in each, replaces
     * the first occurrence with new_tag at the same position or removes it when new_tag is null,
     * then writes the item back. The call returns before any item changes.
     */
    public void updateItemTags(final Activity activity, final String tag, final String new_tag){

        if (!is_views) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ItemListFilter filter = new ItemListFilter();
                    filter.tag = tag;
                    final ItemListHolder itemList = Tools.getItemList(mContext, settings,
                            filter, "", null, true, ItemTagsClass.this, null);

                    for (int i = 0; i < itemList.mList.size(); i++) {
                        ItemObject object = itemList.mList.get(i);
                        if (new_tag != null) {
                            int index = object.tags.indexOf(tag);
                            if ((index) >= 0) {
                                object.tags.remove(index);
                                object.tags.add(index, new_tag);
                            }
                        } else {
                            object.tags.remove(tag);
                        }
                        ItemContentProviderMapper.updateItemEntry(mContext, object);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            };

            Thread t = new Thread(r);
            t.start();
        }
    }

    /**
     * Removes the entry and strips it from items but does not save; the caller relies on save() or
     * pause().
     */
    public void deleteTag(Activity activity, String tag){
        updated = true;
        hash.remove(tag);
        updateItemTags(activity, tag, null);
    }

    public void updated(){
        updated = true;
    }

    /**
     * Adds to tags each tag that appears in every item, counting occurrences per tag against
     * items.length. For items [a,b] and [b,c] the counts are a=1, b=2, c=1, so only b is added. A
     * tag repeated inside one item counts twice; an empty array adds nothing; output order follows
     * HashMap iteration.
     */
    public static void setListTags(ItemObject[] items, ArrayList<String> tags){
        class TagCount{
            String tag;
            int count;
        }

        TagCount count;
        HashMap<String, TagCount> tag_hash = new HashMap<String, TagCount>();

        int item_max = items.length;
        for (int i = 0; i < item_max; i++){
            ItemObject item = items[i];
            for (int j = 0; j < item.tags.size(); j++){
                String tag = item.tags.get(j);
                count = tag_hash.get(tag);
                if (count == null){
                    count = new TagCount();
                    count.tag = tag;
                }
                count.count++;
                tag_hash.put(tag, count);
            }
        }

        for (TagCount tagCount : tag_hash.values()) {
            if (tagCount.count == item_max){
                tags.add(tagCount.tag);
            }
        }
    }

    /**
     * Applies the change from rtags to ctags onto target: tags only in ctags are added once, tags
     * only in rtags are removed. rtags is consumed, since shared tags are removed from it.
     * Example: target [a,b], rtags [a,b], ctags [b,c]: c is added, b leaves rtags, then a is
     * removed, giving [b,c].
     */
    public static void mergeItemTags(ArrayList<String> target, ArrayList<String> rtags, ArrayList<String> ctags){
        int max = ctags.size();
        for (int i = 0; i < max; i++) {
            String tag = ctags.get(i);
            int index = rtags.indexOf(tag);
            if (index == -1){
                if (target.indexOf(tag) == -1){
                    target.add(tag);
                }
            }
            else{
                rtags.remove(tag);
            }
        }
        max = rtags.size();
        for (int i = 0; i < max; i++) {
            target.remove(rtags.get(i));
        }

    }

    /**
     * A rename rebuilds the map in the old order with mod_tag in the renamed slot, then rewrites
     * the items' tags; with an unchanged key, mod_tag.copy is called with the stored Tag instead.
     */
    public void updateTag(Activity activity, String orig_tag, Tag mod_tag){

        updated = true;

        if (!orig_tag.equals(mod_tag.key)){
            IndexedHashMap<String, Tag> new_hash = new IndexedHashMap<String, Tag>();

            // build hash in the old order
            for (Tag t : hash.values()) {
                if (t.key.equals(orig_tag)) {
                    // replace tag
                    new_hash.put(mod_tag.key, mod_tag);
                }
                else {
                    new_hash.put(t.key, t);
                }
            }
            hash = new_hash;

            updateItemTags(activity, orig_tag, mod_tag.key);
        }
        else{
            Tag tag = hash.get(orig_tag);
            if (tag!=null) mod_tag.copy(tag);
        }
    }

    /**
     * Each line reads key,(empty),color,display,filter,params,calendar_integration. Lines of one
     * character or less and blank keys are skipped; each field is parsed in its own try, so
     * missing or bad fields keep the Tag defaults. A repeated key replaces the earlier value.
     */
    public void load(boolean sort){
        hash.clear();
        String tags_string = tagsResourcePref.getString("data", "");
        String lines[] = tags_string.split("\n");
        for (int i = 0, max = lines.length; i < max; i++){
            if (lines[i].length() > 1) {
                String ln[] = lines[i].split(",");
                Tag tag = new Tag();
                // Removes CR LF pairs left inside the key.
                tag.key = ln[0].replaceAll("\\r\\n", "");
                if (tag.key.trim().length() == 0){
                    continue;
                }
                try {
                    tag.color = Integer.valueOf(ln[2]);
                } catch (Exception e) {
                }
                try {
                    tag.display = Boolean.valueOf(ln[3]);
                }
                catch(Exception e){}

                try {
                    tag.filter = URLDecoder.decode(ln[4], "UTF8");
                }
                catch(Exception e){}

                try {
                    tag.params = URLDecoder.decode(ln[5], "UTF8");
                }
                catch(Exception e){}

                try {
                    tag.calendar_integration = Integer.valueOf(ln[6]);
                }
                catch(Exception e){}

                hash.put(tag.key, tag);
            }
        }
        // Sorting rebuilds the map in Tools.collatorCompare order and records the choice in
        // sort_load.
        sort_load = sort;
        if (sort){
            ArrayList<String> keys = new ArrayList<String>(hash.keySet());
            sortTags(keys);
            IndexedHashMap<String, Tag> new_hash = new IndexedHashMap<String, Tag>();
            for (int i = 0; i < keys.size(); i++){
                Tag tag = hash.get(keys.get(i));
                new_hash.put(keys.get(i), tag);
            }
            hash = new_hash;
        }
    }

    /**
     * Rebuilds the whole string each time in map order. Only filter and params are URL-encoded, so
     * a key containing a comma or newline does not read back as the same fields. A tag whose
     * encoding throws, as with a null filter or params, is left out.
     */
    public void save(){
        try {
            String data = "";
            for (Tag tag : hash.values()) {
                try {
                    data += tag.key + ",," + tag.color + "," + tag.display + "," + URLEncoder.encode(tag.filter, "UTF8") + "," + URLEncoder.encode(tag.params, "UTF8") + "," + tag.calendar_integration + "\n";
                }
                catch(Exception e){}
            }

            SharedPreferences.Editor editor = tagsResourcePref.edit();
            editor.putString("data", data);
            PreferenceWrapper.apply(editor);
            updated = false;
        }
        catch(Exception e){}
    }

    /**
     * Joins with ", "; an empty list gives an empty string.
     */
    public String getTagList(ArrayList<String> tags){
        String ret = "";
        int max = tags.size();
        for (int i = 0; i < max; i++){
            ret += tags.get(i);
            if (i != max - 1){
                ret += ", ";
            }
        }

        return ret;
    }

    /**
     * Sorts in place using the collator comparison.
     */
    public static void sortTags(ArrayList<String> list) {
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                return Tools.collatorCompare(arg0, arg1);
            }
        });
    }

    /**
     * One dialog row: a tag and whether it is in the current selection.
     */
    class TagArrayItem{
        Tag tag;
        boolean checked;
    }

    /**
     * Appends a row for each tag entry in map order, skipping views; a row is checked when its key
     * is in item_tags, looked up through a HashMap.
     */
    public void getTagArrayList(ArrayList<String> item_tags, ArrayList<TagArrayItem> list){
        TagArrayItem tsi;

        HashMap<String, String> item_tray = new HashMap<>();
        for (int i = 0; i < item_tags.size(); i++) {
            item_tray.put(item_tags.get(i), item_tags.get(i));
        }
        for (Tag tag : hash.values()) {
            if (tag.isTag()) {
                tsi = new TagArrayItem();
                tsi.tag = tag;
                tsi.checked = item_tray.get(tag.key) != null;
                list.add(tsi);
            }
        }
    }

    /**
     * Edits a copy, new_item_tags, which OK copies into the caller's list; cancelling discards it.
     * A null list opens no dialog.
     */
    public void selectTagsDialog(ArrayList<String> item_tags, final Activity mActivity, final EditorClass mEditor, final Runnable mRunnable){
        if (item_tags == null) return;
        saved_tags = item_tags;
        final ArrayList<String> new_item_tags = new ArrayList<String>();
        new_item_tags.addAll(item_tags);
        item_updated = false;
        final ArrayList<TagArrayItem> items = new ArrayList<TagArrayItem>();

        getTagArrayList(new_item_tags, items);

        final TagsArrayAdapter<String> adapter = new TagsArrayAdapter<String>(mContext, mActivity, new_item_tags, items);

        final AlertDialog mDialog = new AlertDialog.Builder(mActivity)
                .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.add_new_tag), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNeutralButton(mActivity.getString(R.string.clear_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .create();

        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LayoutInflater inflater = mActivity.getLayoutInflater();

        View view = inflater.inflate(R.layout.simple_listview, null, false);

        final ListView listView = (ListView) view.findViewById(R.id.listview);

        View edittext_view = inflater.inflate(R.layout.simple_edittext, null, false);
        final EditText editText = (EditText) edittext_view.findViewById(R.id.edittext);
        adapter.editText = editText;

        // Converts 8dp to pixels with rounding: density 2.0 gives 16.5, truncated to 16.
        int padding = (int) (8 * mActivity.getResources().getDisplayMetrics().density + 0.5f);

        LinearLayout layout = new LinearLayout(mActivity);
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(edittext_view);
        layout.addView(view);
        mDialog.setView(layout);

        listView.setAdapter(adapter);

        // Each keystroke refilters the rows by case-insensitive substring.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.setSearch(editText.getText().toString());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The button listeners are replaced after show(), because getButton returns null before
        // it; the new listeners also keep the dialog open unless they dismiss it.
        mDialog.show();

        Button okButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Replaces the caller's list contents; the editor and runnable are notified only
                // if the selection changed.
                saved_tags.clear();
                saved_tags.addAll(new_item_tags);
                if (item_updated){
                    if (mEditor != null){
                        mEditor.setDataChanged(true);
                        mEditor.updateHeader();
                    }

                    if (mRunnable != null){
                        mRunnable.run();
                    }
                }
                mDialog.dismiss();
            }
        });

        Button clearButton = mDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        clearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Unchecks every row and empties the selection, then reapplies the current search
                // text.
                new_item_tags.clear();

                for (int i = 0; i < items.size(); i++) {
                    items.get(i).checked = false;
                }
                adapter.setSearch(editText.getText().toString());
                adapter.notifyDataSetChanged();

                item_updated = true;
            }
        });

        Button addButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        addButton.setOnClickListener(new View.OnClickListener() {

            // Prompts for a name in a second dialog and adds it both to the map and to the
            // selection.
            public void onClick(View v) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                View edittext_view = inflater.inflate(R.layout.simple_edittext, null, false);
                final EditText input = (EditText) edittext_view.findViewById(R.id.edittext);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setView(edittext_view);
                builder.setTitle(mActivity.getString(R.string.add_tag));

                builder.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String tag = input.getText().toString();
                        // addTag returns the existing Tag for a known name, so a known name is
                        // also added to the selection, once.
                        if (addTag(tag) != null) {
                            item_updated = true;
                            if (!new_item_tags.contains(tag))
                                new_item_tags.add(tag);
                            // Keeps the selection sorted when the last load sorted, then rebuilds
                            // the rows so the new tag appears, with the search filter reset.
                            if (sort_load) sortTags(new_item_tags);
                            items.clear();
                            getTagArrayList(new_item_tags, items);
                            adapter.setSearch("");
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Hides the keyboard that was opened for the prompt.
                        Tools.toggleSoftKeyboard(input, mActivity, false, false);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.show();
                // Opens the keyboard for the name field after the prompt is shown.
                Tools.toggleSoftKeyboard(input, mActivity, true, true);
            }
        });
    }

    /**
     * Shows mItems, a filtered view of the shared row list; the base adapter holds no data of its
     * own, so getCount and getView read mItems. Check changes write through to the row and to
     * mItemTags, the dialog's working selection.
     */
    private class TagsArrayAdapter<T> extends ArrayAdapter<T> {

        private ArrayList<TagArrayItem> mItems;
        private ArrayList<TagArrayItem> mSavedItems;
        private Activity mActivity;
        public EditText editText;
        private ArrayList<String> mItemTags;

        public TagsArrayAdapter(Context context, Activity activity, ArrayList<String> item_tags, ArrayList<TagArrayItem> items) {
            super(context, android.R.layout.select_dialog_item);

            mActivity = activity;
            mSavedItems = items;
            mItemTags = item_tags;

            mItems = new ArrayList<TagArrayItem>();

            setSearch(null);
        }

        /**
         * null shows every row; otherwise a row stays when its lowercased key contains the
         * lowercased text. Callers must call notifyDataSetChanged afterwards.
         */
        public void setSearch(String constraint) {
            if (constraint != null) {
                constraint = constraint.toLowerCase();
            }
            mItems.clear();
            TagArrayItem item;
            for (int i = 0; i < mSavedItems.size(); i++){
                item = mSavedItems.get(i);
                if (constraint == null || item.tag.key.toLowerCase().contains(constraint)) {
                    mItems.add(item);
                }
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        /**
         * Recycled row views keep one listener each, which reads holder.index set on every bind,
         * so it acts on the row now shown. The setChecked during binding fires the listener, but
         * the equality test inside makes that a no-op.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.item_tags_checkbox, parent, false);

                holder = new Holder();
                holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                holder.color = convertView.findViewById(R.id.color);
                holder.checkbox = ((CheckBox) convertView.findViewById(R.id.check));
                final Holder rowHolder = holder;
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // The index points into the filtered list, so it matches the visible
                            // row. Checking adds the key, re-sorts when sort_load is set and
                            // clears the search text, which refilters through the TextWatcher.
                            TagArrayItem tsi = mItems.get(rowHolder.index);
                            if (tsi.checked != isChecked){
                                tsi.checked = isChecked;
                                if (!tsi.checked){
                                    mItemTags.remove(tsi.tag.key);
                                }
                                else{
                                    mItemTags.add(tsi.tag.key);
                                    if (sort_load) sortTags(mItemTags);
                                    if (editText!=null) editText.setText("");
                                }
                                item_updated = true;
                            }
                        }
                        catch(Exception e){}
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping anywhere on the row toggles the checkbox and so runs the
                        // listener above.
                        rowHolder.checkbox.setChecked(!rowHolder.checkbox.isChecked());
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.index = position;
            TagArrayItem tsi = mItems.get(position);
            holder.text1.setText(tsi.tag.key);
            // Tints the swatch's background drawable with the tag color.
            holder.color.getBackground().setColorFilter(tsi.tag.color, PorterDuff.Mode.SRC_ATOP);
            holder.checkbox.setChecked(tsi.checked);

            return convertView;
        }

        class Holder {
            TextView text1;
            View color;
            CheckBox checkbox;
            int index;
        }
    }

    /**
     * Joins with bare commas, the format setObjectTags reads; no tags give an empty string.
     */
    public static String getObjectTags(ItemObject item){
        String tag = "";
        for (int i = 0; i < item.tags.size(); i++){
            tag += (i==0?"":",") + item.tags.get(i);
        }

        return tag;
    }

    /**
     * Replaces the item's tags from a comma list, stripping CR LF pairs and dropping empty or
     * all-whitespace pieces: "a,,b" gives [a,b]. With a non-null tags, unknown names are also
     * registered, which marks it updated but does not save.
     */
    public static void setObjectTags(ItemObject item, String tag_data, ItemTagsClass tags){
        item.tags.clear();
        if (tag_data.length()>0) {
            String tag[] = tag_data.split(",");
            for (int k = 0; k < tag.length; k++) {
                if (tag[k].length() > 0)
                    try {
                        tag[k] = tag[k].replaceAll("\\r\\n", "");
                        if (tag[k].trim().length() == 0){
                            continue;
                        }
                        item.tags.add(tag[k]);
                        if (tags != null){
                            if (tags.hash.get(tag[k]) == null){
                                tags.addTag(tag[k]);
                            }
                        }
                    }
                    catch (Exception e){}
            }
        }

    }
}
