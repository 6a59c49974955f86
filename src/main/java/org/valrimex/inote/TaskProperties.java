/*
 * Holds a task's dates, importance, sensitivity, reminder and recurrence, and works out where
 * those dates move when a task is created, rescheduled or completed. instance builds defaults from
 * settings values, and setDateShift moves due, start and reminder together when one date is
 * edited. When a recurring task is completed, setCompleted saves the finished occurrence and asks
 * getCalcNextOccurrence for the next anchor date. calcNextOccurrence then shifts due, start and
 * reminder by the same offset, and the reminder alarm and calendar entry are updated. The anchor
 * is start when set, otherwise due, and most recurrence paths need a non-null anchor and
 * recurrence.
 */
package org.valrimex.inote;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.valrimex.library.PreferenceWrapper;

class TaskProperties implements Serializable {
	static final long serialVersionUID = -2436723918266228320L;

	public static final int IMPORTANCE_HIGH = 2;
	public static final int IMPORTANCE_NORMAL = 1;
	public static final int IMPORTANCE_LOW = 0;

	/**
	 * Holds one of the IMPORTANCE_ values; new tasks get normal.
	 */
	int importance = IMPORTANCE_NORMAL;

	public static final int SENSITIVITY_NORMAL = 0;
	public static final int SENSITIVITY_PRIVATE = 2;
	public static final int SENSITIVITY_PERSONAL = 1;
	public static final int SENSITIVITY_CONFIDENTIAL = 3;

	public static final int DATE_SHIFT_DUE = 0;
	public static final int DATE_SHIFT_START = 1;
	public static final int DATE_SHIFT_START_NO_CHANGE = 2;

	int sensitivity = SENSITIVITY_NORMAL;
	boolean completed;
	/**
	 * Used as the base date when a recurrence regenerates from completion, and reset to null when
	 * a recurring task moves on to its next occurrence.
	 */
	Date date_completed;
	Date due;
	Date start;
	Date reminder;
	/**
	 * Only set through setReminder/setSnoozedReminder, and every plain setReminder call clears it.
	 */
	private Date reminder_snoozed;
	Recurrence recurrence;

	/**
	 * dueType and startType "1" mean today at midnight, "2" tomorrow at midnight, and any other
	 * value leaves the date null. The reminder is set only when a due date exists and
	 * dueTimeEnable is true. It is placed dueTime minutes after midnight of the due day, so
	 * dueTime 540 gives 09:00 on that day.
	 */
	public static TaskProperties instance(String dueType, String startType, boolean dueTimeEnable, int dueTime, int sensitivity) {
		TaskProperties tp = new TaskProperties();

		if ("1".equals(dueType)) {
			Calendar dd = Calendar.getInstance();
			Tools.clearTime(dd);
			tp.due = dd.getTime();
		}

		if ("2".equals(dueType)) {
			Calendar dd = Calendar.getInstance();
			Tools.clearTime(dd);
			dd.add(Calendar.DAY_OF_YEAR, 1);
			tp.due = dd.getTime();
		}

		if ("1".equals(startType)) {
			Calendar dd = Calendar.getInstance();
			Tools.clearTime(dd);
			tp.start = dd.getTime();
		}

		if ("2".equals(startType)) {
			Calendar dd = Calendar.getInstance();
			Tools.clearTime(dd);
			dd.add(Calendar.DAY_OF_YEAR, 1);
			tp.start = dd.getTime();
		}

		if ((tp.due != null) && dueTimeEnable) {
			Calendar dt = Calendar.getInstance();
			dt.setTime(tp.due);
			Tools.clearTime(dt);
			dt.add(Calendar.MINUTE, dueTime);
			tp.reminder = dt.getTime();
		}
		tp.sensitivity = sensitivity;

		return tp;
	}

	public int getTZ(Date date) {
		if (date != null) {
			return TimeZone.getDefault().getOffset(date.getTime());
		}
		// Call on a strange time. What should we return?
		return 0;
	}

	/**
	 * Moves the date by the gap between the supplied offset and the local offset at that instant.
	 * For example, a received offset of 3,600,000 ms against a local 0 adds one hour. With either
	 * argument null, or equal offsets, the date comes back unchanged.
	 */
	public Date getTZDate(Integer taskGmtOffsetValue, Date itemContentProviderValue) {
		if (itemContentProviderValue != null && taskGmtOffsetValue != null) {
			final int existingTaskTZ = TimeZone.getDefault().getOffset(itemContentProviderValue.getTime());
			final int recvdTaskTZ = taskGmtOffsetValue;
			if (existingTaskTZ != recvdTaskTZ) {
				return new Date(itemContentProviderValue.getTime()
						+ (taskGmtOffsetValue - existingTaskTZ));
			}
		}

		return itemContentProviderValue;
	}

	/**
	 * Clears any snoozed reminder as a side effect.
	 */
	public void setReminder(Date r) {
		setReminder(r, null);
	}

	public void setReminder(Date r, Date snoozedReminder) {
		reminder = r;
		setSnoozedReminder(snoozedReminder);
	}

	public void setSnoozedReminder(Date r) {
		reminder_snoozed = r;
	}

	public Date getSnoozedReminder() {
		return reminder_snoozed;
	}

	public Date getReminder() {
		return getReminder(false);
	}

	/**
	 * Gives the snoozed time only when asked and one exists, otherwise the regular reminder.
	 */
	public Date getReminder(boolean snoozed) {
		Date rem = null;
		if (snoozed) {
			rem = reminder_snoozed;
		}
		if (rem == null) {
			rem = reminder;
		}

		return rem;
	}

	/**
	 * shiftType picks one of the DATE_SHIFT_ modes. oldDate is taken before the
	 * change so the recurrence check below sees the previous anchor.
	 */
	public void setDateShift(Context context, Date date, int shiftType, boolean changeSeries) {
		// Anchor before the edit: start, or due when there is no start.
		Calendar c = Calendar.getInstance();
		Date oldDate = start ==  null? due : start;
		Date original = null;
		switch (shiftType) {
		case DATE_SHIFT_DUE:
			original = due;
			due = date;
			break;
		case DATE_SHIFT_START:
		case DATE_SHIFT_START_NO_CHANGE:
			original = start;
			start = date;
			break;
		}
		int delta = 0;

		// With either date null, delta stays 0, so due and reminder keep their days.
		if(original != null && date != null)
		{
			delta = Tools.getDayDifference(date, original);
		}

		// A start moved past due, or set while due is empty, drags due onto it. If both end up
		// null the method stops, leaving reminder and recurrence untouched.
		if (shiftType == DATE_SHIFT_START && (due == null || due.before(start))) {
			due = start;
			if(due == null)
			{
				return;
			}
		}
		else if(shiftType == DATE_SHIFT_START)
		{
			if(due != null)
			{
				c.setTime(due);
				c.add(Calendar.DAY_OF_MONTH, delta);
				due = c.getTime();
			}
		}
		else if(shiftType == DATE_SHIFT_START_NO_CHANGE)
		{
			/* Only the start date is changed. */
			return;
		}

		// Runs for DATE_SHIFT_DUE and DATE_SHIFT_START. Using setReminder here also drops any
		// snoozed time.
		if (reminder != null) {
			c.setTime(reminder);
			c.add(Calendar.DAY_OF_MONTH, delta);
			setReminder(c.getTime());
		}
		
		// If the series was pinned to the old anchor's day of month, it follows the new one. For
		// example, a monthly series on the 15th whose anchor moves from the 15th to the 20th
		// becomes the 20th.
		if(changeSeries && recurrence != null && oldDate != null)
		{
			Date checkDate = start;
			c.setTime(oldDate);
			if(checkDate == null)
				checkDate = due;

			if(checkDate != null && recurrence.dayOfMonth != 0 && recurrence.dayOfMonth == c.get(Calendar.DAY_OF_MONTH))
			{
				c.setTime(checkDate);
				recurrence.dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			}
		}
	}

	/**
	 * Steps forward one day at a time, up to count days, and returns how many days ahead the first
	 * weekday whose DOW_ bit is set in d lies, or 0 if none. For example, a Wednesday date with
	 * only the Friday bit and count 7 returns 2. Pass -1 as weekOfYear to allow any week.
	 */
	public static int getNextDueDay(Date date, int weekOfYear, int d, int count) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int ret = 0;

		for(int i=0; i<count; i++) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			ret++;
			int week = c.get(Calendar.WEEK_OF_YEAR);
			// With weekOfYear set, only days in that week of the year count, using the default first day
			// of week; unlike the week of the month it stays the same when a week runs into the
			// next month. Reaching another week ends with 0.
			if(weekOfYear != -1) {
				if(week > weekOfYear) {
					return 0;
				} else if(week == weekOfYear) {
					/* same week: fall through to the day-of-week check */
				} else {
					continue;
				}
			}

			if((d & Recurrence.DOW_SUN) != 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
					(d & Recurrence.DOW_MON) != 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ||
					(d & Recurrence.DOW_TUE) != 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY ||
					(d & Recurrence.DOW_WED) != 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY ||
					(d & Recurrence.DOW_THU) != 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY ||
					(d & Recurrence.DOW_FRI) != 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ||
					(d & Recurrence.DOW_SAT) != 0 && c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				return ret;
			}
		}
		return 0;
	}

	/**
	 * Returns days from date to the nth weekday (any bit in dayOfWeek) of date's month, counting
	 * only days after date; nth 5 means the last such day. Weeks run Monday first, and a match
	 * counts once per WEEK_OF_MONTH. If the current month holds no match after date, the search
	 * carries on into the next month with the count restarted. The result is 0 when nothing is
	 * found within 62 days.
	 */
	private int getNthDay(int dayOfWeek, Date date, int nth)
	{
		Calendar c = Calendar.getInstance();

        int day = 0;
		boolean last = false;

		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);

		if(nth == 5)
			last = true;

        int mnth = c.get(Calendar.MONTH);
        // Day 0 rolls back to the previous month's last day, so the first add lands on the 1st.
        c.set(Calendar.DAY_OF_MONTH, 0);
        /* Search up to 62 days, i.e. this month and the next one. */
        int diff = 62;
        int found = 0;
        int firsttime = 1;
        int lastWeek = 0;

        for(int i=0;i < diff;i++)
        {
            c.add(Calendar.DATE, 1);

            if(c.get(Calendar.MONTH) != mnth)
            {
                if(firsttime == 1 && day <= 0)
                {
                        found = 0;
                        firsttime = 0;
                        mnth = c.get(Calendar.MONTH);
                }
                else
                        break;
            }

            int dow = 0;
		switch(c.get(Calendar.DAY_OF_WEEK))
            {
            case Calendar.SUNDAY:
                dow = Recurrence.DOW_SUN;
                break;
            case Calendar.MONDAY:
                dow = Recurrence.DOW_MON;
                break;
            case Calendar.TUESDAY:
                dow = Recurrence.DOW_TUE;
                break;
            case Calendar.WEDNESDAY:
                dow = Recurrence.DOW_WED;
                break;
            case Calendar.THURSDAY:
                dow = Recurrence.DOW_THU;
                break;
            case Calendar.FRIDAY:
                dow = Recurrence.DOW_FRI;
                break;
            case Calendar.SATURDAY:
                dow = Recurrence.DOW_SAT;
                break;
            }

            if((dow & dayOfWeek) != 0)
            {
                int week = c.get(Calendar.WEEK_OF_MONTH);
                if(week != lastWeek)
                {
                    found++;
                    lastWeek = week;
                }

                // For "last", day keeps being overwritten by each later match, ending on the
                // month's final one.
                if(found == nth || last)
                {
                    if(c.getTime().after(date))
                    {
                        day = Tools.getDayDifference(c.getTime(), date);

                        if(!last)
                        {
                                break;
                        }
                    }
                }
            }
        }

		return day;
	}

	private int getNextDueIndexDay(Date date, int wom, Recurrence recurrence) {
		return getNthDay(recurrence.dayOfWeek, date, wom);
	}

	/**
	 * Null date gives null; otherwise moves by whole calendar days.
	 */
	public Date shiftDate(Date date, int days) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	/**
	 * Moves dates only when the current anchor is not itself a valid occurrence.
	 */
	public void ensureTodayOccurrence(Context context, ItemObject item) {
		calcNextOccurrence(context, item, true);
	}

	public void processRegenerate(Calendar c, Date d) {
		if(d == null)
			d = new Date();
		/* Regenerate from the completion date, or from today when there is none */
		c.setTime(Tools.clearTime(d));
	}

	/**
	 * Returns the next occurrence computed from the anchor without changing any field. With
	 * checkToday true it returns the anchor itself when the anchor already matches the pattern.
	 * Reading recurrence.type needs recurrence set, and the Calendar needs a non-null anchor.
	 */
	public Calendar getCalcNextOccurrence(Context context, ItemObject item, boolean checkToday) {
		Calendar c = Calendar.getInstance();
		c.setTime( (start == null ? due : start) );

		switch (recurrence.type) {
		case Recurrence.TYPE_DAILY:
		case Recurrence.TYPE_WEEKLY:
		{
			if(recurrence.type == Recurrence.TYPE_DAILY)
			{
				if(recurrence.regenerate)
				{
					if(checkToday)
						return c;
					processRegenerate(c, date_completed);
				}
				// Daily with weekday bits falls through to the weekly weekday search below.
				if(recurrence.dayOfWeek == 0)
				{
					if(checkToday)
						return c;

					// Interval 0 or 1 both mean every day.
					int cinterval = recurrence.interval > 1 ? recurrence.interval : 1;
					c.add(Calendar.DATE, cinterval);
					return c;
				}
			}

			int delta = 0;
			// Weekly without weekdays repeats from the completion date, interval × 7 days later.
			if(recurrence.dayOfWeek == 0)
			{
				if(checkToday)
					return c;
				processRegenerate(c, date_completed);
				delta = recurrence.interval * 7;
			}
			else
			{
				// Searching one day from the day before returns 1 only if the anchor's own weekday
				// is selected.
				if(checkToday)
				{
					Calendar c2 = Calendar.getInstance();
					c2.setTime(c.getTime());
					c2.add(Calendar.DATE, -1);

					delta = getNextDueDay(c2.getTime(), c.get(Calendar.WEEK_OF_YEAR), recurrence.dayOfWeek, 1);
					if(delta == 1)
						return c;
				}

				// Prefer a matching day later in the same week. Failing that, take the next one
				// and skip interval - 1 more weeks, e.g. 3 + 7 days for interval 2. Interval 0 (none
				// given) counts as 1, as in the other types.
				delta = getNextDueDay(c.getTime(), c.get(Calendar.WEEK_OF_YEAR), recurrence.dayOfWeek, 7);
				if(delta == 0)
				{
					delta = getNextDueDay(c.getTime(), -1, recurrence.dayOfWeek, 7);
					delta += (Math.max(recurrence.interval, 1) - 1) * 7;
				}
			}
			c.add(Calendar.DATE, delta);
		}
		break;
		case Recurrence.TYPE_MONTHLY_NTH:
		case Recurrence.TYPE_YEARLY_NTH:
		{
			// No weekday given: plain month or year step from the completion date; yearly treats
			// interval 0 as 1.
			if(recurrence.dayOfWeek == 0)
			{
				if(checkToday)
					return c;
				processRegenerate(c, date_completed);
				if(recurrence.type == Recurrence.TYPE_YEARLY_NTH)
					c.add(Calendar.YEAR, recurrence.interval == 0 ? 1 : recurrence.interval);
				else
					c.add(Calendar.MONTH, recurrence.interval);
				return c;
			}

			int days = 0;
			int cinterval = recurrence.interval > 1 ? recurrence.interval : 1;
			// days == 1 from the day before means the anchor is itself the nth weekday.
			if(checkToday)
			{
				/* Need to check if dueDate is today. If yes, return c. */

				Calendar c2 = Calendar.getInstance();
				c2.setTime(c.getTime());
				c2.add(Calendar.DAY_OF_MONTH, -1);

				days = getNextDueIndexDay(c2.getTime(), recurrence.weekOfMonth, recurrence);
				if(days == 1)
					return c;
			}

			days = getNextDueIndexDay(c.getTime(), recurrence.weekOfMonth, recurrence);
			Calendar c2 = Calendar.getInstance();
			c2.setTime(c.getTime());
			c2.add(Calendar.DAY_OF_MONTH, days);

			// If the next nth weekday lies outside this month, jump interval months or years (to
			// monthOfYear for yearly) and search again from the 1st (day 0 is the day before, as
			// only days after the given date qualify).
			if(c2.get(Calendar.MONTH) != c.get(Calendar.MONTH))
			{
				if(recurrence.type == Recurrence.TYPE_YEARLY_NTH)
				{
					c.add(Calendar.YEAR, cinterval);
					if(recurrence.monthOfYear > 0) {
						c.set(Calendar.MONTH, recurrence.monthOfYear - 1);
					}
				}
				else
				{
					c.add(Calendar.MONTH, cinterval);
				}
				c.set(Calendar.DAY_OF_MONTH, 0);
				c.add(Calendar.DAY_OF_MONTH, getNextDueIndexDay(c.getTime(), recurrence.weekOfMonth, recurrence));
			}
			else
			{
				c.add(Calendar.DAY_OF_MONTH, days);
			}
		}
		break;
		case Recurrence.TYPE_MONTHLY:
		case Recurrence.TYPE_YEARLY:
		{

			// No fixed day of month: step the period from the completion date, or today when there
			// is none.
			if(recurrence.dayOfMonth == 0)
			{
				if(checkToday)
					return c;
				processRegenerate(c, date_completed);
				switch (recurrence.type) {
					case Recurrence.TYPE_YEARLY:
						c.add(Calendar.YEAR, recurrence.interval == 0 ? 1 : recurrence.interval);
						break;
					case Recurrence.TYPE_MONTHLY:
						c.add(Calendar.MONTH, recurrence.interval);
						break;
				}
				return c;
			}

			int cinterval = recurrence.interval > 1 ? recurrence.interval : 1;
			// For a due check, the step is 0 unless the anchor is already past this period's fixed
			// day. In that case the step is 1, so the occurrence lands in the next period.
			if(checkToday)
			{
				/* Move on by one period only if the date is already past
				 * this period's occurrence. */
				cinterval = 0;

				if(recurrence.type == Recurrence.TYPE_YEARLY && recurrence.monthOfYear > 0 && recurrence.dayOfMonth > 0)
				{
					Calendar c2 = Calendar.getInstance();
					c2.setTime(c.getTime());

					c2.set(Calendar.MONTH, recurrence.monthOfYear - 1);
					c2.set(Calendar.DAY_OF_MONTH, recurrence.dayOfMonth);

					if(c.after(c2))
					{
						cinterval = 1;
					}
				}
				else if(recurrence.type == Recurrence.TYPE_MONTHLY && recurrence.dayOfMonth > 0)
				{
					Calendar c2 = Calendar.getInstance();
					c2.setTime(c.getTime());

					c2.set(Calendar.DAY_OF_MONTH, recurrence.dayOfMonth);

					if(c.after(c2))
					{
						cinterval = 1;
					}
				}
			}

			switch (recurrence.type) {
				case Recurrence.TYPE_YEARLY:
					c.add(Calendar.YEAR, cinterval);
					if(recurrence.monthOfYear > 0) {
						c.set(Calendar.MONTH, recurrence.monthOfYear - 1);
					}
					break;
				case Recurrence.TYPE_MONTHLY:
					c.add(Calendar.MONTH, cinterval);
					break;
			}

			if(recurrence.dayOfMonth > 0) {
				if(recurrence.type == Recurrence.TYPE_MONTHLY) {
					/* Clamp to the last day of shorter months */
					int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
					c.set(Calendar.DAY_OF_MONTH, recurrence.dayOfMonth <= maxDay ? recurrence.dayOfMonth : maxDay);
				} else {
					// Yearly sets the day without clamping, so lenient Calendar carries an
					// overlong day into the next month.
					c.set(Calendar.DAY_OF_MONTH, recurrence.dayOfMonth);
				}
			}

		}
		break;
		}

		return c;
	}

	/**
	 * Shifting due, start and reminder by one offset keeps their spacing. For example, anchor
	 * Monday 00:00 and next Wednesday 00:00 give +2 days, so a Monday 09:00 reminder becomes
	 * Wednesday 09:00. due must be non-null here.
	 */
	public void calcNextOccurrence(Context context, ItemObject item, boolean checkToday) {
		/* Advances the due, start and reminder dates to the next occurrence. */
		Calendar original = Calendar.getInstance();
		original.setTime((start == null ? due : start));

		Calendar next = getCalcNextOccurrence(context, item, checkToday);

		long offset = next.getTimeInMillis() - original.getTimeInMillis();
			/* Set the due date to proper time based on repeat type */
		due = new Date(due.getTime()+offset);

		/* Set the start date to proper time based on repeat type */
		if(start!= null)
			start = new Date(start.getTime()+offset);

			/* Set the reminder to proper time based on repeat type */
		if(reminder!= null)
			setReminder(new Date(reminder.getTime()+offset));
	}

	/**
	 * Does nothing unless the completed state really changes. The reminder, calendar and
	 * _ignore_past settings default to true, true and false.
	 */
	public void setCompleted(Context context, boolean completed, ItemObject item) {
		SharedPreferences settings = PreferenceWrapper.getDefaultSharedPreferences(context);
		boolean enable_reminder = settings.getBoolean("_reminder_notification", true);
		boolean enable_intergration = settings.getBoolean("_integrate_with_calendar", true);
		boolean reminderIgnorePast = settings.getBoolean("_ignore_past", false);

		if (this.completed != completed) {
			this.completed = completed;
			if (completed) {
				// An existing completion time is kept.
				if(date_completed == null)
					date_completed = new Date();
				Date oldReminder = getReminder();

				boolean endRecurrence = false;
				// The recurrence ends when the next occurrence would fall after until.
				if(recurrence != null && due != null)
				{
					//Next occurrence
					if(recurrence.until != null)
					{
						Calendar nextOccurence = getCalcNextOccurrence(context, item, false);
						endRecurrence = recurrence.until.before(nextOccurence.getTime());
					}

					if (!endRecurrence) {
						/* Advance to next time */
						try {
							/* Clearing the reminder should supress a notification */
							recurrence.deadOccur = true;
							setReminder(null);
							ItemContentProviderMapper.addItemEntry(context, item);
						} catch (Exception e) {
						}
						recurrence.deadOccur = false;
						setReminder(oldReminder);

						// After moving on, the item is open again: completion cleared and
						// checklist ticks reset.
						calcNextOccurrence(context, item, false);
						date_completed = null;
						this.completed = false;

						if (item._isCheckList) {
							CheckList cl = new CheckList(item.description, item.is_html, false, null);
							cl.resetChecked();
							item.description = cl.getText(item.is_html);
						}
						/* Set new reminder - if there is one */
						if (reminder != null && enable_reminder) {
							ServiceJobClass.rescheduleItem(context, item, reminderIgnorePast);
						}
					}
					else {
						// Last occurrence: the item stays completed and its reminder and alarm are
						// dropped.
						recurrence.deadOccur = true;
						setReminder(null);
						if (enable_reminder) {
							ServiceJobClass.clearItem(context, item.id);
						}
					}
				}
				else {
					/* The single occurrence task is over */
					setReminder(null);
					if (enable_reminder) {
						ServiceJobClass.clearItem(context, item.id);
					}
				}
			}
			else {
				// Reopened task: its alarm is scheduled again.
				if (enable_reminder) {
					ServiceJobClass.rescheduleItem(context, item, reminderIgnorePast);
				}
			}
			if (enable_intergration) {
				CalendarIntegration.syncItem(context, item, CalendarIntegration.ActionType.EDIT);
			}
		}
	}

}
