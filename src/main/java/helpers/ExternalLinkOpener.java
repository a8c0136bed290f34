package helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import reporting.ErrorReporter;

/**
 * Opens a web link in the browser the user has.
 */
public class ExternalLinkOpener {

    /**
     * An address without a scheme is opened as https. A device with no browser reports the error
     * and nothing opens; true only when a browser was started.
     */
    public static boolean open(Context context, String url, ErrorReporter reporter) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        String link = url.trim();
        if (!link.contains("://")) {
            link = "https://" + link;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            if (reporter != null) {
                reporter.report(e);
            }
            return false;
        }
    }
}
