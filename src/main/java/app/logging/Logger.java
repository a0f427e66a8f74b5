package app.logging;

import android.content.Context;
import android.util.Log;

import app.core.AppContextHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The app's log: each line goes to the system log and, once a context is known, is appended to
 * client.log in the app's files directory, which the migration client sends as diagnostics.
 */
public final class Logger {

    private static final String FILE_NAME = "client.log";
    private static Writer writer;

    private Logger() {
    }

    public static void d(String tag, String message) { debug(tag, message); }

    public static void i(String tag, String message) { info(tag, message); }

    public static void w(String tag, String message) { warn(tag, message); }

    public static void e(String tag, String message) { error(tag, message); }

    public static void log(String tag, String message) { info(tag, message); }

    public static void warning(String tag, String message) { warn(tag, message); }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
        write("T", tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        write("D", tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        write("I", tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
        write("W", tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message);
    }

    /** The path of the log file, or null while no context is known. */
    public static String getLogDirectory() {
        File file = logFile();
        return file == null ? null : file.getAbsolutePath();
    }

    public static synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    private static File logFile() {
        Context context = AppContextHolder.getContext();
        return context == null ? null : new File(context.getFilesDir(), FILE_NAME);
    }

    private static synchronized void write(String level, String tag, String message) {
        try {
            if (writer == null) {
                File file = logFile();
                if (file == null) {
                    return;
                }
                writer = new FileWriter(file, true);
            }
            writer.write(level + "/" + tag + ": " + message + "\n");
            writer.flush();
        } catch (IOException e) {
            writer = null;
        }
    }
}
