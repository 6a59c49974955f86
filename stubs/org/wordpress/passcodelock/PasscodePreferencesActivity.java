// Stand-in for org.wordpress.passcodelock.PasscodePreferencesActivity, which no registry serves: a plain screen
// to set, change or turn off a passcode, kept as a SHA-256 hash in the default shared preferences. PasscodeLock
// locks the app with it; PasscodeUnlockActivity asks for it.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasscodePreferencesActivity extends Activity {

    static final String KEY = "passcode_lock_hash";
    private static final int MIN_LENGTH = 4;

    private SharedPreferences mPrefs;
    private LinearLayout mLayout;
    private EditText mCurrent;
    private EditText mNew;
    private EditText mRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean set = mPrefs.contains(KEY);
        mLayout = form(this);
        // With a passcode set, changing or turning it off asks for the current one first.
        mCurrent = set ? field(mLayout, "Current passcode") : null;
        mNew = field(mLayout, set ? "New passcode" : "Passcode");
        mRepeat = field(mLayout, "Repeat passcode");
        button(mLayout, set ? "Change passcode" : "Turn passcode on").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        if (set) button(mLayout, "Turn passcode off").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentMatches()) done(mPrefs.edit().remove(KEY), "Passcode turned off");
            }
        });
        setContentView(mLayout);
    }

    /** The plain form of this screen and of PasscodeUnlockActivity: fields and buttons one below the other. */
    static LinearLayout form(Activity activity) {
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    static EditText field(LinearLayout layout, String hint) {
        EditText field = new EditText(layout.getContext());
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(field);
        return field;
    }

    static Button button(LinearLayout layout, String text) {
        Button button = new Button(layout.getContext());
        button.setText(text);
        layout.addView(button);
        return button;
    }

    /** Whether code is the passcode that is set. */
    static boolean matches(SharedPreferences prefs, String code) {
        return hash(code).equals(prefs.getString(KEY, null));
    }

    private boolean currentMatches() {
        if (mCurrent == null || matches(mPrefs, mCurrent.getText().toString())) return true;
        mCurrent.setError("Wrong passcode");
        return false;
    }

    private void save() {
        if (!currentMatches()) return;
        String code = mNew.getText().toString();
        if (code.length() < MIN_LENGTH) {
            mNew.setError("At least " + MIN_LENGTH + " digits");
        } else if (!code.equals(mRepeat.getText().toString())) {
            mRepeat.setError("The passcodes differ");
        } else {
            done(mPrefs.edit().putString(KEY, hash(code)), "Passcode set");
        }
    }

    private void done(SharedPreferences.Editor edit, String message) {
        edit.apply();
        // The user who sets or turns off the passcode is in the app already.
        PasscodeLock.sUnlocked = true;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    private static String hash(String code) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
