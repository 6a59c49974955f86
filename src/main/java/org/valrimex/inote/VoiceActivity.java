/*
 * Adds an item by voice: the activity launches the platform speech recognizer, shows the first
 * result in an editable dialog with a five-second countdown, and creates the item when the
 * countdown ends, OK is pressed or the dialog is dismissed. Several of these paths can fire for
 * the same dialog, so the finished flag lets each round save at most once. Try again clears the
 * round and relaunches recognition, while Cancel or a failed or empty recognition just closes the
 * activity. The timer field doubles as a marker: while it is null no countdown has been shown, so
 * onResume launches recognition.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

import org.valrimex.library.LocaleHelper;
import org.valrimex.library.PreferenceWrapper;

public class VoiceActivity extends Activity {
    /**
     * Request code that ties the recognizer's reply to onActivityResult.
     */
    public static final int QUICK_ADD_VOICE = 5;
    public static final String SHORTCUT_VOICE_ACTION = "org.valrimex.inote.SHORTCUT_VOICE";

    CountDownTimer timer;
    /**
     * Set once a round has saved, been cancelled or been restarted; saveVoice returns at once
     * while it is true.
     */
    boolean finished=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and language are applied before super.onCreate so the activity is created with
        // them.
        SharedPreferences sp= PreferenceWrapper.getDefaultSharedPreferences(this);
        ThemeClass.processSkin(this, null, sp);
        LocaleHelper.processLanguage(this, null, sp);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Runs after recognition returns; it resets finished for the new round and replaces timer,
     * which every button and listener below cancels.
     */
    private void processCountDown(String text) {
        finished=false;
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        View view=getLayoutInflater().inflate(R.layout.voice_progress, null);
        final ProgressWheel wheel=(ProgressWheel)view.findViewById(R.id.progress_wheel);
        wheel.spin();
        final TextView countdown=(TextView)view.findViewById(R.id.countdown);
        final EditText message=(EditText)view.findViewById(R.id.message);
        message.setText(text);
        // Touching the text stops the countdown so the user can edit without it saving; returning
        // false lets the EditText still handle the touch.
        message.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                timer.cancel();
                wheel.stopSpinning();
                return false;
            }
        });
        builder.setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        timer.cancel();
                        saveVoice(message.getText().toString());
                    }
                })
                .setNeutralButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    // Sets finished before the dialog closes so its dismiss listener does not save
                    // the text, then relaunches recognition 100 ms later.
                    public void onClick(DialogInterface dialog, int id) {
                        timer.cancel();
                        finished=true;
                        Handler handler=new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getVoice();
                            }
                        }, 100);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        timer.cancel();
                        finished=true;
                        finish();
                    }
                });
        final AlertDialog dialog=builder.show();
        // Back, a tap outside and OK all dismiss the dialog, so this is where most rounds save;
        // after OK's own save the finished flag turns this call into a no-op.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                timer.cancel();
                saveVoice(message.getText().toString());
            }
        });
        timer=new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The remaining time is divided as a long, so the fraction is dropped before
                // rounding: 3,950 ms left shows 3.
                countdown.setText(String.valueOf(Math.round(millisUntilFinished/1000)));
            }
            public void onFinish() {
                try {
                    // Dismissing also fires the listener above, which saves first; the saveVoice
                    // call below then returns because finished is already set.
                    dialog.dismiss();
                } catch(Exception e) { }
                saveVoice(message.getText().toString());
            }
        };
        timer.start();
    }

    private void getVoice() {
        try {
            Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // If no recognizer is installed, startActivityForResult throws and the activity just
            // closes.
            startActivityForResult(intent, QUICK_ADD_VOICE);
        } catch(Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void saveVoice(String text) {
        String folder_id=null;
        if (finished) return;
        finished=true;

        // Empty text creates nothing but still closes the activity; when the intent has no
        // folder_id extra, null is passed on.
        if (text!=null && text.length()>0) {
            folder_id = getIntent().getStringExtra("folder_id");
            ItemObject.createNewItem(this, folder_id, text, "");
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // start recognition
        if (timer==null) {
            // Runs only before the first countdown: onActivityResult is delivered before onResume,
            // so after a reply timer is already set by processCountDown.
            getVoice();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Anything but a successful reply with at least one transcript ends the activity without
        // saving.
        if (requestCode == QUICK_ADD_VOICE && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
                processCountDown(thingsYouSaid.get(0));
                return;
            }
        }
        finish();
    }
}
