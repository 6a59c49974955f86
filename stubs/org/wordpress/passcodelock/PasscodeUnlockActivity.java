// Stand-in for the passcode lock library's prompt, which no registry serves: asks for the passcode that
// PasscodePreferencesActivity set; the right one unlocks the app (PasscodeLock), a wrong one is refused. Back leaves
// the app locked, in the background.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PasscodeUnlockActivity extends Activity {

    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        mCode = new EditText(this);
        mCode.setHint("Passcode");
        mCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(mCode);
        Button unlock = new Button(this);
        unlock.setText("Unlock");
        unlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unlock();
            }
        });
        layout.addView(unlock);
        setContentView(layout);
    }

    private void unlock() {
        String hash = PasscodePreferencesActivity.hash(mCode.getText().toString());
        if (hash.equals(PreferenceManager.getDefaultSharedPreferences(this).getString(PasscodePreferencesActivity.KEY, null))) {
            PasscodeLock.sUnlocked = true;
            finish();
        } else {
            mCode.setText("");
            mCode.setError("Wrong passcode");
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
