package utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import reporting.ErrorReporter;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the phone's dialer with a number.
 */
public class PhoneDialer {

    /**
     * Opens the dialer with the number typed in; the user presses call. Nothing happens for an
     * empty number or a device without a dialer.
     */
    public static void dial(Context context, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Calls the driver or the dispatcher: the same as dial, the user confirms the call.
     */
    public static void call(Context context, String phone) {
        dial(context, phone);
    }


    /**
     * The numbers of a list separated by commas, semicolons or line breaks, trimmed, empty ones
     * left out: "+1 555, +1 556" gives "+1 555" and "+1 556". Null gives an empty list.
     */
    public static List<String> formatPhones(String phones) {
        List<String> result = new ArrayList<>();
        if (phones == null) {
            return result;
        }
        for (String phone : phones.split("[,;\\r\\n]+")) {
            if (!phone.trim().isEmpty()) {
                result.add(phone.trim());
            }
        }
        return result;
    }
}
