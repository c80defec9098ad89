/*
 * Central SDK logger that sends each message to up to three sinks: a timestamped line appended to
 * a text file on external storage, logcat under a fixed tag prefix, and a broadcast limited to the
 * host app's own package. init must run first: it keeps a weak reference to the application
 * context and caches the logcat and broadcast switches from SharedPrefUtils. Until then, or after
 * the context is collected, the file and broadcast sinks do nothing, and logcat stays off because
 * its switch defaults to false. The file switch is read from preferences on every write instead of
 * being cached, so setFileLogsEnabled takes effect on the next message. ReadFile returns the whole
 * log file as one string.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class LogEventsUtils {

    /**
     * Prepended to logcat tags and to broadcast message text.
     */
    private static String mPrefix = "[XPush]-";
    /**
     * These two switches are cached by init and are not refreshed when preferences change later;
     * calling init again re-reads them.
     */
    private static boolean mLogIntents;
    private static boolean mLogs;

    /**
     * A weak reference lets the static holder keep the context without keeping it alive; it is
     * null after a null or failed init.
     */
    private static WeakReference<Context> mContextHolder;

    public static void init(Context context) {

        if (context != null) {
            try {
                // The application context is stored rather than the passed one, so an Activity is
                // never the referent.
                mContextHolder = new WeakReference<Context>(context.getApplicationContext());
                mLogIntents = SharedPrefUtils.getLogIntentsEnabled(context);
                mLogs = SharedPrefUtils.getLogsEnabled(context);
            } catch (NullPointerException e) {
                mContextHolder = null;
                Log.d(mPrefix+"LogEventsUtils", "LogEventsUtils failed to initialise");
            }
        } else {
            mContextHolder = null;
        }
    }

    /**
     * Logcat only; unlike the sendLog methods it never writes to the file or broadcasts.
     */
    public static void lwLog(String tag, String message) {

        if (mLogs) {
            Log.d(mPrefix + tag, message);
        }
    }

    /**
     * For sending info messages out over the SDK
     * @param tag TAG of the calling method (should still be defined)
     * @param message message to be outputted
     */
    public static void sendLogTextMessage(String tag, String message) {
        //Used for file logging
        writeToFile(tag + " - " + message);

        // The file write above runs whatever mLogs says, so file logs are kept even when logcat
        // output is off.
        if (mLogs) {
            Log.d(mPrefix + tag, message);
        }

        if (mContextHolder == null || mContextHolder.get() == null) {
            return;
        }
        // The reference is read again into a local and rechecked because the context can be
        // collected between two get() calls.
        final Context context = mContextHolder.get();
        if (context == null) {
            return;
        }

        // setPackage limits delivery to receivers in the host app; the extra carries the prefixed
        // message without the tag.
        if (mLogIntents) {
            context.sendBroadcast(new Intent(
                    "ie.nordavex.extremepush.action_event_message")
                    .putExtra("extras_message", mPrefix + message)
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * For sending error messages out over the SDK
     * @param tag TAG of the calling method (should still be defined)
     * @param message error message to be displayed
     */
    public static void sendLogErrorMessage(String tag, String message) {
        // Same three sinks as the text version, but logcat is written at error level.
        writeToFile(tag + " - " + message);

        if (mLogs) {
            Log.e(mPrefix + tag, message);
        }

        if (mContextHolder == null || mContextHolder.get() == null) {
            return;
        }
        final Context context = mContextHolder.get();
        if (context == null) {
            return;
        }

        if (mLogIntents) {
            context.sendBroadcast(new Intent(
                    "ie.nordavex.extremepush.action_event_message")
                    .putExtra("extras_message", mPrefix + message)
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * For sending exceptions out over the SDK
     * @param tag TAG of the calling method (should still be defined)
     * @param throwable Exception thrown
     */
    public static void sendLogErrorMessage(String tag, Throwable throwable) {
        // For a bare throwable, its full stack trace string goes to the file and to the broadcast.
        writeToFile(tag + " - " + Log.getStackTraceString(throwable));

        if (mLogs) {
            Log.e(mPrefix + tag, "Exception: ", throwable);
        }

        if (mContextHolder == null || mContextHolder.get() == null) {
            return;
        }
        final Context context = mContextHolder.get();
        if (context == null) {
            return;
        }

        if (mLogIntents) {
            context.sendBroadcast(new Intent(
                    "ie.nordavex.extremepush.action_event_message")
                    .putExtra("extras_message",
                            mPrefix + Log.getStackTraceString(throwable))
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * For sending error messages with their exception out over the SDK
     * @param tag TAG of the calling method (should still be defined)
     * @param message error message to be displayed
     * @param throwable Exception thrown
     */
    public static void sendLogErrorMessage(String tag, String message, Throwable throwable) {
        // In this overload the file gets only the message, the broadcast gets only the stack
        // trace, and logcat gets both.
        writeToFile(tag + " - " + message);

        if (mLogs) {
            Log.e(mPrefix + tag, message, throwable);
        }

        if (mContextHolder == null || mContextHolder.get() == null) {
            return;
        }
        final Context context = mContextHolder.get();
        if (context == null) {
            return;
        }

        if (mLogIntents) {
            context.sendBroadcast(new Intent(
                    "ie.nordavex.extremepush.action_event_message")
                    .putExtra("extras_message",
                            mPrefix + Log.getStackTraceString(throwable))
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * Built once at class load from the external storage root; with the fixed file name below,
     * every write appends to the same single file.
     */
    static final String path = Environment.getExternalStorageDirectory() + "/Documents/";
    static final String fileName = "XPushLogsTxt.txt";
    static final String TAG = "Logging";

    /**
     * Reads the log line by line and rejoins the lines with the platform separator, so the result
     * ends with one; an empty file gives an empty string, and a file that cannot be opened gives
     * null.
     */
    public static String ReadFile() {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        String receiveString = null;
        BufferedReader br = null;
        StringBuilder sb = null;
        try {
            fis = new FileInputStream(new File(path + fileName));
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            sb = new StringBuilder();
            while ((receiveString = br.readLine()) != null) {
                sb.append(receiveString + System.getProperty("line.separator"));
            }
            fis.close();
            receiveString = sb.toString();
            br.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        } finally {
            // The finally block closes all three streams whether or not reading succeeded, so
            // nothing stays open after an exception.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return receiveString;
    }

    /**
     * Returns true only after the line is appended; false when no context is held, file logging is
     * off, or an IO error occurs.
     */
    public static boolean writeToFile(String data) {
        try {
            if (mContextHolder == null || mContextHolder.get() == null) {
                return false;
            }
            if (!SharedPrefUtils.getFileLogsEnabled(mContextHolder.get())) {
                return false;
            }

            // Each line is the timestamp, a tab, the tag and message text, then the platform line
            // separator.
            data = getTimeStamp() + "\t" + data;

            File folder = new File(path);
            // mkdir creates only the last folder and its result is ignored; if the folder is
            // missing, opening the stream throws FileNotFoundException, which is caught below and
            // gives false.
            folder.mkdir();
            File file = new File(path + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // true = append file
            FileOutputStream fos = new FileOutputStream(file, true);

            data += System.getProperty("line.separator");
            try {
                // getBytes uses the platform default charset.
                fos.write(data.getBytes());
            } finally {
                // The stream is closed even when the write fails; the IOException still reaches
                // the catch below and the method returns false.
                fos.close();
            }
            return true;
        } catch (FileNotFoundException ex) {
            Log.d(TAG, ex.getMessage());
        } catch (IOException ex) {
            Log.d(TAG, ex.getMessage());
        }
        return false;
    }

    /**
     * Formats the current time as day-month-year followed by hours, minutes and seconds, using an
     * English-locale Calendar.
     */
    public static String getTimeStamp() {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(System.currentTimeMillis());
        return DateFormat.format("dd-MM-yyyy kk:mm:ss", cal).toString();
    }

    /**
     * Only stores the flag; writeToFile reads it from preferences on each call, so the change
     * applies from the next write.
     */
    public static void setFileLogsEnabled(Context context, boolean status) {
        SharedPrefUtils.setFileLogsEnabled(status, context);
    }
}
