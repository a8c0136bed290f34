package utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrenix.taxophone.R;

import java.util.function.IntConsumer;

/**
 * Writing to the service: opens the mail app addressed to it.
 */
public abstract class PhoneDialerHelper {

    /**
     * emails may hold several addresses separated by commas. Without a mail app, onMessage gets
     * the message to show (a string resource).
     */
    public static void sendMail(Context context, String emails, IntConsumer onMessage) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emails.replace(" ", "")));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            onMessage.accept(R.string.feedback_no_app);
        }
    }
}
