/*
 * Checks where starting MainActivity leads: to login when no user is stored, to the main screen
 * with the user's name, organization and alarm list after login, and to MigrateActivity when a
 * serialized User file exists. next reads the first activity MainActivity started from
 * Robolectric's shadow.
 */
package org.drariria;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.drariria.activities.LoginActivity;
import org.drariria.activities.MainActivity;
import org.drariria.activities.MigrateActivity;
import org.drariria.application.AlarmApp;
import org.drariria.fragments.AlarmListFragment;
import org.drariria.model.AuthToken;
import org.drariria.model.FireDepartment;
import org.drariria.model.User;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start routes to login, migration or the main screen. */
public class StartTest extends AppTestBase {
    /**
     * Throws NullPointerException when the activity started nothing.
     */
    private static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutUserMainActivityOpensLogin() {
        // finished in onCreate, so Android neither starts nor resumes it: nothing blank under login
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(LoginActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggedInUserSeesMainScreen() throws Exception {
        login("chef", "geheim");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Karl Brandt", ((TextView) main.findViewById(R.id.username)).getText().toString());
        assertEquals("FF Drariria-Mitte", ((TextView) main.findViewById(R.id.organization)).getText().toString());
        // The main content area must hold the alarm list fragment after startup.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragMainContent) instanceof AlarmListFragment);
    }

    @Test
    public void dataOfTheEarlierVersionOpensMigration() throws Exception {
        // Writes a User object with Java serialization to alarmstore_user.ser in the app's files
        // directory. Its presence is what sends MainActivity to MigrateActivity.
        User old = new User("1", "Karl", "Brandt", new AuthToken("t", new Date()), new FireDepartment(10, "FF Drariria-Mitte"),
                new ArrayList<org.drariria.model.PushServiceRegistration>());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new java.io.File(AlarmApp.getInstance().getFilesDir(), "alarmstore_user.ser")))) {
            out.writeObject(old);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MigrateActivity.class.getName(), next(main));
    }
}
