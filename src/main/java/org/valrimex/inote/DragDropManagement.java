/*
 * Lets the user drag a note or task in the grouped expandable list to change the field its groups
 * are built on and, under manual sorting, its position. startDrag records the dragged item and the
 * current group mode, then starts a platform drag. The listener installed by initDragDrop scrolls
 * near the list edges. On drop it reads the target group header and moves, retags, reschedules,
 * completes or reprioritises the item, saving through the activity. Under manual sorting it then
 * gives the item a sort value between the drop target and the row after it. initDragDrop must run
 * before startDrag, because startDrag uses the list and activity stored there.
 */
package org.valrimex.inote;

import android.content.ClipData;
import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.valrimex.library.LogClass;

public class DragDropManagement {
    /**
     * True from a successful startDrag until the platform reports ACTION_DRAG_ENDED; read only
     * through isDragMode.
     */
    private boolean mDragMode;
    /**
     * The item being dragged, set by startDrag; the drop handler changes and saves this object
     * directly, not anything carried in the drag data.
     */
    private ItemObject mItem;
    /**
     * Group mode captured at drag start; the drop handler uses it to decide which field of the
     * item the target group changes.
     */
    private int mGroupMode;
    private NoteList.NoteAdapter mAdapter;
    private CustomListView mListView;
    private NoteList mActivity;

    public DragDropManagement() {
        mDragMode = false;
    }

    /**
     * Stores the activity, list and adapter used by every later drag, then installs the drag
     * listener on the list; call this again if any of the three is replaced.
     */
    public void initDragDrop(NoteList activity, CustomListView listview, NoteList.NoteAdapter adapter) {
        mDragMode = false;
        mActivity = activity;
        mListView = listview;
        mAdapter = adapter;
        class MyDragListener implements android.view.View.OnDragListener {

            @Override
            public boolean onDrag(View view, DragEvent event) {
                switch (event.getAction()) {
                // Scrolls the list when the pointer is within two rows of either visible edge. For
                // example, with rows 10 to 20 visible, a pointer over row 19 exceeds 18, so the
                // list scrolls toward row 21.
                case DragEvent.ACTION_DRAG_LOCATION:
                    {
                    int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                    if (position > mListView.getLastVisiblePosition() - 2)
                        mListView.smoothScrollToPosition(position+2);
                    else if (position < mListView.getFirstVisiblePosition() + 2)
                        mListView.smoothScrollToPosition(position-2);
                    }
                    break;

                // Ending the drag in any way, dropped or not, clears drag mode and reloads the
                // notes through the activity.
                case DragEvent.ACTION_DRAG_ENDED:
                    mDragMode = false;
                    mActivity.loadNotes();
                    break;

                case DragEvent.ACTION_DROP:
                    try {
                        // Converts the pointer to a flat list position and then to a packed group
                        // and child position, so the drop target is known both as a group header
                        // and as a child index.
                        int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                        long pos = mListView.getExpandableListPosition(position);
                        // sort mode 13 is the manual sort order
                        boolean flag_adjust_pos = (Math.abs(!mActivity.isTaskView ? mActivity.sortClass.mSortMode[0] : mActivity.sortClass.mSortModeTask[0]) == SortClass.SORT_MODE_MANUAL);
                        int group = ExpandableListView.getPackedPositionGroup(pos);
                        ItemObject groupHeader = mAdapter.getGroup(group);
                        // A drop with no group header behind it changes nothing.
                        if (groupHeader == null)
                            return true;
                        switch (mGroupMode) {
                        case SortClass.GROUP_MODE_FOLDER: // grouped by folder
                            {
                                // In folder grouping, the header value is a folder id. The item
                                // moves only when that id differs from its current one and the id
                                // is found in the activity's folder map.
                                String calendar_id = (String) groupHeader._group_mode_value;
                                if (!mItem.calendar_id.equals(calendar_id))
                                {
                                    AccountObject folder = mActivity.calhash.get(calendar_id);
                                    if (folder != null)
                                        mActivity.moveItemToFolder(mItem, folder);
                                }
                                break;
                            }

                        case SortClass.GROUP_MODE_CATEGORY: // grouped by tag
                            {
                                String tag = (String) groupHeader._group_mode_value;
                                // If the item lacks the target tag, all its tags are replaced by
                                // that single tag. A header with a null value leaves the item with
                                // no tags at all.
                                if (mItem.tags.indexOf(tag) == -1)
                                {
                                    Tools.processTruncatedItem(mActivity, mActivity.settings, mItem);
                                    mItem.tags.clear();
                                    if (tag != null)
                                        mItem.tags.add(tag);
                                    mActivity.updateDBItem(mItem);
                                }
                                break;
                            }

                        case SortClass.GROUP_MODE_START: // grouped by start date
                        case SortClass.GROUP_MODE_DUE: // grouped by due date
                            {
                            // Notes without task data keep their dates when dropped into a date
                            // group.
                            if (mItem.task != null)
                            {
                                Date init_date;
                                // Compares against the due date in due grouping and against the
                                // start date in start grouping.
                                if (mGroupMode == SortClass.GROUP_MODE_DUE)
                                    init_date = mItem.task.due;
                                else
                                    init_date = mItem.task.start;

                                Calendar date = Calendar.getInstance();
                                Tools.clearTime(date);
                                boolean completed = false;
                                // An Integer group value is a relative bucket counted from today
                                // at midnight, the first day of that due group. 0 is yesterday, 1
                                // today, 2 tomorrow, 3 today+2, 4 today+7, 5 today+14, 6 the first
                                // of next month or today+14 if later, 7 the first of the month
                                // after next, 8 no date, 9 completed.
                                if (groupHeader._group_mode_value instanceof Integer)
                                {
                                    switch ((Integer) groupHeader._group_mode_value) {
                                    case SortClass.DUE_TYPE_OVERDUE:
                                        date.add(Calendar.DAY_OF_MONTH, -1);
                                        break;
                                    case SortClass.DUE_TYPE_TODAY:
                                        date.add(Calendar.DAY_OF_MONTH, 0);
                                        break;
                                    case SortClass.DUE_TYPE_TOMORROW:
                                        date.add(Calendar.DAY_OF_MONTH, 1);
                                        break;
                                    case SortClass.DUE_TYPE_THIS_WEEK:
                                        date.add(Calendar.DAY_OF_MONTH, 2);
                                        break;
                                    case SortClass.DUE_TYPE_NEXT_WEEK:
                                        date.add(Calendar.DAY_OF_MONTH, 7);
                                        break;
                                    case SortClass.DUE_TYPE_THIS_MONTH:
                                        date.add(Calendar.DAY_OF_MONTH, 14);
                                        break;
                                    case SortClass.DUE_TYPE_NEXT_MONTH:
                                        date.add(Calendar.DAY_OF_MONTH, 14);
                                        // Example: on the 10th, adding 14 days gives the 24th,
                                        // which is past the 14th, so the date moves to the 1st of
                                        // next month. On the 25th of a 30-day month, it gives the
                                        // 9th of next month and stays there.
                                        if (date.get(Calendar.DAY_OF_MONTH) > 14) {
                                            date.add(Calendar.MONTH, 1);
                                            date.set(Calendar.DAY_OF_MONTH, 1);
                                        }
                                        break;
                                    case SortClass.DUE_TYPE_LATER:
                                        date.add(Calendar.MONTH, 2);
                                        date.set(Calendar.DAY_OF_MONTH, 1);
                                        break;
                                    case SortClass.DUE_TYPE_NODATE:
                                        // A null date makes newdate null, so the drop removes the
                                        // date.
                                        date = null;
                                        break;
                                    case SortClass.DUE_TYPE_COMPLETED:
                                        // The completed group keeps today's date but sets the
                                        // completion flag, which takes precedence over any date
                                        // change below.
                                        completed = true;
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                else
                                {
                                    // A non-Integer header value is taken as an explicit Date for
                                    // that group and is cut to the start of its day.
                                    date.setTime((Date)groupHeader._group_mode_value);
                                    Tools.clearTime(date);
                                }
                                boolean ok = false;
                                Date newdate = null;
                                if (date != null)
                                {
                                    newdate = date.getTime();
                                }

                                // The date counts as changed when exactly one of the two dates is
                                // null, or when both are set and differ. For example, an undated
                                // task dropped on the today group gives null versus today, so ok
                                // becomes true.
                                if (((init_date != null) != (newdate != null)) ||
                                        (init_date != null && !init_date.equals(newdate)))
                                    ok = true;
                                if (completed != mItem.task.completed)
                                    ok = true;
                                if (ok)
                                {
                                    Tools.processTruncatedItem(mActivity, mActivity.settings, mItem);
                                    // When the completion state differs, only completion changes
                                    // and no date shift is applied. Dropping a completed task onto
                                    // a date group therefore just reopens it.
                                    if (completed != mItem.task.completed)
                                    {
                                        mItem.task.setCompleted(mActivity, completed, mItem);
                                    }
                                    else
                                    mItem.task.setDateShift(mActivity, newdate, (mGroupMode != SortClass.GROUP_MODE_DUE) ? TaskProperties.DATE_SHIFT_START : TaskProperties.DATE_SHIFT_DUE, mActivity.shift_due_recurrence); 
                                    mActivity.updateDBItem(mItem);
                                }
                            }
                            }
                            break;

                        case SortClass.GROUP_MODE_PRIORITY: // grouped by importance
                            {
                                if (mItem.task != null)
                                {
                                    // In importance grouping, the header value must be an Integer;
                                    // any other type throws and is logged by the outer catch.
                                    int val = (Integer) groupHeader._group_mode_value;
                                    if (val != mItem.task.importance)
                                    {
                                        Tools.processTruncatedItem(mActivity, mActivity.settings, mItem);
                                        mItem.task.importance = val;
                                        mActivity.updateDBItem(mItem);
                                    }
                                }
                                break;
                            }

                        default:
                            break;
                        }
                        // Without manual sorting, the group change above is the whole effect of
                        // the drop.
                        if (!flag_adjust_pos)
                            return true;
                        // A failure while computing or saving the sort value is swallowed here, so
                        // a group change already saved above is kept.
                        try {
                            mItem.sort = getNewSortPosition(group, ExpandableListView.getPackedPositionChild(pos));
                            mActivity.updateDBItem(mItem);
                        } catch (Exception e) {
                        }
                    } catch (Exception e) 
                    {
                        LogClass.d(getClass(), null, e);
                    }
                    break;
                
                }
                // Returns true for every event, including those with no case above.
                return true;
            }
        
        }

        mListView.setOnDragListener(new MyDragListener());
    }

    /**
     * Returns a sort value that places the item after the child at index child in the group and
     * before the next child. The first candidate tried is next minus 1, then next minus 0.1, 0.01
     * and so on, until one is greater than prev. Example: prev 2 and next 3 gives 3-1=2, which is
     * not above 2, so 3-0.1=2.9 is returned. If factor reaches zero first, the last candidate is
     * returned unchecked.
     */
    private float getNewSortPosition(int group, int child) {
        ArrayList<ItemObject> children = mAdapter.children.get(group);
        float prev = 0f, next;
        // A child index of -1, as for a drop on the header itself, leaves prev at 0. Example: a
        // first child with sort 4 then gives next 4, and 4-1=3 is returned.
        if (child >= 0 & child < children.size()) {
            prev = children.get(child).sort;
        }
        if (child + 1 >= 0 & child + 1 < children.size()) {
            next = children.get(child + 1).sort;
        } else {
            // Dropping after the last child leaves no next row, so next is prev+1. For a last sort
            // of 5 this returns 5.9.
            next = prev + 1f;
        }
        // Neighbours out of ascending order are handled by moving prev to one below next, which
        // keeps a gap for the candidate search.
        if (next < prev)
            prev = next - 1f;
        // Equal neighbours would leave no room between them, so prev is lowered by 0.1 to open a
        // gap.
        if (next == prev)
            prev -= 0.1f;
        float factor = 1f;
        float candidate;
        do {
            candidate = next - factor;
            if (candidate > prev) return candidate;
            factor /= 10;
        } while (factor != 0);
        return candidate;
    }

    /**
     * Refuses with false in list, week and assignee grouping, because the drop handler has no case
     * for them. Otherwise it stores the item and mode and starts the drag. The clip data is empty
     * because the drop reads mItem instead.
     */
    public boolean startDrag(View view, ItemObject mItem, int groupMode, Point point) {
        mGroupMode = groupMode;
        switch (groupMode) {
        case SortClass.GROUP_MODE_LIST:
        case SortClass.GROUP_MODE_WEEK:
        case SortClass.GROUP_MODE_ASSIGNEE:
            return false;
        default:
            break;
        }
        this.mItem = mItem;
        ClipData data = ClipData.newPlainText("", "");
        // A shadow the size of the dragged row, anchored at the given touch offset so the row
        // stays under the finger rather than centred on it.
        class CustomDragShadowBuilder extends View.DragShadowBuilder {
            private Point mOffset;

            public CustomDragShadowBuilder(View view, Point point) {
                super(view);
                mOffset = point;
            }

            @Override
            public void onProvideShadowMetrics(Point screentsize, Point touchpoint) {
                screentsize.set(this.getView().getWidth(), this.getView().getHeight());
                touchpoint.set(mOffset.x, mOffset.y);
            }

        }
        // Sets the dragged row's background from the theme's back_color attribute before the
        // shadow is created from it.
        view.setBackgroundResource(Tools.getResIdFromAttribute(mActivity, R.attr.back_color));
        mListView.startDrag(data, new CustomDragShadowBuilder(view, point), null, View.DRAG_FLAG_OPAQUE);
        mDragMode = true;
        // Drag mode is set before the reload, so the reload sees the list as being dragged.
        mActivity.loadNotes();
        return true;
    }
    
    public boolean isDragMode() {
        return mDragMode;
    }
}
