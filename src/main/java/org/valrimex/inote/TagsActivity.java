/*
 * Screen listing the stored tags or custom views. The user can filter by search text, tick which
 * tags are displayed, delete by context menu, reorder by dragging, sort by name, and open
 * `EditTagActivity` to add or edit one. Intent extras pick the mode (views, categories only, or
 * favorites), which sets the title, the store name and which rows are shown. Each change goes
 * through `tags.save()`, then the list is reloaded or refreshed. The `_tags_sort` preference is
 * read at creation and switched off by a manual drag.
 */
package org.valrimex.inote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.valrimex.library.LocaleHelper;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.TouchListView;

public class TagsActivity extends AppCompatActivity {
	public static final int CONTEXTMENU_DELETE_ITEM = 0;
	
	public static final String INTENT_VIEWS = "tag_views";
	public static final String INTENT_CATEGORIES_ONLY = "categories_only";
	public static final String INTENT_FAVORITES = "tag_favorites";

	SharedPreferences settings;

	private ItemTagsClass tags;
	private ListViewAdapter adapter;
	/**
	 * In this mode only tags, not views, get visible rows.
	 */
	private Boolean is_categories_only = false;

	private Boolean is_views = false;
	private TouchListView listView;
	
	private boolean tags_sort = false;

	/**
	 * Current search text, null for none; reused when the list reloads after a delete or on
	 * resume.
	 */
	private String filter = null;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Returning false leaves the item to other handlers when there is no adapter position.
        if (menuInfo == null)
            return false;
    	switch (item.getItemId()) {
    	case CONTEXTMENU_DELETE_ITEM:
    		Tag tag = adapter.getItem(menuInfo.position);
    		if (tag != null)
    		{
    			// Deletes by key, saves, then reloads with the current search so positions match
    			// again.
    			tags.deleteTag(this, tag.key);
    			tags.save();
    			loadItems(filter);
    		}
    		break;
    	}
        return true;
	}
	

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {    	
        // Skin and language are applied before `super.onCreate` and `setContentView`, so the
        // layout inflates with them.
        settings = PreferenceWrapper.getDefaultSharedPreferences(this);
    	ThemeClass.processSkin (this, null, settings);
    	LocaleHelper.processLanguage(this, null, settings);

        tags_sort = settings.getBoolean("_tags_sort", tags_sort);
        
        Intent intent = getIntent();
        is_views = intent.getBooleanExtra(INTENT_VIEWS, false);
        is_categories_only = intent.getBooleanExtra(INTENT_CATEGORIES_ONLY, false);

        super.onCreate(savedInstanceState);
    	setContentView(R.layout.simple_listview);
		
		listView = (TouchListView) findViewById(R.id.listview);

		listView.setOnCreateContextMenuListener( onCreateMenu);
		
		listView.setDropListener(onDrop);
		
		int itemHeight = (int)getResources().getDimension(R.dimen.list_row_height);
		listView.setItemHeightNormal(itemHeight);
		// The expanded row is twice the normal height, e.g. a 48 px row expands to 96 px.
		listView.setItemHeightExpanded(Math.round(itemHeight * 2));
		
		// Categories-only mode keeps the default title.
		if (is_views)
			setTitle(R.string.custom_views);
		else
			if (!is_categories_only)
				setTitle(R.string.favorites);
        
        // Views and tags live in separate stores, named "views" and "tags".
        tags = new ItemTagsClass(this, is_views ? "views" : "tags", false);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
	
	@Override
	protected void onResume() {
		// Reloading on each resume shows changes made in `EditTagActivity`.
		loadItems(filter);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
        ThemeClass.skinOnDestroy(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_tags, menu);
		
		MenuItem item = menu.findItem(R.id.menu_search);
		if (item != null) {
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
	        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        	
	        	public boolean onQueryTextChange(String query) {
	        		// Every keystroke stores the text and reloads the list; submit adds nothing.
	        		filter = query;
	        		loadItems(query);
					return true;
	        	}

				public boolean onQueryTextSubmit(String query) {
					return true;
				}
			});

		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_main_add) {
			showAddTagActivity();
			return true;
		} else if (itemId == R.id.menu_sort_tags) {
			sortTags();
			return true;
		} else if (itemId == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	private View.OnCreateContextMenuListener onCreateMenu = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info == null || menu == null)
            	return;

            menu.add(Menu.NONE, CONTEXTMENU_DELETE_ITEM, Menu.NONE, getResources().getString(R.string.delete));
		}
	};

	private void showEditTag(int position) {
		Tag tag = adapter.getItem(position);
		Intent intent = new Intent(this, EditTagActivity.class);
		// The tag travels as a serialized extra; `INTENT_FAVORITES` is true when the tag is a
		// view.
		intent.putExtra("tag_data", tag);
		intent.putExtra(INTENT_VIEWS, is_views);
		intent.putExtra(INTENT_FAVORITES, tag.isView());
        if (!is_views)
        	intent.putExtra("is_add_filter", true);
		startActivity(intent);
	}
	
    /**
     * Builds a fresh adapter on each call from the store, sorted when `tags_sort` is set. Its list
     * holds only the matching tags, which is the list that drop and sort later rearrange.
     */
    private void loadItems(String filter) {
    	ArrayList<Tag> tag_list = new ArrayList<Tag>();
    	
    	tags.load(tags_sort);
   	   	
   		for (Tag tag : tags.hash.values()){
			// An empty filter matches every key; with a filter set, a null key never matches.
			if (filter != null && !StringUtils.containsIgnoreCase(tag.key, filter))
				continue;
			
    		tag_list.add(tag);
    	}

		adapter = new ListViewAdapter(this, R.layout.list_account_item, tag_list);

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showEditTag(position);
			}
		});
	}
	
	/**
	 * `list` is the same list the `ArrayAdapter` shows, so reordering it and calling
	 * `notifyDataSetChanged` changes the rows on screen.
	 */
	private class ListViewAdapter extends ArrayAdapter<Tag> {
		public List<Tag> list;

		public ListViewAdapter(Context context, int textViewResourceId, List<Tag> list) {
			super(context, textViewResourceId, list);
			this.list = list;
		}

		/**
		 * Categories-only shows tags only; views mode shows every row; favorites mode shows views
		 * and tags whose `display` is set. For example, in favorites mode a tag with empty filter
		 * and `display` false gets `row_null`.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final Tag tag = this.getItem(position);

    		LayoutInflater inflater = (LayoutInflater) getSystemService(
    			      Context.LAYOUT_INFLATER_SERVICE);

			// Rows that are not shown in this mode get an empty placeholder view
			if (!(is_categories_only ? tag.isTag() : (is_views || tag.isView() || tag.display)))
				return inflater.inflate(R.layout.row_null, null);

		    View row = inflater.inflate(R.layout.list_account_item, null);

		    if (tag != null) {
				final View colorView = row.findViewById(R.id.list_item_view_color);
				// In views mode the color swatch and the checkbox are hidden.
				colorView.setVisibility(is_views ? View.GONE : View.VISIBLE);

				final TextView textView = (TextView) row.findViewById(R.id.list_item_text_cal_name);

				ImageView grab = (ImageView) row.findViewById(R.id.grab);
				grab.setVisibility(View.VISIBLE);
				
				final CheckBox enabled = (CheckBox) row.findViewById(R.id.enabled);
				
				enabled.setVisibility(is_views ? View.GONE : View.VISIBLE);
				enabled.setChecked(tag.display);
				enabled.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Flipping `display` saves the whole store at once.
						tag.display = !tag.display;
						enabled.setChecked(tag.display);
						tags.save();
					}
				});

				// `SRC_ATOP` tints the row's background drawable with the tag color.
				colorView.getBackground().setColorFilter(tag.color, PorterDuff.Mode.SRC_ATOP);
				textView.setText(tag.key);
		    }
			return row;
		}
	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		public void drop(int from, int to) {
			
			Tag item = adapter.list.get(from);
			
			// Moves the row, e.g. from=0 to=2 turns [A,B,C] into [B,C,A].
			adapter.list.remove(item);
			adapter.list.add(to, item);
			
			SortClass sort = new SortClass();
			sort.swapFilter(settings, from, to);

			// The map is rebuilt in list order and saved, so the stored order follows the new row
			// order. Under a search the listed tags take the places the listed ones held, and the
			// others stay where they were.
			IndexedHashMap<String, Tag> hash_tags = new IndexedHashMap<String, Tag>();
			// `i` walks the reordered list: with store [A,X,B] and listed [B,A], the new map is
			// [B,X,A].
			int i = 0;
			for (Tag tag : tags.hash.values()) {
				if (adapter.list.contains(tag))
					tag = adapter.list.get(i++);

				hash_tags.put(tag.key, tag);
			}
			tags.hash = hash_tags;
			tags.save();
        	adapter.notifyDataSetChanged();
			
			// A manual reorder turns off automatic sorting
			if (tags_sort) {
				tags_sort = false;
				SharedPreferences.Editor prefsPrivateEditor = settings.edit();
				prefsPrivateEditor.putBoolean("_tags_sort", tags_sort);
				PreferenceWrapper.apply(prefsPrivateEditor);
			}
		}
	};

	/**
	 * Compares keys with the collator; any exception from sorting is ignored.
	 */
	private void sortTags() {
		try
		{
			Comparator<Tag> comparator = new Comparator<Tag>() {
				public int compare(Tag tag1, Tag tag2) {
					return Tools.collatorCompare(tag1.key, tag2.key);
				}
			};
			Collections.sort(adapter.list, comparator);
		}
		catch (Exception e){}
		// If sorting throws, the list is still saved in its current order. Under a search only the
		// listed tags are sorted, in the places they held.
		IndexedHashMap<String, Tag> hash_tags = new IndexedHashMap<String, Tag>();
			
		// Same merge as in drop: listed tags take the listed slots in their new order, and
		// unlisted tags keep their places.
		int i = 0;
		for (Tag tag : tags.hash.values()) {
			if (adapter.list.contains(tag))
				tag = adapter.list.get(i++);

			hash_tags.put(tag.key, tag);
		}
		tags.hash = hash_tags;
		tags.save();
    	adapter.notifyDataSetChanged();
	}

	private void showAddTagActivity() {
		{
			// Sends no `tag_data`, so the editor gets no existing tag; favorites is flagged unless
			// in categories-only mode.
			Intent intent = new Intent(this,EditTagActivity.class); 
			intent.putExtra(INTENT_VIEWS, is_views);
	        if (!is_views)
	        	intent.putExtra("is_add_filter", true);
	        intent.putExtra(INTENT_FAVORITES, !is_categories_only);
			
			startActivity(intent);
		}
	}
}
