/*
 * Saves a spoken note to self. If the launching intent already carries note text, as extracted by
 * WearableMessageService.getNoteToSelfText, the activity passes that text straight to
 * WearableMessageService with the note-to-self command and closes. Otherwise it shows a card
 * layout and launches the system speech recognizer. On a successful result, it forwards the first
 * recognized phrase to the same service in the same way, then closes.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.view.CardFrame;
import android.support.wearable.view.CardScrollView;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends Activity {
	
	/**
	 * Tags the recognizer launch so onActivityResult can tell its reply apart from others.
	 */
	private static final int SPEECH_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String text = WearableMessageService.getNoteToSelfText(intent);
		if (text != null) {
			Log.d(WearableMessageService.class.getName(), "Note to self '" + text + "' intent, starting service");
			Intent sintent = new Intent(this, WearableMessageService.class);
			sintent.putExtra("command", WearableMessageService.COMMAND_NOTE_TO_SELF);
			sintent.putExtra(Intent.EXTRA_TEXT, text);
			startService(sintent);
			// Finishing before any setContentView call means this path never shows a screen.
			finish();
		} else {
	        setContentView(R.layout.activity_main);
	        
	        CardScrollView csv = findViewById(R.id.card_scroll_view);
	        csv.setCardGravity(Gravity.BOTTOM);
	        
	        CardFrame frame = findViewById(R.id.card_frame);
	        frame.setExpansionEnabled(true);
	        frame.setExpansionDirection(CardFrame.EXPAND_DOWN);

	        displaySpeechRecognizer();
		}
    }

	private void displaySpeechRecognizer() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		startActivityForResult(intent, SPEECH_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed recognition saves nothing and leaves the card screen open.
		if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
			List<String> results = data.getStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS);
			// Takes only the first entry, which the recognizer ranks as its best match.
			String text = results.get(0);
			if (text != null) {
				// save note
				Intent intent = new Intent(this, WearableMessageService.class);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				intent.putExtra("command", WearableMessageService.COMMAND_NOTE_TO_SELF);
				startService(intent);
				Toast.makeText(this, R.string.saving_note, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}

}
