package reporting;

import android.util.Log;
import java.util.List;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * The app's error and event log. No reporting SDK is served, so everything goes to
 * android.util.Log: errors at ERROR level with their stack trace, messages at INFO, debug output
 * at DEBUG. The tag is the calling class's simple name.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    private static ErrorReporter instance;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    /**
     * Reports a caught error. Null is ignored.
     */
    public void report(Throwable error) {
        if (error != null) {
            Log.e(TAG, String.valueOf(error.getMessage()), error);
        }
    }

    /**
     * Logs an exception that was handled and is not a fault of the app.
     */
    public void logException(Throwable exception) {
        if (exception != null) {
            Log.w(TAG, String.valueOf(exception.getMessage()), exception);
        }
    }

    public void log(Class<?> source, String message) {
        Log.i(tag(source), String.valueOf(message));
    }

    /**
     * Logs a message under a topic, written as "topic: message".
     */
    public void log(Class<?> source, String topic, String message) {
        Log.i(tag(source), topic + ": " + message);
    }

    public void logError(Class<?> source, String message) {
        Log.e(tag(source), String.valueOf(message));
    }

    /**
     * Logs an error under a topic, written as "topic: message".
     */
    public void logError(Class<?> source, String topic, String message) {
        Log.e(tag(source), topic + ": " + message);
    }

    public void logEvent(Class<?> source, String event) {
        Log.i(tag(source), "event: " + event);
    }

    /**
     * Same form as log(source, topic, message).
     */
    public void logMessage(Class<?> source, String topic, String message) {
        log(source, topic, message);
    }

    public void debug(Class<?> source, String message) {
        Log.d(tag(source), String.valueOf(message));
    }

    private static String tag(Class<?> source) {
        return source != null ? source.getSimpleName() : TAG;
    }

    /**
     * The crews of a list for a log line: "[id, id, ...]", "null" for no list.
     */
    public String formatCrews(List<?> crews) {
        if (crews == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("[");
        for (Object item : crews) {
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(item instanceof CrewInfo ? String.valueOf(((CrewInfo) item).getId()) : String.valueOf(item));
        }
        return text.append(']').toString();
    }

    /**
     * Debug output under a topic, written as "topic: message".
     */
    public void debug(Class<?> source, String topic, String message) {
        Log.d(tag(source), topic + ": " + message);
    }
}
