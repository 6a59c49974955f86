package org.valrimex.inote;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Locale;

import org.valrimex.library.PreferenceWrapper;

/**
 * Opened by a reminder's snooze action when the "_snooze_time" preference is "0" (ask each time):
 * the user picks one of the snooze times, or a time of day, and the item is snoozed.
 */
public class SnoozePromptActivity extends AppCompatActivity {

	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra(ServiceJobClass.ITEM_ID);
		final String[] values = getResources().getStringArray(R.array.pref_snooze_time_values);
		String[] entries = getResources().getStringArray(R.array.pref_snooze_time_entries);
		// The first choice, "0", is asking itself; here it picks a time of day.
		entries[0] = getString(R.string.snooze_pick_time);
		new AlertDialog.Builder(this)
				.setTitle(R.string.snooze)
				.setItems(entries, (dialog, which) -> {
					if (which == 0)
						pickTime();
					else
						snooze(values[which]);
				})
				.setOnCancelListener(dialog -> finish())
				.show();
	}

	private void pickTime() {
		Calendar now = Calendar.getInstance();
		TimePickerDialog picker = new TimePickerDialog(this,
				(view, hour, minute) -> snooze(snoozeValue(Calendar.getInstance(), hour, minute)),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
		picker.setOnCancelListener(dialog -> finish());
		picker.show();
	}

	/**
	 * The snoozeItem value for a time of day: the minutes until it when it is later today,
	 * otherwise "n" and HHMM for that time tomorrow.
	 */
	static String snoozeValue(Calendar now, int hour, int minute) {
		int minutes = hour * 60 + minute - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
		if (minutes > 0)
			return String.valueOf(minutes);
		return String.format(Locale.US, "n%02d%02d", hour, minute);
	}

	private void snooze(String minutes) {
		ServiceJobClass.snoozeItem(this, PreferenceWrapper.getDefaultSharedPreferences(this), id, minutes);
		finish();
	}
}
