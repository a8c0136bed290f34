package com.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

import settings.AppSettings;

/**
 * Sign-in: the user's phone number. When the sign-in is required the screen cannot be left
 * without it; otherwise back closes it.
 */
public class AuthActivity extends AppCompatActivity {

    public static final String EXTRA_REQUIRED = "required";

    public static void start(Context context, boolean required) {
        Intent intent = new Intent(context, AuthActivity.class).putExtra(EXTRA_REQUIRED, required);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.auth_title);
        phoneInput = new EditText(this);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setHint(R.string.auth_phone_hint);
        String phone = AppSettings.getInstance().getPhone();
        if (phone != null) {
            phoneInput.setText(phone);
        }
        Button signIn = new Button(this);
        signIn.setText(R.string.auth_sign_in);
        signIn.setOnClickListener(view -> onSignIn());
        content.addView(title);
        content.addView(phoneInput);
        content.addView(signIn);
        setContentView(content);
    }

    private void onSignIn() {
        String phone = AppSettings.getInstance().normalizePhone(phoneInput.getText().toString());
        if (phone == null || phone.isEmpty()) {
            phoneInput.setError(getString(R.string.auth_phone_error));
            return;
        }
        AppSettings.getInstance().setPhone(phone);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_REQUIRED, false) && !AppSettings.getInstance().isAuthorized()) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }
}
