/*
 * Feeds an expandable drawer list from a DrawerList, whose groups and children lists give the
 * rows, and from DrawerCount, which gives per-child counts. Collapsed groups are remembered by
 * title in groupState: setDrawerList reapplies expand and collapse from it, and onGroupCollapsed
 * and onGroupExpanded keep it current. Two methods convert between an index in the flat list.list
 * and a visible row, skipping children of collapsed groups. Group rows carry add and settings
 * buttons that record their group in clickedItem before calling the registered listeners.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class FolderListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Values of DrawerItem.type. Accounts and tag sets are group headers; folders and tags are
	 * children with their own icons.
	 */
	public final static int TYPE_FOLDER			= 0;
	public final static int TYPE_ACCOUNT 		= 1;
	public final static int TYPE_TAG			= 2;
	public final static int TYPE_TAGS			= 3;
	
	//titles of the collapsed groups
	private HashMap<String,String> groupState 	= null;
	
	private View.OnClickListener onSettings;
	private View.OnClickListener onAdd;
	/**
	 * Set just before onAdd or onSettings runs, so those listeners can ask which group's button
	 * was pressed.
	 */
	private DrawerItem clickedItem;
		
	private Activity mActivity;
    private ExpandableListView mListView;
    
    public  DrawerList list = new DrawerList();
	private DrawerCount drawerCount;
	
	/**
	 * Pixels of icon indent per nesting level. For example, density 2 gives 20, so a level-2 child
	 * is indented 40 pixels.
	 */
	float scale;
	
	public FolderListAdapter(Activity context,ExpandableListView listView){
		mActivity = context;
		mListView = listView;
		scale = context.getResources().getDisplayMetrics().density*10;	
	}
	
	/**
	 * A group whose title is recorded in groupState is collapsed and all others are expanded; with
	 * no groupState every group is expanded.
	 */
	public void setDrawerList(DrawerList l){
		list = l;
		for (int i=0;i<list.groups.size();i++) {
			DrawerItem drawerParent = (DrawerItem)getGroup(i);
			if (groupState!=null && drawerParent!=null && groupState.get(drawerParent.title)!=null) mListView.collapseGroup(i);
			else mListView.expandGroup(i);
		}
		notifyDataSetChanged();
	}
	
	public void setDrawerCount(DrawerCount count){
		drawerCount = count;
	}

	/**
	 * Turns a visible row into a list.list index, jumping over the children of collapsed groups.
	 * With [G0,c,c,G1,c] and G0 collapsed, row 1 gives index 3. A row beyond the end is returned
	 * unchanged. The walk relies on each group entry being followed by its children in groups
	 * order.
	 */
	public int getListPositionFromPosition(int rowNum) {
		//get the list position from the position in the normalized list
		int count = list.list.size();
		int pos;
		int row;
		int group;
		for (pos=row=group=-1;;) {
			pos++;
			row++;
			if (pos>=count) return rowNum;
			if (row>=rowNum) return pos;
			if (isGroupDrawer(list.list.get(pos))) {
				group++;
				if (!mListView.isGroupExpanded(group)) pos += getChildrenCount(group);								
			}		
		}
	}
	
	/**
	 * The reverse mapping. On the same list, index 3 gives row 1, while index 1 is hidden in
	 * collapsed G0 and gives -1, as does an index past the end.
	 */
	public int getPositionFromListPosition(int position) {
		//get the position in the normalized list from the list position
		int count = list.list.size();
		int row;
		int pos;
		int group;
		for (pos=row=group=0;pos<count;pos++) {
			if (position==pos) return row;
			if (isGroupDrawer(list.list.get(pos))) {
				if (!mListView.isGroupExpanded(group++)) pos += getChildrenCount(group-1);				
			}
			row++;			
		}
		return -1;
	}
	
	public boolean isGroupDrawer(DrawerItem item) {		
		return item.type==TYPE_TAGS || item.type==TYPE_ACCOUNT;
	}
	
	public DrawerItem getListItem(int position) {
		return list.getItem(position);
	}

	/**
	 * Children are indexed by group position, so children must hold one list per entry in groups.
	 */
	public DrawerItem getChildItem(int groupPosition, int childPosition) {
		//the real native access to the children adapter
		return list.children.get(groupPosition).get(childPosition);
	}
	
	public void setGroupState(HashMap<String,String> state) {
		groupState = state;
	}

	public HashMap<String,String> getGroupState() {
		return groupState;
	}
	
	public void updateState() {
	}
	
	public void setOnSettingsClickListener(View.OnClickListener onSettings) {
		this.onSettings = onSettings;
	}
	
	public void setOnAddClickListener(View.OnClickListener onAdd) {
		this.onAdd = onAdd;
	}	
	
	public DrawerItem getClickedItem(){
		return clickedItem;
	}
	
	/**
	 * Keyed by title, so groups sharing a title share one collapsed state.
	 */
	public void onGroupCollapsed(int groupPosition) {
		if (groupState!=null) {
			DrawerItem item = (DrawerItem)getGroup(groupPosition);
			groupState.put(item.title,item.title);
		}
	}
	
	public void onGroupExpanded(int groupPosition) {
		if (groupState!=null) {
			DrawerItem item = (DrawerItem)getGroup(groupPosition);
			groupState.remove(item.title);
		}
	}	
	
	///////////////////// data accessors
	
	@Override
	public Object getGroup(int groupPosition)
	{
		return list.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return list.groups.size();
	}	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildItem(groupPosition,childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.children.get(groupPosition).size();
	}

	/**
	 * Ids are plain positions and hasStableIds is false, so rows are not tracked across data
	 * changes.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildTypeCount() {
		return 1;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return 0;
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds(){return false;}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
	///////////////////// display controller
	
	class Holder {
		TextView text1;
		TextView text2;
		View color;
		View button_view;
		ImageView image;
		ImageView arrow;
		ImageView add;
		ImageView settings;
	};
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{
		// Any exception while binding returns the recycled view as it was.
		try {
			final DrawerItem drawerParent = (DrawerItem)getGroup(groupPosition);
			if (drawerParent==null) return null;
			
			Holder holder;
			if (convertView==null){
				convertView = mActivity.getLayoutInflater().inflate(R.layout.left_drawer_label, null, true);
				holder = new Holder();
				holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);			
				holder.button_view = convertView.findViewById(R.id.button_view);
				holder.arrow = (ImageView) convertView.findViewById(R.id.expanded);
				holder.add = (ImageView) convertView.findViewById(R.id.folder_add);
				// Button visibility is decided only when a row is first inflated, so listeners
				// must be set before rows are created in order to show their buttons.
				if (onAdd==null) holder.add.setVisibility(View.GONE);
				holder.settings = (ImageView) convertView.findViewById(R.id.folder_settings);
				if (onSettings==null) holder.settings.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else holder = (Holder) convertView.getTag();

			// An expanded group shows the close drawable and a collapsed one shows the open
			// drawable, both taken from theme attributes.
			holder.arrow.setImageResource(isExpanded ? Tools.getResIdFromAttribute(mActivity, R.attr.expander_close_drawable):Tools.getResIdFromAttribute(mActivity, R.attr.expander_open_drawable));
			holder.text1.setText(drawerParent.title);
			
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickedItem = drawerParent;
					if (onAdd!=null) onAdd.onClick(v);
				}
			});
			holder.settings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickedItem = drawerParent;
					if (onSettings!=null) onSettings.onClick(v);
				}
			});
			return convertView;
		} catch (Exception ex) { } 
		return convertView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final DrawerItem drawerChild = getChildItem(groupPosition,childPosition);
		if (drawerChild == null)
			return null;
		
		Holder holder;
		if (convertView==null){
			convertView = mActivity.getLayoutInflater().inflate(R.layout.left_drawer_item, parent, false);
			holder = new Holder();
			holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
			holder.color = convertView.findViewById(R.id.color);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else holder = (Holder) convertView.getTag();
		holder.text1.setText(drawerChild.title);
		// -1 hides the counter. A missing DrawerCount or a negative count leaves the text hidden.
		int count = -1;
		if(drawerCount!=null){
			count = drawerCount.get(drawerChild);
		}
		holder.text2.setVisibility(count>=0 ? View.VISIBLE : View.GONE);
		holder.text2.setText(count>=0 ? String.valueOf(count) : null);
		// Folders get a mail, task or default icon by folder kind; tags get a label icon; other
		// types set no icon here.
		switch(drawerChild.type){
			case TYPE_FOLDER:
				holder.image.setImageResource(ActiveSyncClient.isMailFolder(drawerChild.folder_type) ? R.drawable.ic_content_email : (ActiveSyncClient.isTaskFolder(drawerChild.folder_type) ? R.drawable.ic_content_event : R.drawable.ic_content_copy));
				break;
			case TYPE_TAG:
				holder.image.setImageResource(R.drawable.ic_collections_labels);
				break;	
		}
		// Indent is level times scale, rounded to the nearest pixel.
		holder.image.setPadding((int) (drawerChild.level*scale+0.5f), 0, 0, 0);
		// Tints the color swatch's background with the item's color using SRC_ATOP.
		holder.color.getBackground().setColorFilter(drawerChild.color,PorterDuff.Mode.SRC_ATOP);
		return convertView;
	}
}
