/*
 * Orders ItemObject entries by a chain of sort keys read from a SortClass. The field index picks
 * the current level, and compare applies that level's mode from mSortMode or, in the task view,
 * from mSortModeTask. When a level ties, compare raises index, recurses for the next level, then
 * lowers it again. Because of this, index is back at its starting value between calls, and one
 * instance should not be shared by concurrent sorts. A negative mode reverses a level's result,
 * except for manual ordering. Items lacking a task, tags or dates are mostly placed after items
 * that have them.
 */
package org.valrimex.inote;

import java.util.Comparator;
import java.util.Date;

class SortComparator implements Comparator<ItemObject> {
	/**
	 * Holds the per-level mode arrays; each entry is a SORT_MODE_* constant whose sign selects
	 * ascending or descending order.
	 */
	SortClass mSort;
	boolean mIsTaskView;
	/**
	 * Current sort level, counted from 0; compare raises it while cascading through ties and
	 * lowers it again before returning.
	 */
	int index;	

	public SortComparator(boolean isTaskView,SortClass sort) {
		mIsTaskView = isTaskView;		
		mSort = sort;
	}

	/**
	 * Compares two possibly missing dates. A present date sorts before a missing one, so the
	 * result is -1 when only b is null, and two missing dates tie at 0. reverse flips only those
	 * outcomes: a null a with b set gives 1, or -1 when reverse is true.
	 */
	public int compareDate(Date a,Date b,boolean reverse) {
		int ret = 0;
		if ((a != null) && (b != null)) {
			// reverse only affects how missing dates are ordered
			return a.compareTo(b);
		} else if ((a==null) && (b != null)) {
			ret = 1;
		} else if ((a != null)  && (b == null)) {
			ret = -1;
		}
		if (reverse) {
			ret = ret * -1;
		}
		return ret;
	}

	/**
	 * Reads the mode for the current level from the task or note array; abs drops the sign, which
	 * otherwise marks a reversed level.
	 */
	public int getSortMode(boolean abs) {
		int ret = 0;
		if (!mIsTaskView) {			
			ret = mSort.mSortMode[index];
		} else {
			ret = mSort.mSortModeTask[index];
		}		
		if (abs) {
			ret = Math.abs(ret);
		}
		return ret;
	}

	@Override
	public int compare(ItemObject obj1, ItemObject obj2) {
		int ret = 0;
		// The signed mode is kept so the direction can be applied after the switch, which itself
		// works on the magnitude.
		int mode = getSortMode(false);
		try {
			switch (Math.abs(mode)) {
				case SortClass.SORT_MODE_TITLE : {
							 ret = 
								 Tools.collatorCompare(obj1.title,obj2.title);

						 } break;
				case SortClass.SORT_MODE_DUE : {
							 if ((obj1.task != null) && (obj2.task != null)) {
								 ret = compareDate(obj1.task.due,obj2.task.due,false);
							 } else if ((obj1.task != null) && (obj2.task == null)) {
								 ret = -1;
							 } else if ((obj1.task == null) && (obj2.task != null)) {
								 ret = 1;
							 }
						 } break;
				case SortClass.SORT_MODE_START : {
							 if ((obj1.task != null) && (obj2.task != null)) {
								 ret = compareDate(obj1.task.start,obj2.task.start,false);
							 } else if ((obj1.task != null) && (obj2.task == null)) {
								 ret = -1;
							 } else if ((obj1.task == null) && (obj2.task != null)) {
								 ret = 1;
							 }
						 } break;
				case SortClass.SORT_MODE_PRIORITY : {
							 if ((obj1.task != null) && (obj2.task != null)) {
								 // Higher importance sorts first, so ascending mode lists items
								 // from the largest importance value down.
								 if (obj1.task.importance > obj2.task.importance) {
									 ret = -1;
								 } else if (obj1.task.importance < obj2.task.importance) {
									 ret = 1;
								 }
							 } else if ((obj1.task != null) && (obj2.task == null)) {

								 ret = -1;
							 } else if ((obj1.task == null) && (obj2.task != null)) {
								 ret = 1;
							 }
						 } break;
				case SortClass.SORT_MODE_CREATED : {
							 if ((obj1.created != null) && (obj2.created != null)) {
								 ret = obj1.created.compareTo(obj2.created);
								 // Negated so newer creation stamps come first before any reversal
								 // by the mode's sign; a missing stamp on either side yields a
								 // tie.
								 ret = ret * -1;
							 }
						 } break;
				case SortClass.SORT_MODE_TIME : {
							 if ((obj1.dtstamp != null) && (obj2.dtstamp != null)) {
								 ret = obj1.dtstamp.compareTo(obj2.dtstamp);
								 ret = ret * -1;
							 }
						 } break;
				case SortClass.SORT_MODE_REMINDER : {
							 if ((obj1.task != null) && (obj2.task != null)) {
								 // Reminders pass reverse as true, so an item without a reminder
								 // sorts ahead of one with a reminder, while two present reminders
								 // still compare chronologically.
								 ret = 
									 compareDate(obj1.task.getReminder(true),obj2.task.getReminder(true),true);
							 } else if ((obj1.task != null) && (obj2.task == null)) {
								 ret = -1;
							 } else if ((obj1.task == null) && (obj2.task != null)) {
								 ret = 1;
							 }
						 } break;
				case SortClass.SORT_MODE_CATEGORY : {
							 if ((obj1.tags != null) && (obj1.tags.size() > 0) &&
								(obj2.tags != null) && (obj2.tags.size() > 0)) {
								 ret = 
									Tools.collatorCompare(obj1.tags.get(0),obj2.tags.get(0));
							 } else if ((obj1.tags != null) && (obj1.tags.size() > 0) &&
								((obj2.tags == null) || (obj2.tags.size() == 0)))
							 {
								 ret = -1;
							 } else if (((obj1.tags == null) || (obj1.tags.size() == 0)) &&
								(obj2.tags != null) && (obj2.tags.size() > 0))
							 {
								 ret = 1;
							 }
						 } break;
				case SortClass.SORT_MODE_COMPLETED : {
							 if ((obj1.task != null) && (obj2.task != null)) {
								 // Open tasks come before completed ones.
								 if ((!obj1.task.completed) && (obj2.task.completed)) {
									 ret = -1;
								 } else if ((obj1.task.completed) && (!obj2.task.completed)) {
									 ret = 1;
								 }
							 } else if ((obj1.task != null) && (obj2.task == null)) {
								 ret = -1;
							 } else if ((obj1.task == null) && (obj2.task != null)) {
								 ret = 1;
							 }
						 } break;
				case SortClass.SORT_MODE_DATE_COMPLETED : {
							  ret = 0;
							  if ((obj1.task != null) && (obj2.task != null)) {
								  if ((!obj1.task.completed) && (obj2.task.completed)) {
									  ret = -1;
								  } else if ((obj1.task.completed) && (!obj2.task.completed)) {
									  ret = 1;
								  } else if ((obj1.task.completed) && (obj2.task.completed)) {
									  // The completion date decides the order only when both tasks
									  // are completed.
									  ret = compareDate(
											  obj1.task.date_completed,obj2.task.date_completed,false);
								  }
							  } else if ((obj1.task != null) && (obj2.task == null)) {
								  ret = -1;
							  } else if ((obj1.task == null) && (obj2.task != null)) {
								  ret = 1;
							  }

						  } break;
				case SortClass.SORT_MODE_RECURRENCE : {
							  ret = 0;
							  if ((obj1.task != null) && (obj2.task != null)) {
								  // Non-recurring tasks sort before recurring ones; two recurring
								  // tasks tie here and go to the next level.
								  if ((obj1.task.recurrence == null) && (obj2.task.recurrence != null)) {
									  ret = -1;
								  } else if ((obj1.task.recurrence != null) && (obj2.task.recurrence == null)) {
									  ret = 1;
								  } 
							  } else if ((obj1.task != null) && (obj2.task == null)) {
								  ret = -1;
							  } else if ((obj1.task == null) && (obj2.task != null)) {
								  ret = 1;
							  }

						  } break;
				// Manual order compares the sort field, then the ids parsed as integers. Unless
				// parsing throws, the result is never 0, and the sign of the mode is not applied
				// to it below.
				case SortClass.SORT_MODE_MANUAL : {
							  if (obj1.sort > obj2.sort) {
								  ret = 1;
							  } else if (obj1.sort < obj2.sort) {
								  ret = -1;
							  } else {
								  if (Integer.valueOf(obj1.id) > Integer.valueOf(obj2.id)) {
									  ret = 1;
								  } else {
									  ret = -1;
								  }
							  }
						  } break;
				case SortClass.SORT_MODE_PRIVACY : {
							  if ((obj1.task != null) && (obj2.task != null)) {
								  if (obj1.task.sensitivity > obj2.task.sensitivity) {
									  ret = -1;
								  } else if (obj1.task.sensitivity < obj2.task.sensitivity) {
									  ret = 1;								  
								  }
							  } else if ((obj1.task != null) && (obj2.task == null)) {
								  ret = -1;
							  } else if ((obj1.task == null) && (obj2.task != null)) {
								  ret = 1;
							  }
						  } break;
			}
		} catch (Exception e) {
			// Any failure here is treated as a tie, so the next level decides.
			ret = 0;
		}
		if (ret == 0) {
			// tie: fall through to the next sort level
			if (index + 1 < SortClass.SORT_COUNT) {
				// The level is raised only for the recursive call and restored right after it; at
				// the last level (SORT_COUNT - 1) a tie stays 0.
				index++;
				ret = compare(obj1,obj2);
				index--;
			}
		} else if ((mode < 0) && (Math.abs(mode) != SortClass.SORT_MODE_MANUAL)) {
			// Reversal applies only to this level's own result; a result from deeper levels is
			// returned as those levels computed it, with their own signs already applied.
			ret = ret * -1;
		}
		return ret;
	}
	
}
