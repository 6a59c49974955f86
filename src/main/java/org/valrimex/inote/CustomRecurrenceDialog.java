/*
 * Shows an editor for one task's Recurrence and reports the edited value to a listener when OK is
 * pressed. newInstance stores the listener, the starting Recurrence and the task date;
 * onCreateDialog builds the view through createView, which wires every widget and then calls
 * setRecurrence to fill them. Most edits take a round trip, setRecurrence(getRecurrence()):
 * getRecurrence reads the widgets into a new Recurrence held in the recurrence field, and
 * setRecurrence writes it back, resetting the other panels to defaults taken from the task date
 * and refreshing which panel is visible. The static helpers build localized day and month names
 * and the labels of a repetition list, and map a Recurrence to one of the REPETITION_* positions.
 */
package org.valrimex.inote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;

public class CustomRecurrenceDialog extends DialogFragment {

	/**
	 * Positions 0 to 7 of the list built by getRepetitionList; getTaskRepetitionType returns one
	 * of these, and the numbers match the cases of that method's switch.
	 */
	public static final int REPETITION_ONCE = 0;
	public static final int REPETITION_DAILY = 1;
	public static final int REPETITION_WEEKDAY = 2;
	public static final int REPETITION_WEEKLY = 3;
	public static final int REPETITION_MONTHLY_NTH = 4;
	public static final int REPETITION_MONTHLY = 5;
	public static final int REPETITION_YEARLY = 6;
	public static final int REPETITION_YEARLY_NTH = 7;

	/**
	 * Replaced by getRecurrence on every read and by setRecurrence at its end; it is null after a
	 * read while the switch is off.
	 */
	Recurrence recurrence;
	Spinner repetition;
	Switch enabled;
	LinearLayout daily, weekly, monthly, yearly;

	View parent;

	EditText occurrences;
	TextView repeatuntil, untildate;

	EditText daily_every;
	RadioButton daily_repeat, daily_regenerate;

	EditText weekly_every;
	CheckBox weekly_mon, weekly_tue, weekly_wed, weekly_thu, weekly_fri,
			weekly_sat, weekly_sun;
	RadioButton weekly_repeat, weekly_regenerate;

	EditText monthly_every, monthly_every_day;
	RadioButton monthly_every_radio, monthly_on_every_day, monthly_regenerate;
	Spinner monthly_on_every, monthly_weekday;

	RadioButton yearly_every, yearly_on_every, yearly_regenerate;
	EditText yearly_day;
	Spinner yearly_month, yearly_on_every_day, yearly_on_every_week;

	/**
	 * Task date in milliseconds; initialize turns a 0 into the current time, and createView copies
	 * it into cal.
	 */
	long mDate;
	/**
	 * The task date with its time cleared; setRecurrence takes the default weekday, week in month,
	 * day and month from it, so it must be set before the first setRecurrence call.
	 */
	Calendar cal;

	SharedPreferences settings;

	boolean sundayFirstDay = false;
	int sundayCorrection = 0;

	/**
	 * May be null, in which case done only dismisses.
	 */
	OnRecurrenceSetListener mCallBack;

	public interface OnRecurrenceSetListener {
		void onRecurrenceSet(CustomRecurrenceDialog dialog, Recurrence r);
	}

	/**
	 * The arguments are kept in instance fields through initialize; r may be null, which opens the
	 * dialog with the switch off.
	 */
	public static CustomRecurrenceDialog newInstance(
			OnRecurrenceSetListener callback, Recurrence r, long date) {
		CustomRecurrenceDialog f = new CustomRecurrenceDialog();
		f.initialize(callback, r, date);

		return f;
	}

	private void initialize(OnRecurrenceSetListener callback, Recurrence r,
			long date) {
		mCallBack = callback;
		// A date of 0 means no task date, so the current moment is used instead.
		if (date == 0)
			mDate = new Date().getTime();
		else
			mDate = date;

		recurrence = r;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		// No container is passed because the AlertDialog owns the inflated view.
		View view = createView(factory, null, savedInstanceState);

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The only button; pressing it reads the widgets once more through
								// done.
								done();
							}
						}).create();
	}

	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Also read by DatePickerFragment for the first day of the week.
		settings = PreferenceWrapper.getDefaultSharedPreferences(getActivity());

		View v = inflater.inflate(R.layout.custom_recurrence, null);

		// The stored "_week_start" value, with -1 when it is absent, decides whether Sunday starts
		// the week; the rows of weekday check boxes are arranged from this further down.
		boolean sundayFirstDayOfWeek = Tools.isSundayFirstDayOfWeek(settings.getInt(
				"_week_start", -1));
		if (sundayFirstDayOfWeek)
			sundayCorrection = 1;

		repetition = (Spinner) v.findViewById(R.id.repetition);

		repetition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Reading and writing back in one step builds a Recurrence of the newly chosen
				// kind from the widgets, then resets the other panels and shows only the matching
				// one.
				setRecurrence(getRecurrence());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		parent = v.findViewById(R.id.parent);
		enabled = (Switch) v.findViewById(R.id.enabled);
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning the switch shows the panel for the selected kind and enables or disables
				// the whole form.
				updateType();
			}
		});

		monthly_weekday = (Spinner) v.findViewById(R.id.monthly_weekday);
		yearly_on_every_week = (Spinner) v
				.findViewById(R.id.yearly_on_every_week);

		// Ten entries shared by the monthly and yearly weekday spinners: 0 any day, 1 weekday, 2
		// weekend, 3 to 9 single days; getDayOfWeekFromIndex turns a position into dayOfWeek bits.
		String[] arr = new String[10];
		arr[0] = getResources().getString(R.string.repeat_day_big);
		arr[1] = getResources().getString(R.string.repeat_weekday);
		arr[2] = getResources().getString(R.string.repeat_weekend);
		for (int i = 0; i < 7; i++) {
			// getDayName indexes 6 to 12 are Sunday to Saturday, so spinner positions 3 to 9 read
			// Sunday to Saturday. getDayOfWeekFromIndex and getDayOfWeekIndex assume this layout.
			arr[i + 3] = getDayName(i + 6, false);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthly_weekday.setAdapter(adapter);
		// Each spinner gets its own adapter over the same labels.
		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearly_on_every_week.setAdapter(adapter);

		yearly_month = (Spinner) v.findViewById(R.id.yearly_month);
		arr = new String[12];
		for (int i = 0; i < 12; i++) {
			// getMonthName is 1-based, so position 0 is January and position 11 is December, which
			// is why the code stores and reads monthOfYear as position plus 1.
			arr[i] = getMonthName(i + 1, false);
		}
		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearly_month.setAdapter(adapter);

		monthly_on_every = (Spinner) v.findViewById(R.id.monthly_on_every);
		yearly_on_every_day = (Spinner) v
				.findViewById(R.id.yearly_on_every_day);

		daily = (LinearLayout) v.findViewById(R.id.daily);
		weekly = (LinearLayout) v.findViewById(R.id.weekly);
		monthly = (LinearLayout) v.findViewById(R.id.monthly);
		yearly = (LinearLayout) v.findViewById(R.id.yearly);

		daily_every = (EditText) v.findViewById(R.id.daily_every);
		weekly_every = (EditText) v.findViewById(R.id.weekly_every);
		monthly_every = (EditText) v.findViewById(R.id.monthly_every);
		monthly_every_day = (EditText) v.findViewById(R.id.monthly_every_day);
		yearly_day = (EditText) v.findViewById(R.id.yearly_day);

		occurrences = (EditText) v.findViewById(R.id.occurrences);
		// Placeholder only; setRecurrence overwrites it with recurrence.occurrences.
		occurrences.setText("0");
		repeatuntil = (TextView) v.findViewById(R.id.repeatuntil);
		untildate = (TextView) v.findViewById(R.id.untildate);

		// Both the label and the date text open the picker; the untildate view is handed over as
		// the tag, and the picked Date is stored as that view's tag, which getRecurrence reads as
		// the end date.
		View.OnClickListener clickEvent = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setTag(untildate);
				newFragment.show(getActivity().getSupportFragmentManager(),
						"datePicker");
			}
		};
		repeatuntil.setOnClickListener(clickEvent);
		untildate.setOnClickListener(clickEvent);

		daily_repeat = (RadioButton) v.findViewById(R.id.daily_repeat);
		daily_regenerate = (RadioButton) v.findViewById(R.id.daily_regenerate);
		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps the pair exclusive by hand: a checked regenerate button clears repeat, and
				// any other click clears regenerate; the round trip afterwards stores the choice.
				if (v.equals(daily_regenerate) && daily_regenerate.isChecked())
					daily_repeat.setChecked(false);
				else
					daily_regenerate.setChecked(false);
				setRecurrence(getRecurrence());

			}
		};
		daily_repeat.setOnClickListener(click);
		daily_regenerate.setOnClickListener(click);

		weekly_repeat = (RadioButton) v.findViewById(R.id.weekly_repeat);
		weekly_regenerate = (RadioButton) v.findViewById(R.id.weekly_regenerate);
		click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.equals(weekly_regenerate) && weekly_regenerate.isChecked())
					weekly_repeat.setChecked(false);
				else
					weekly_regenerate.setChecked(false);
				setRecurrence(getRecurrence());

			}
		};
		weekly_repeat.setOnClickListener(click);
		weekly_regenerate.setOnClickListener(click);

		weekly_mon = (CheckBox) v.findViewById(R.id.weekly_mon);
		// getDayName offsets 0 to 6 run Monday to Sunday, so each box gets its own short name.
		weekly_mon.setText(getDayName(0, true));
		weekly_tue = (CheckBox) v.findViewById(R.id.weekly_tue);
		weekly_tue.setText(getDayName(1, true));
		weekly_wed = (CheckBox) v.findViewById(R.id.weekly_wed);
		weekly_wed.setText(getDayName(2, true));
		weekly_thu = (CheckBox) v.findViewById(R.id.weekly_thu);
		weekly_thu.setText(getDayName(3, true));
		weekly_fri = (CheckBox) v.findViewById(R.id.weekly_fri);
		weekly_fri.setText(getDayName(4, true));
		weekly_sat = (CheckBox) v.findViewById(R.id.weekly_sat);
		weekly_sat.setText(getDayName(5, true));
		weekly_sun = (CheckBox) v.findViewById(R.id.weekly_sun);
		weekly_sun.setText(getDayName(6, true));

		// With Monday as the first day, both rows are rebuilt as Monday to Thursday and Friday to
		// Sunday; with Sunday first, the layout's own arrangement is kept.
		if (!sundayFirstDayOfWeek) {
			LinearLayout l1 = (LinearLayout) v.findViewById(R.id.weekly_first);
			LinearLayout l2 = (LinearLayout) v.findViewById(R.id.weekly_second);
			l1.removeAllViews();
			l2.removeAllViews();

			l1.addView(weekly_mon);
			l1.addView(weekly_tue);
			l1.addView(weekly_wed);
			l1.addView(weekly_thu);
			l2.addView(weekly_fri);
			l2.addView(weekly_sat);
			l2.addView(weekly_sun);
		}

		monthly_every_radio = (RadioButton) v
				.findViewById(R.id.monthly_every_radio);
		monthly_on_every_day = (RadioButton) v
				.findViewById(R.id.monthly_on_every_day);
		monthly_regenerate = (RadioButton) v
				.findViewById(R.id.monthly_regenerate);
		click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same hand-made exclusivity for three buttons: the clicked fixed-day or
				// nth-weekday button clears the other two, and any other click leaves only
				// regenerate.
				if (v.equals(monthly_every_radio)
						&& monthly_every_radio.isChecked()) {
					monthly_on_every_day.setChecked(false);
					monthly_regenerate.setChecked(false);
				} else if (v.equals(monthly_on_every_day)
						&& monthly_on_every_day.isChecked()) {
					monthly_regenerate.setChecked(false);
					monthly_every_radio.setChecked(false);
				} else {
					monthly_on_every_day.setChecked(false);
					monthly_every_radio.setChecked(false);
				}
				setRecurrence(getRecurrence());

			}
		};
		monthly_every_radio.setOnClickListener(click);
		monthly_on_every_day.setOnClickListener(click);
		monthly_regenerate.setOnClickListener(click);

		yearly_every = (RadioButton) v.findViewById(R.id.yearly_every);
		yearly_on_every = (RadioButton) v.findViewById(R.id.yearly_on_every);
		yearly_regenerate = (RadioButton) v.findViewById(R.id.yearly_regenerate);
		click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same three-way rule as the monthly panel, for fixed date, nth weekday and
				// regenerate.
				if (v.equals(yearly_every) && yearly_every.isChecked()) {
					yearly_on_every.setChecked(false);
					yearly_regenerate.setChecked(false);
				} else if (v.equals(yearly_on_every)
						&& yearly_on_every.isChecked()) {
					yearly_every.setChecked(false);
					yearly_regenerate.setChecked(false);
				} else {
					yearly_on_every.setChecked(false);
					yearly_every.setChecked(false);
				}
				setRecurrence(getRecurrence());

			}
		};
		yearly_every.setOnClickListener(click);
		yearly_on_every.setOnClickListener(click);
		yearly_regenerate.setOnClickListener(click);

		cal = Calendar.getInstance();
		cal.setTime(new Date(mDate));

		// Clearing the time makes day of month and week in month depend only on the date.
		Tools.clearTime(cal);

		// Uses the Recurrence from newInstance, which may be null.
		setRecurrence(recurrence);

		return v;
	}

	private void done() {
		// Stores the final value, null when the switch is off, before passing it on.
		recurrence = getRecurrence();
		if (mCallBack != null) {
			mCallBack.onRecurrenceSet(this, recurrence);
		}

		// Dismisses after the callback, whether or not a listener was set.
		dismiss();
	}

	/**
	 * Maps a Recurrence to a REPETITION_* position; null or an unlisted type gives
	 * REPETITION_ONCE. Example: TYPE_WEEKLY with interval 1 and dayOfWeek 62 gives
	 * REPETITION_WEEKDAY, while interval 2 with the same days gives REPETITION_WEEKLY.
	 */
	public static int getTaskRepetitionType(Recurrence recurrence) {
		int recurrenceType = REPETITION_ONCE;
		if (recurrence == null)
			return recurrenceType;

		switch (recurrence.type) {

		case Recurrence.TYPE_DAILY:
			// 62 = Monday to Friday
			if (recurrence.interval == 1 && recurrence.dayOfWeek == 62) {
				recurrenceType = REPETITION_WEEKDAY;
				break;
			}
			recurrenceType = REPETITION_DAILY;
			break;

		case Recurrence.TYPE_WEEKLY:
			if (recurrence.interval == 1 && recurrence.dayOfWeek != 0
					&& recurrence.dayOfWeek == 62) {
				recurrenceType = REPETITION_WEEKDAY;
				break;
			}
			recurrenceType = REPETITION_WEEKLY;
			break;

		case Recurrence.TYPE_MONTHLY:
			recurrenceType = REPETITION_MONTHLY;
			break;

		case Recurrence.TYPE_MONTHLY_NTH:
			recurrenceType = REPETITION_MONTHLY_NTH;
			break;

		case Recurrence.TYPE_YEARLY:
			recurrenceType = REPETITION_YEARLY;
			break;

		case Recurrence.TYPE_YEARLY_NTH:
			recurrenceType = REPETITION_YEARLY_NTH;
			break;
		}
		return recurrenceType;
	}

	/**
	 * Counts i days from 1 August 2011, a Monday, so 0 to 6 give Monday to Sunday and 6 to 12 give
	 * Sunday to Saturday; %ta gives the short name and %tA the full one in the default locale.
	 */
	public static String getDayName(int i, boolean abbr) {
		Calendar cal = Calendar.getInstance();
		cal.set(2011, 7, 1, 0, 0, 0);
		cal.add(Calendar.DATE, i);

		String format = abbr ? "%ta" : "%tA";
		return String.format(format, cal);
	}

	/**
	 * i is a 1-based month; a Calendar month is 0-based, hence i - 1, and the day is fixed at 1 so
	 * that no month overflows.
	 */
	public static String getMonthName(int i, boolean abbr) {
		Calendar cal = Calendar.getInstance();
		cal.set(2012, i - 1, 1, 0, 0, 0);

		String format = abbr ? "%tb" : "%tB";
		return String.format(format, cal);
	}

	/**
	 * Turns a Calendar day constant into a getDayName offset and appends that day's short name to
	 * dowc.days. Example: SUNDAY (1) gives -1, which becomes 6, Sunday's offset; MONDAY (2) gives
	 * 0; SATURDAY (7) gives 5. dowc.dayOfWeek is left at the last day appended.
	 */
	public static void getDayOfWeekClass(DayOfWeekClass dowc, boolean condition,
			int day) {
		if (condition) {
			int dayIndex = day - 2;
			if (dayIndex == -1)
				dayIndex = Calendar.SATURDAY - 1;
			if (dayIndex == -2)
				dayIndex = 0;
			dowc.dayOfWeek = dayIndex;
			if (dowc.days.length() == 0)
				dowc.days = CustomRecurrenceDialog.getDayName(dowc.dayOfWeek, true);
			else
				dowc.days = dowc.days
						+ ", "
						+ CustomRecurrenceDialog.getDayName(dowc.dayOfWeek, true);
		}

	}

	public static CharSequence[] getRepetitionList(Context context,
			Recurrence r, Date date) {
		Calendar cal = Calendar.getInstance();

		// A null date leaves the calendar at the current moment.
		if (date != null)
			cal.setTime(date);
		Tools.clearTime(cal);

		final String[] arr = context.getResources().getStringArray(
				R.array.task_repetition_list);
		CharSequence[] ret = new CharSequence[arr.length];

		DayOfWeekClass dowc = new DayOfWeekClass();
		// Days are tested Sunday to Saturday, so dowc.days lists them in that order, for example
		// "Sun, Wed".
		if (r != null) {
			getDayOfWeekClass(dowc, (r.dayOfWeek & Recurrence.DOW_SUN) != 0, Calendar.SUNDAY);
			getDayOfWeekClass(dowc, (r.dayOfWeek & Recurrence.DOW_MON) != 0, Calendar.MONDAY);
			getDayOfWeekClass(dowc, (r.dayOfWeek & Recurrence.DOW_TUE) != 0, Calendar.TUESDAY);
			getDayOfWeekClass(dowc, (r.dayOfWeek & Recurrence.DOW_WED) != 0, Calendar.WEDNESDAY);
			getDayOfWeekClass(dowc, (r.dayOfWeek & Recurrence.DOW_THU) != 0, Calendar.THURSDAY);
			getDayOfWeekClass(dowc, (r.dayOfWeek & Recurrence.DOW_FRI) != 0, Calendar.FRIDAY);
			getDayOfWeekClass(dowc, (r.dayOfWeek & Recurrence.DOW_SAT) != 0, Calendar.SATURDAY);
		}

		if (dowc.dayOfWeek == 0)
			dowc.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		// Each value the Recurrence leaves at 0, or all of them when r is null, is taken from the
		// date instead.
		int dayOfMonth = r != null ? r.dayOfMonth : 0;
		if (dayOfMonth == 0)
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int monthOfYear = r != null ? r.monthOfYear : 0;
		if (monthOfYear == 0)
			monthOfYear = cal.get(Calendar.MONTH) + 1;
		int weekOfMonth = r != null ? r.weekOfMonth : 0;
		if (weekOfMonth == 0)
			weekOfMonth = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);

		// Entries 0 to 2 are used as they are; entries 3 to 7 are format strings that take one
		// argument.
		for (int i = 0; i < arr.length; i++) {
			String s = arr[i];

			switch (i) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				// Weekly: a Recurrence with no days set shows its interval, otherwise the list of
				// short day names.
				if (r != null && r.dayOfWeek == 0)
					s = String.format(s, r.interval);
				else {
					s = String.format(s, dowc.days);
				}
				break;
			case 4:
				String[] index = context.getResources().getStringArray(
						R.array.week_index);
				if (r != null && r.dayOfWeek == 0)
					s = String.format(s, r.interval);
				else {
					String days = dowc.days;
					// 65 = Saturday and Sunday, 62 = Monday to Friday
					if (r != null
							&& r.dayOfWeek == (r.dayOfWeek | 65))
						days = context.getResources().getString(
								R.string.repeat_weekend);
					else if (r != null
							&& r.dayOfWeek == (r.dayOfWeek | 62))
						days = context.getResources().getString(
								R.string.repeat_weekday);

					// Only weeks 1 to 5 have an entry in week_index; any other value leaves out
					// the prefix.
					String weekOfMonthString = "";
					if (weekOfMonth > 0 && weekOfMonth <= 5)
						weekOfMonthString = index[weekOfMonth - 1] + " ";
					s = String.format(s, weekOfMonthString + days);
				}
				break;
			case 5:
				// Monthly: a Recurrence without a day of month shows its interval, otherwise the
				// day, with the date's day when r is null.
				s = String.format(s, r != null && r.dayOfMonth == 0 ? String
						.valueOf(r.interval) : String.valueOf(dayOfMonth));
				break;
			case 6:
				// Yearly: for example monthOfYear 3 and dayOfMonth 14 give "March 14" in an
				// English locale; without a day of month the interval is shown instead.
				String day = r != null && r.dayOfMonth == 0 ? String
						.valueOf(r.interval) : getMonthName(monthOfYear, false)
						+ " " + String.valueOf(dayOfMonth);
				s = String.format(s, day);
				break;
			case 7:
				// Yearly nth weekday: month name, then the week prefix for weeks 1 to 5, then the
				// day list.
				if (r != null && r.dayOfMonth == 0)
					day = String.valueOf(r.interval);
				else {
					index = context.getResources().getStringArray(
							R.array.week_index);
					String days = dowc.days;
					if (weekOfMonth > 0 && weekOfMonth <= 5)
						days = index[weekOfMonth - 1] + " " + days;
					day = getMonthName(monthOfYear, false) + " " + days;
				}
				s = String.format(s, day);
				break;
			}

			ret[i] = s;
		}

		return ret;
	}

	/**
	 * Walks the view tree depth first and sets the same enabled state on every view it reaches.
	 */
	public static void setEnabledAll(View v, boolean enabled) {
		v.setEnabled(enabled);
		if (v instanceof ViewGroup) {
			ViewGroup l = (ViewGroup) v;
			for (int i = 0; i < l.getChildCount(); i++)
				setEnabledAll(l.getChildAt(i), enabled);
		}
	}

	private void updateType() {
		// All four panels are hidden first, so at most one shows; a position outside 0 to 3 shows
		// none.
		daily.setVisibility(View.GONE);
		weekly.setVisibility(View.GONE);
		monthly.setVisibility(View.GONE);
		yearly.setVisibility(View.GONE);
		switch (repetition.getSelectedItemPosition()) {
		case 0:
			daily.setVisibility(View.VISIBLE);
			break;
		case 1:
			weekly.setVisibility(View.VISIBLE);
			break;
		case 2:
			monthly.setVisibility(View.VISIBLE);
			break;
		case 3:
			yearly.setVisibility(View.VISIBLE);
			break;
		}

		repetition.setEnabled(enabled.isChecked());
		// Disables or enables everything under parent together with the kind spinner.
		setEnabledAll(parent, enabled.isChecked());

	}

	// dayOfWeek bits: 1 = Sunday, 2 = Monday, ... 64 = Saturday
	private int getDayOfWeekIndex(int i) {

		// Reads the field recurrence and ignores i; every call in setRecurrence passes the
		// dayOfWeek of that same object, because getRecurrence or initialize stored it in the
		// field first. Tests run from most to least specific: Monday with Tuesday gives 1
		// (weekday), Sunday with Saturday gives 2 (weekend), then the first single day from
		// Sunday, for example Wednesday alone gives 6.
		if ((recurrence.dayOfWeek & Recurrence.DOW_MON) != 0
				&& (recurrence.dayOfWeek & Recurrence.DOW_TUE) != 0)
			return 1;

		if ((recurrence.dayOfWeek & Recurrence.DOW_SUN) != 0
				&& (recurrence.dayOfWeek & Recurrence.DOW_SAT) != 0)
			return 2;

		if ((recurrence.dayOfWeek & Recurrence.DOW_SUN) != 0)
			return 3;
		if ((recurrence.dayOfWeek & Recurrence.DOW_MON) != 0)
			return 4;
		if ((recurrence.dayOfWeek & Recurrence.DOW_TUE) != 0)
			return 5;
		if ((recurrence.dayOfWeek & Recurrence.DOW_WED) != 0)
			return 6;
		if ((recurrence.dayOfWeek & Recurrence.DOW_THU) != 0)
			return 7;
		if ((recurrence.dayOfWeek & Recurrence.DOW_FRI) != 0)
			return 8;
		if ((recurrence.dayOfWeek & Recurrence.DOW_SAT) != 0)
			return 9;
		return 0;

	}

	/**
	 * Writes a Recurrence into the widgets; null turns the switch off and leaves a daily
	 * placeholder behind.
	 */
	private void setRecurrence(Recurrence recurrence) {

		int day = cal.get(Calendar.DAY_OF_WEEK);
		// 1 to 5, the week of the month in which the task date's weekday falls.
		int weekOfMonth = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);

		// Index in the weekday spinners: 3 = Sunday ... 9 = Saturday
		int defaultOnEvery = 3;

		switch (day) {
		case Calendar.MONDAY:
			defaultOnEvery = 4;
			break;
		case Calendar.TUESDAY:
			defaultOnEvery = 5;
			break;
		case Calendar.WEDNESDAY:
			defaultOnEvery = 6;
			break;
		case Calendar.THURSDAY:
			defaultOnEvery = 7;
			break;
		case Calendar.FRIDAY:
			defaultOnEvery = 8;
			break;
		case Calendar.SATURDAY:
			defaultOnEvery = 9;
			break;
		}

		// Every panel first gets defaults from the task date, so panels for other kinds show
		// sensible values if the user switches to them.
		daily_every.setText("1");
		weekly_every.setText("1");
		weekly_sun.setChecked(day == Calendar.SUNDAY);
		weekly_mon.setChecked(day == Calendar.MONDAY);
		weekly_tue.setChecked(day == Calendar.TUESDAY);
		weekly_wed.setChecked(day == Calendar.WEDNESDAY);
		weekly_thu.setChecked(day == Calendar.THURSDAY);
		weekly_fri.setChecked(day == Calendar.FRIDAY);
		weekly_sat.setChecked(day == Calendar.SATURDAY);
		monthly_every.setText("1");
		monthly_every_day.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
		// Week in month 1 to 5 becomes spinner position 0 to 4.
		monthly_on_every.setSelection(weekOfMonth - 1);
		monthly_weekday.setSelection(defaultOnEvery);
		yearly_month.setSelection(cal.get(Calendar.MONTH));
		yearly_day.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
		yearly_on_every_day.setSelection(weekOfMonth - 1);
		yearly_on_every_week.setSelection(defaultOnEvery);
		// A change of state here runs updateType through the switch's listener.
		enabled.setChecked(recurrence != null);

		// The placeholder only fills the widgets; getRecurrence still returns null while the
		// switch is off.
		if (recurrence == null) {
			recurrence = new Recurrence();
			recurrence.type = Recurrence.TYPE_DAILY;
			recurrence.interval = 1;
		}

		occurrences.setText(String.valueOf(recurrence.occurrences));
		if (recurrence.until != null)
			untildate.setText(Tools.formatDateTime(recurrence.until, false,
					getActivity()));
		else
			untildate.setText("");
		// The Date is kept on the view so that getRecurrence can read it back; the text is only
		// its formatted form.
		untildate.setTag(recurrence.until);

		switch (recurrence.type) {
		case Recurrence.TYPE_DAILY:
			repetition.setSelection(0);
			daily_repeat.setChecked(!recurrence.regenerate);
			daily_regenerate.setChecked(recurrence.regenerate);
			daily_every.setText(String.valueOf(recurrence.interval));
			// Daily with days of week falls through, so for example dayOfWeek 62 opens the weekly
			// panel with Monday to Friday checked.
			if (recurrence.dayOfWeek == 0)
				break;
			// daily with days of week set is shown as weekly

		case Recurrence.TYPE_WEEKLY:
			repetition.setSelection(1);
			// Repeat is checked only when days are set; a regenerating weekly Recurrence has none.
			weekly_repeat.setChecked(recurrence.dayOfWeek != 0);
			weekly_regenerate.setChecked(recurrence.regenerate);
			weekly_every.setText(String.valueOf(recurrence.interval));
			if (recurrence.dayOfWeek != 0) {
				weekly_sun.setChecked((recurrence.dayOfWeek & Recurrence.DOW_SUN) != 0);
				weekly_mon.setChecked((recurrence.dayOfWeek & Recurrence.DOW_MON) != 0);
				weekly_tue.setChecked((recurrence.dayOfWeek & Recurrence.DOW_TUE) != 0);
				weekly_wed.setChecked((recurrence.dayOfWeek & Recurrence.DOW_WED) != 0);
				weekly_thu.setChecked((recurrence.dayOfWeek & Recurrence.DOW_THU) != 0);
				weekly_fri.setChecked((recurrence.dayOfWeek & Recurrence.DOW_FRI) != 0);
				weekly_sat.setChecked((recurrence.dayOfWeek & Recurrence.DOW_SAT) != 0);
			}
			break;
		case Recurrence.TYPE_MONTHLY:
			repetition.setSelection(2);
			monthly_every.setText(String.valueOf(recurrence.interval));
			// The fixed-day radio is checked only when a day of month is stored; otherwise the
			// date's day stays in the field.
			monthly_every_radio.setChecked(recurrence.dayOfMonth != 0);
			monthly_regenerate.setChecked(recurrence.regenerate);
			if (recurrence.dayOfMonth != 0)
				monthly_every_day.setText(String.valueOf(recurrence.dayOfMonth));
			monthly_on_every_day.setChecked(false);
			break;
		case Recurrence.TYPE_MONTHLY_NTH:
			repetition.setSelection(2);
			monthly_every.setText(String.valueOf(recurrence.interval));
			monthly_on_every_day.setChecked(recurrence.dayOfWeek != 0);
			monthly_regenerate.setChecked(recurrence.regenerate);
			if (recurrence.dayOfWeek != 0) {
				// weekOfMonth 0 falls back to the first position.
				monthly_on_every.setSelection(recurrence.weekOfMonth == 0 ? 0
						: recurrence.weekOfMonth - 1);
				monthly_weekday.setSelection(getDayOfWeekIndex(recurrence.dayOfWeek));
			}
			monthly_every_radio.setChecked(false);
			break;

		case Recurrence.TYPE_YEARLY:
			repetition.setSelection(3);
			yearly_every.setChecked(recurrence.dayOfMonth != 0);
			yearly_regenerate.setChecked(recurrence.regenerate);
			if (recurrence.dayOfMonth != 0) {
				// monthOfYear 1 to 12 becomes positions 0 to 11, with 0 treated as January.
				yearly_month.setSelection(recurrence.monthOfYear == 0 ? 0
						: recurrence.monthOfYear - 1);
				yearly_day.setText(String.valueOf(recurrence.dayOfMonth));
			}
			yearly_on_every.setChecked(false);
			break;

		case Recurrence.TYPE_YEARLY_NTH:
			repetition.setSelection(3);
			yearly_on_every.setChecked(recurrence.dayOfWeek != 0);
			yearly_regenerate.setChecked(recurrence.regenerate);
			if (recurrence.dayOfWeek != 0) {
				yearly_month.setSelection(recurrence.monthOfYear == 0 ? 0
						: recurrence.monthOfYear - 1);
				yearly_on_every_day.setSelection(recurrence.weekOfMonth == 0 ? 0
						: recurrence.weekOfMonth - 1);
				yearly_on_every_week.setSelection(getDayOfWeekIndex(recurrence.dayOfWeek));
			}
			yearly_every.setChecked(false);
			break;
		}

		// Runs last so that visibility and enabled state match the selection just made.
		updateType();

		// Stored at the end, so getDayOfWeekIndex above saw the value that was already in the
		// field.
		this.recurrence = recurrence;
	}

	/**
	 * Builds a new Recurrence from the visible widgets and also stores it in the field; with the
	 * switch off it returns null.
	 */
	private Recurrence getRecurrence() {

		if (!enabled.isChecked()) {
			recurrence = null;
			return null;
		}

		recurrence = new Recurrence();
		// Non-numeric text falls back to "0".
		recurrence.occurrences = Tools.getInteger(occurrences.getText().toString(),
				"0");

		// Null when no end date has been picked or it was cleared.
		recurrence.until = (Date) untildate.getTag();

		switch (repetition.getSelectedItemPosition()) {
		case 0: // Daily
			recurrence.type = Recurrence.TYPE_DAILY;
			recurrence.interval = StringClass.stringToInt(daily_every.getText()
					.toString());
			recurrence.regenerate = daily_regenerate.isChecked();
			break;
		case 1: // Weekly
			recurrence.type = Recurrence.TYPE_WEEKLY;
			recurrence.interval = StringClass.stringToInt(weekly_every.getText()
					.toString());
			recurrence.regenerate = weekly_regenerate.isChecked();
			recurrence.dayOfWeek = 0;
			// When regenerating, no days are stored, so dayOfWeek stays 0.
			if (!weekly_regenerate.isChecked()) {
				if (weekly_sun.isChecked())
					recurrence.dayOfWeek |= Recurrence.DOW_SUN;
				if (weekly_mon.isChecked())
					recurrence.dayOfWeek |= Recurrence.DOW_MON;
				if (weekly_tue.isChecked())
					recurrence.dayOfWeek |= Recurrence.DOW_TUE;
				if (weekly_wed.isChecked())
					recurrence.dayOfWeek |= Recurrence.DOW_WED;
				if (weekly_thu.isChecked())
					recurrence.dayOfWeek |= Recurrence.DOW_THU;
				if (weekly_fri.isChecked())
					recurrence.dayOfWeek |= Recurrence.DOW_FRI;
				if (weekly_sat.isChecked())
					recurrence.dayOfWeek |= Recurrence.DOW_SAT;
			}
			break;
		case 2: // Monthly
			recurrence.interval = StringClass.stringToInt(monthly_every.getText()
					.toString());
			recurrence.regenerate = monthly_regenerate.isChecked();
			// The nth-weekday radio decides between TYPE_MONTHLY_NTH and TYPE_MONTHLY; with
			// regenerate checked the day fields are zeroed.
			if (monthly_on_every_day.isChecked()) {
				recurrence.type = Recurrence.TYPE_MONTHLY_NTH;
				if (monthly_regenerate.isChecked()) {
					recurrence.dayOfWeek = 0;
					recurrence.weekOfMonth = 0;
				} else {
					// Position 0 to 4 becomes week 1 to 5.
					recurrence.weekOfMonth = monthly_on_every
							.getSelectedItemPosition() + 1;
					recurrence.dayOfWeek = getDayOfWeekFromIndex(monthly_weekday
							.getSelectedItemPosition());
				}
			} else {
				recurrence.type = Recurrence.TYPE_MONTHLY;
				if (monthly_regenerate.isChecked()) {
					recurrence.dayOfMonth = 0;
				} else {
					recurrence.dayOfMonth = StringClass.stringToInt(monthly_every_day.getText()
							.toString());
				}
			}
			break;
		case 3: // Yearly
			// The yearly panel has no interval field, so the interval is fixed at 1.
			recurrence.interval = 1;
			recurrence.monthOfYear = yearly_month.getSelectedItemPosition() + 1;
			recurrence.regenerate = yearly_regenerate.isChecked();
			if (yearly_on_every.isChecked()) {
				recurrence.type = Recurrence.TYPE_YEARLY_NTH;
				if (yearly_regenerate.isChecked()) {
					recurrence.weekOfMonth = 0;
					recurrence.dayOfWeek = 0;
					// Regenerating drops the month as well as the weekday.
					recurrence.monthOfYear = 0;
				} else {
					recurrence.weekOfMonth = yearly_on_every_day
							.getSelectedItemPosition() + 1;
					recurrence.dayOfWeek = getDayOfWeekFromIndex(yearly_on_every_week
							.getSelectedItemPosition());
				}
			} else {
				recurrence.type = Recurrence.TYPE_YEARLY;
				if (yearly_regenerate.isChecked()) {
					recurrence.monthOfYear = 0;
					recurrence.dayOfMonth = 0;
				} else {
					recurrence.dayOfMonth = StringClass.stringToInt(yearly_day.getText()
							.toString());
				}
			}
			break;
		}

		return recurrence;
	}

	// Maps a weekday spinner index to dayOfWeek bits
	private int getDayOfWeekFromIndex(int i) {
		// Inverse of the spinner layout built in createView: 0 gives no days, 1 gives 62 (Monday
		// to Friday), 2 gives 65 (Saturday and Sunday), 3 to 9 give Sunday to Saturday as single
		// bits.
		switch (i) {
		case 0:
			return 0;
		case 1:
			return 62;
		case 2:
			return 65;
		case 3:
			return Recurrence.DOW_SUN;
		case 4:
			return Recurrence.DOW_MON;
		case 5:
			return Recurrence.DOW_TUE;
		case 6:
			return Recurrence.DOW_WED;
		case 7:
			return Recurrence.DOW_THU;
		case 8:
			return Recurrence.DOW_FRI;
		case 9:
			return Recurrence.DOW_SAT;
		}

		// Positions outside 0 to 9 also give no days.
		return 0;
	}

	/**
	 * Holds a target view and opens a DatePickerDialog for it; setTag must be called before show,
	 * because show casts the tag to a View.
	 */
	public class DatePickerFragment implements
			DatePickerDialog.OnDateSetListener {
		public Object tag;
		View mView;
		Calendar cal;

		EditorClass editor;

		public void show(FragmentManager supportFragmentManager, String string) {

			// The target view's own tag holds the current Date, or null.
			mView = (View) tag;
			cal = Calendar.getInstance();

			Date initialDate = (Date) mView.getTag();
			// With no date yet, the picker opens on today with the time cleared.
			if (initialDate == null) {
				Tools.clearTime(cal);
				initialDate =  cal.getTime();
			}
			cal.setTime(initialDate);

			int weekStart = settings.getInt("_week_start", -1);

	        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, 
	        			cal.get(Calendar.YEAR), 
	        			cal.get(Calendar.MONTH), 
	        			cal.get(Calendar.DAY_OF_MONTH), false);

			datePickerDialog.setVibrate(false);
			datePickerDialog.setCloseOnSingleTapDay(true);
			// Uses the same "_week_start" setting as the weekday rows.
			Tools.setDatePickerFirstDayOfWeek(datePickerDialog, weekStart);

	        datePickerDialog.show(supportFragmentManager,string);

		}

		@Override
		public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear,
				int dayOfMonth) {

			// A year of 0 clears the end date; any other value stores the picked day as a Date on
			// the view.
			if (year != 0) {
				cal.set(year, monthOfYear, dayOfMonth);
				mView.setTag(cal.getTime());
			} else
				mView.setTag(null);

			// The round trip reads the new tag as recurrence.until and rewrites the date text from
			// it.
			setRecurrence(getRecurrence());
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}
	}

}
