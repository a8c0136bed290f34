package jk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Whether this device can pay through SBP: an SBP payment opens the bank's page or app for an
 * https link, so some app must handle one.
 */
public class DeviceSupportChecker {

    public boolean isSupported(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.nspk.ru/"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
