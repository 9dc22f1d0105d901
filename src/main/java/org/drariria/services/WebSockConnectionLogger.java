/*
 * Appends timestamped connection-event codes to a log file in the app's files directory through
 * one shared, lazily created instance. Each static Log method prefixes a short code with the
 * current local time and passes it to log. Before each write, log checks the file size, and once
 * it passes 50,000 bytes the file is renamed to the backup name, replacing any older backup, and a
 * fresh file is opened. getLogfileContent reads only the current file, not the backup.
 */
package org.drariria.services;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.drariria.util.LogEx;

/**
 * Logs connection events of the WebSocket client.
 */
public class WebSockConnectionLogger {
    /**
     * The current log file and its append-mode writer; moveLogFile sets both to null, and
     * createLogFile sets them again.
     */
    File file;
    BufferedWriter writer;
    String TAG = "ConnectionLogger";
    Context ctxt;

    /**
     * Created on the first getLogger call and kept for the process lifetime, holding the context
     * from that first call.
     */
    private static WebSockConnectionLogger logger = null;

    private WebSockConnectionLogger(Context context) {
        ctxt = context;
        createLogFile();
    }

    /**
     * Rotation is checked before writing, so a file can exceed the limit by one message. Flushing
     * after each line makes the entry visible to getLogfileContent at once, and any failure is
     * only logged.
     */
    public void log(String message) {
        try {
            if (isNewLogfileRequired()) {
                moveLogFile();
                createLogFile();
            }
            writer.write(message);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Joins lines with "\r\n", including after the last line, so an empty file yields "".
     */
    public static String getFileContents(final File file) throws IOException {
        final InputStream inputStream = new FileInputStream(file);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder stringBuilder = new StringBuilder();

        boolean done = false;

        while (!done) {
            final String line = reader.readLine();
            done = (line == null);

            if (line != null) {
                stringBuilder.append(line);
                stringBuilder.append("\r\n");
            }
        }

        reader.close();
        inputStream.close();

        return stringBuilder.toString();
    }

    /**
     * A missing file raises an IOException, which is logged, and "" is returned.
     */
    public static String getLogfileContent(Context ctxt) {
        try {
            File file = new File(ctxt.getFilesDir(), "mqtt_log_0.txt");
            return getFileContents(file);
        } catch (IOException e) {
            LogEx.info("Failed to retrieve log");
            LogEx.exception(e);
        }
        return "";
    }

    private boolean isNewLogfileRequired() {
        // The limit is 50,000 bytes; for example, a 50,001-byte file is rotated before the next
        // write.
        return file.length() > 50 * 1000;
    }

    /**
     * FileWriter in append mode keeps earlier entries when a new instance reopens an existing
     * file.
     */
    private void createLogFile() {
        file = new File(ctxt.getFilesDir(), "mqtt_log_0.txt");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            writer = new BufferedWriter(new FileWriter(file, true));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Deleting the old backup first means only one backup is ever kept. This method leaves file
     * and writer null, so createLogFile must run before the next write, as log does.
     */
    public void moveLogFile() {
        File moveFile = new File(ctxt.getFilesDir(), "mqtt_log_1.txt");
        if (moveFile.exists()) {
            moveFile.delete();
        }
        file.renameTo(moveFile);
        try {
            if (writer != null) writer.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        file = null;
        writer = null;
    }

    private static WebSockConnectionLogger getLogger(Context context) {
        if (logger == null) {
            logger = new WebSockConnectionLogger(context);
        }
        return logger;
    }

    private static void LogLine(Context context, String message) {
        // For example, the code "CR" is written as the date, the 24-hour time and then "CR",
        // separated by spaces.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        message = df.format(now) + " " + message;
        getLogger(context).log(message);
    }

    /**
     * The short codes written by this method and the ones below are the only markers in the log,
     * so a reader of getLogfileContent output must know them.
     */
    public static void LogReconnectEvent(Context context) {
        LogLine(context, "RE");
    }

    public static void LogConnected(Context context) {
        LogLine(context, "CONNECTED");
    }

    public static void LogWakelockAquire(Context context) {
        LogLine(context, "WLA");
    }

    public static void LogWakelockRelease(Context context) {
        LogLine(context, "WLR");
    }

    public static void LogErrorEvent(Context context) {
        LogLine(context, "ERR");
    }

    public static void LogConnectRequest(Context context) {
        LogLine(context, "CR");
    }

    public static void LogConnectEvent(Context context) {
        LogLine(context, "CE");
    }

    public static void LogDisconnectEvent(Context context) {
        LogLine(context, "DISCONNECT EVENT");
    }

    public static void LogDisconneted(Context context) {
        LogLine(context, "DISCONNECTED");
    }

    public static void LogKeepAliveReceived(Context context) {
        LogLine(context, "OK");
    }

    public static void LogMessageReceived(Context context) {
        LogLine(context, "MSG");
    }
}
