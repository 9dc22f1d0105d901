package org.drariria.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.drariria.util.LogEx;

/**
 * Reads the data the earlier app version left as Java-serialized files in the files directory.
 */
public class AlarmStore {
    public static final String ALARMS_FILE = "alarmstore_alarms.ser";
    public static final String USER_FILE = "alarmstore_user.ser";

    private final Context context;

    public AlarmStore(Context context) {
        this.context = context;
    }

    /**
     * Empty when the file is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    public List<Alarm> getLastAlarms() {
        List<Alarm> alarms = (List<Alarm>) read(ALARMS_FILE);
        return alarms != null ? alarms : new ArrayList<Alarm>();
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public User getUser() {
        return (User) read(USER_FILE);
    }

    /**
     * Removes the earlier version's user and alarms, so a log out does not bring them back.
     */
    public void clear() {
        // The results of delete are ignored. A file that cannot be removed stays, and it is read
        // again later.
        new File(context.getFilesDir(), USER_FILE).delete();
        new File(context.getFilesDir(), ALARMS_FILE).delete();
    }

    /**
     * Any failure is logged and gives null. This includes a class that no longer matches the
     * stored bytes.
     */
    private Object read(String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file is expected after clear() or when nothing was written, so it is not
        // logged.
        if (!file.exists()) return null;
        // try-with-resources closes the stream even when readObject throws.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            LogEx.exception("Lesen von " + fileName + " fehlgeschlagen", e);
            return null;
        }
    }
}
