// Stand-in for the Microsoft sign-in page, which cannot be reached here: a plain screen asking for the user's
// e-mail address (filled with the login hint). Sign in returns SignInService's token response, or its error;
// Cancel or Back returns no data.
package org.valrimex.standin.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");
        final Intent request = getIntent();
        final EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(request.getStringExtra(SignInService.EXTRA_LOGIN_HINT));
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            Intent result = new Intent();
            try {
                result.putExtra(SignInService.EXTRA_RESPONSE, SignInService.signIn(
                        request.getStringExtra(SignInService.EXTRA_AUTHORITY), email.getText().toString(),
                        request.getStringExtra(SignInService.EXTRA_SCOPE)));
            } catch (IOException e) {
                result.putExtra(SignInService.EXTRA_ERROR, e.getMessage());
            }
            setResult(RESULT_OK, result);
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(signIn);
        layout.addView(cancel);
        setContentView(layout);
    }
}
