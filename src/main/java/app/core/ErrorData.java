/*
 * Builds the JSON body of an error report. reason is mandatory, while code, category, message and
 * stack trace are added only when present. One constructor derives these from a Throwable, the
 * other from a reason and an ErrorCategory, and both go through putFields.
 */
package app.core;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorData {

    /**
     * Package-private, so the built object is reachable within app.core without an accessor.
     */
    final JSONObject json = new JSONObject();

    public ErrorData(String reason, final Throwable t) {
        final String code = t.getClass().getName();
        if (reason == null) {
            // A missing reason is made from the simple class name. A hyphen goes before each
            // capital that follows a character that is neither a capital nor a hyphen, then the
            // name is lowercased. IllegalStateException gives illegal-state-exception, while
            // IOException gives ioexception.
            reason = code.substring(t.getClass().getName().lastIndexOf('.') + 1)
                    .replaceAll("([^\\-A-Z])([A-Z])", "$1-$2").toLowerCase(Locale.US);
        }

        putFields(reason, code, null, t.toString(), Log.getStackTraceString(t));
    }

    public ErrorData(final String reason, final ErrorCategory category) {
        this.putFields(reason, null, category.toString(), null, null);
    }

    private void putFields(String reason, final String code, final String category, final String message, final String stackTrace) {
        // Only the category constructor can pass null here. The reason becomes empty and an error
        // is logged, with a stack trace that points at the caller.
        if (reason == null) {
            reason = "";
            Logger2.error("Upstream.ErrorData", "ErrorData is missing mandatory 'reason' field!");
            Logger2.error("Upstream.ErrorData",
                    Log.getStackTraceString(new Exception("ErrorData is missing mandatory field 'reason'!")));
        }

        try {
            json.put("reason", reason);

            if (code != null) {
                json.put("code", code);
            }
            if (category != null) {
                json.put("category", category);
            }
            if (message != null) {
                json.put("message", message);
            }
            if (stackTrace != null) {
                json.put("stack_trace", stackTrace);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * toString lowercases the name, so NETWORK is stored as "network".
     */
    public enum ErrorCategory {
        CRASH, NETWORK, MEMORY, DISK, PERMISSION, USER, OTHER;

        @Override
        public final String toString() {
            return super.toString().toLowerCase(Locale.US);
        }
    }
}
