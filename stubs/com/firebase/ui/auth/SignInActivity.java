// Stand-in for FirebaseUI's sign-in screen: e-mail and name fields and a "Sign in" button, built in code.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

/** Ids: e-mail android.R.id.text1, name android.R.id.text2, button android.R.id.button1. */
public class SignInActivity extends Activity {

    static final String EXTRA_THEME = "theme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);

        final EditText email = new EditText(this);
        email.setId(android.R.id.text1);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText name = new EditText(this);
        name.setId(android.R.id.text2);
        name.setHint("Name");
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(name);
        layout.addView(signIn);
        setContentView(layout);

        signIn.setOnClickListener(v -> {
            String mail = email.getText().toString().trim();
            String displayName = name.getText().toString().trim();
            if (mail.isEmpty()) {
                email.setError("Enter your e-mail");
                return;
            }
            // Any non-empty e-mail signs in at once in this stub, with no password or account
            // check, unlike FirebaseUI, which authenticates with the chosen provider.
            FirebaseAuth.getInstance().signIn(mail, displayName.isEmpty() ? mail.split("@")[0] : displayName);
            setResult(RESULT_OK);
            finish();
        });
    }
}
