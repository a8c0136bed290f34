/*
 * Shows a single line of text chosen from the client info held when the screen opens: owner,
 * member or no family account, with the owner check first so a client flagged as both reads as
 * owner. The callback given to start is kept in a static field and runs once when the screen
 * finishes, then is cleared.
 */
package com.zenrenix.taxophone.ui.family;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import client.ClientInfoManager;

/**
 * The client's family account: whether the client is its owner or a member. The caller's
 * callback runs when the screen closes, so it can refresh the balance.
 */
public class FamilyActivity extends AppCompatActivity {

    /**
     * Static so it reaches the new instance from start; a second start before the first screen
     * closes replaces it.
     */
    private static Runnable onClosed;

    public static void start(Context context, Runnable onDone) {
        onClosed = onDone;
        Intent intent = new Intent(context, FamilyActivity.class);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start one.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.family_title);
        TextView text = new TextView(this);
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null && clientInfo.isFamilyAccountForSuperUser()) {
            text.setText(R.string.family_owner);
        } else if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser()) {
            text.setText(R.string.family_member);
        } else {
            text.setText(R.string.family_none);
        }
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // callback waits for the real close; clearing the field before running it keeps it to one
        // run.
        if (isFinishing()) {
            Runnable callback = onClosed;
            onClosed = null;
            if (callback != null) {
                callback.run();
            }
        }
    }
}
