package helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import reporting.ErrorReporter;
import utils.PhoneDialer;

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


    /**
     * A "tel:" link opens the dialer with its number.
     */
    public static void openPhone(Context context, String url) {
        PhoneDialer.dial(context, Uri.decode(url.substring("tel:".length())));
    }

    /**
     * A "mailto" link opens a mail app addressed as the link says.
     */
    public static void openEmail(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * A "callto:" link (Skype and the like) goes to the app that handles it, else to the dialer.
     */
    public static void openCallTo(Context context, String url, ErrorReporter reporter) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (reporter != null) {
                reporter.report(e);
            }
            PhoneDialer.dial(context, Uri.decode(url.substring("callto:".length())));
        }
    }

    /**
     * An "intent:" link starts the intent it describes; a "market" link opens the store.
     */
    public static void openIntent(Context context, String url, ErrorReporter reporter) {
        try {
            Intent intent = url.startsWith("intent")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (java.net.URISyntaxException | ActivityNotFoundException e) {
            if (reporter != null) {
                reporter.report(e);
            }
        }
    }

    /**
     * A web link, opened in the browser.
     */
    public static void openLink(Context context, String url, ErrorReporter reporter) {
        open(context, url, reporter);
    }
}
