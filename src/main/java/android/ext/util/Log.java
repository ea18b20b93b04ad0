/*
 * Writes messages to the platform log under one tag and turns exceptions into short readable
 * strings. It can also open a chooser for an email crash report. The report body is either given
 * or filled with a dump of logcat output.
 */
package android.ext.util;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Log {

    private static final String TAG = "App";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(Throwable error) {
        // The throwable is also passed, so the full stack trace is logged after the short form.
        android.util.Log.e(TAG, getThrowableString(error), error);
    }

    /** Short form for the user: the exception's simple class name and its message. */
    public static String getThrowableString(Throwable error) {
        String message = error.getLocalizedMessage();
        String name = error.getClass().getSimpleName();
        // For example, an IOException with the message "closed" gives "IOException: closed".
        return message != null ? name + ": " + message : name;
    }

    /**
     * Opens the mail chooser. recipients is a comma-separated list; a null body is replaced by
     * this process's log.
     */
    public static void sendCrashReport(Context context, String recipients, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // recipients must be non-null; spaces around the commas are dropped, so " a , b " gives
        // ["a", "b"].
        intent.putExtra(Intent.EXTRA_EMAIL, recipients.trim().split("\\s*,\\s*"));
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body != null ? body : getLog());

        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK lets the chooser start from a context that is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static String getLog() {
        StringBuilder buf = new StringBuilder();
        try {
            // -d dumps the buffered log and exits, so the read loop ends; -v time adds timestamps.
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    buf.append(line).append('\n');
                }
            } finally {
                // The reader is closed even when a read throws.
                reader.close();
            }
        } catch (Exception e) {
            // On any failure the stack trace takes the place of the log, so the report still
            // opens.
            buf.append(android.util.Log.getStackTraceString(e));
        }
        return buf.toString();
    }
}
