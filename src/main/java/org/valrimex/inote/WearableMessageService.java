package org.valrimex.inote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.valrimex.library.LogClass;

/**
 * Takes commands from the voice card screen (MainActivity). "/note_to_self" saves EXTRA_TEXT as a new
 * item in the default folder, as the other quick-add entry points do.
 */
public class WearableMessageService extends Service {
	public static final String COMMAND_NOTE_TO_SELF = "/note_to_self";
	/** Text extra of the system's "take a note" action (com.google.android.gms.actions.CREATE_NOTE). */
	static final String EXTRA_NOTE_TEXT = "com.google.android.gms.actions.extra.TEXT";

	/**
	 * The text of a "note to self" (SEND) or "take a note" (CREATE_NOTE) launch, or null when the intent
	 * carries no note, as a plain launch does.
	 */
	public static String getNoteToSelfText(Intent intent) {
		if (intent == null)
			return null;
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (text == null)
			text = intent.getStringExtra(EXTRA_NOTE_TEXT);
		return (text == null || text.trim().length() == 0) ? null : text;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && COMMAND_NOTE_TO_SELF.equals(intent.getStringExtra("command"))) {
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			LogClass.d(WearableMessageService.class, "Note to self: " + text);
			ItemObject.createNewItem(this, null, text, "");
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
