/*
 * Tests MainActivity's drawer entries, organization header and warning bars after a login made
 * with the inherited helpers. main() builds a new activity on each call, so a second call shows
 * what the first left in preferences or the database. select sends a menu item straight to
 * handleSelectDrawerItem, and bars and roles turn visibilities into short strings, so a single
 * assert covers a whole state. Logout paths are checked on the server's device list, the Realm
 * user and registrations, and the started and stopped components.
 */
package org.drariria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import org.drariria.activities.LoginActivity;
import org.drariria.activities.MainActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.db.Organization;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.services.WebSockPushService;
import org.drariria.util.PushServiceUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out, organization switch, warning bars, feedback: the main screen and its drawer. */
public class MainScreenTest extends AppTestBase {
    private static MainActivity main() {
        // Builds and sets up a new activity each time; the tests rely on this to see whether
        // stored choices carry over.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void select(MainActivity main, int id) {
        // Calls the drawer handler directly with the menu item, without opening the drawer.
        main.handleSelectDrawerItem(drawer(main).findItem(id));
    }

    private static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nvView)).getMenu();
    }

    /** Visibility of the FCM, doze, priority and ringtone bars, in that order ("1" = shown). */
    private static String bars(MainActivity main) {
        // Example: "1100" means the FCM and doze bars are shown while the priority and ringtone
        // bars are hidden.
        String s = "";
        for (int id : new int[]{R.id.fcm_migration_toolbar, R.id.battery_optimizations_warning,
                R.id.app_priority_information, R.id.ringtone_not_accessible_warning})
            s += main.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
        return s;
    }

    private static String roles(MainActivity main) {
        // Three booleans joined in the order members, join requests, alarm create; for example
        // "falsefalsetrue" shows only the alarm entry.
        return "" + drawer(main).findItem(R.id.members).isVisible() + drawer(main).findItem(R.id.join_requests).isVisible()
                + drawer(main).findItem(R.id.alarm_create).isVisible();
    }

    private void loginWithFcm() throws Exception {
        // Storing the FCM token first makes login register both an fcma and a websock device,
        // which the assert on two devices below depends on.
        AlarmApp.getInstance().getSharedPreferences("_", 0).edit().putString("fb", "fcm-token-chef").commit();
        login("chef", "geheim");
        assertEquals(2, server.getDevices("101").size());
    }

    @Test
    public void logoutUnregistersEveryPushWipesDataAndOpensLogin() throws Exception {
        loginWithFcm();
        MainActivity main = main();
        select(main, R.id.log_out);
        waitFor(() -> main.isFinishing());
        // After logout the server holds no devices for member 101, the user and every local push
        // registration are gone, the websock service is stopped and login is opened.
        assertTrue(server.getDevices("101").isEmpty());
        assertNull(AlarmApp.getUserR());
        assertEquals(0, Realm.getDefaultInstance().where(PushServiceRegistration.class).count());
        assertEquals(WebSockPushService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedLogoutShowsServerMessageAndResetsApp() throws Exception {
        loginWithFcm();
        // The stored token is changed and the auth web client deleted before the screen is built;
        // the logout that follows is refused by the server.
        Realm.getDefaultInstance().executeTransaction(r -> AlarmApp.getUserR().getAuthToken().setToken("vergessen"));
        AlarmApp.deleteAuthWebClient();
        MainActivity main = main();
        select(main, R.id.log_out);
        waitFor(() -> main.isFinishing());
        assertEquals("Nicht angemeldet", ShadowToast.getTextOfLatestToast());
        // The server refused, so both devices remain on it, yet the local user is still removed.
        assertEquals(2, server.getDevices("101").size());
        assertNull(AlarmApp.getUserR());
        // This login screen is started through the application in a new cleared task, not through
        // the activity as after a normal logout.
        Intent login = shadowOf(AlarmApp.getInstance()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void organizationSwitchChangesHeaderAndRoleEntries() throws Exception {
        login("chef", "geheim");
        // The second organization loses staff manager, so switching to it hides members and join
        // requests while alarm create stays visible.
        Realm.getDefaultInstance().executeTransaction(r -> AlarmApp.getUserR().getOrganizations().get(1).setStaffManager(false));
        MainActivity main = main();
        TextView organization = main.findViewById(R.id.organization);
        assertEquals(View.VISIBLE, main.findViewById(R.id.organizationToggle).getVisibility());
        assertEquals("truetruetrue", roles(main));
        organization.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getItems().size());
        // The RecyclerView is measured and laid out by hand because it creates no view holders
        // until layout, and findViewHolderForAdapterPosition returns null without them.
        dialog.getRecyclerView().measure(0, 0);
        dialog.getRecyclerView().layout(0, 0, 500, 500);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("FF Drariria-Nord", organization.getText().toString());
        // Picking position 1 makes the organization with id "20" current and puts its name in the
        // header.
        assertEquals("20", AlarmApp.getCurrentOrganization().getId());
        assertEquals("falsefalsetrue", roles(main));
    }

    @Test
    public void plainMemberHasNoRoleEntriesAndNoOrganizationToggle() throws Exception {
        login("max", "passwort1");
        MainActivity main = main();
        // For this account the toggle is gone, no role entries show, and tapping the header opens
        // no dialog.
        assertEquals(View.GONE, main.findViewById(R.id.organizationToggle).getVisibility());
        assertEquals("falsefalsefalse", roles(main));
        main.findViewById(R.id.organization).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void warningBarsFollowPrecedenceAndHideChoicesAreRemembered() throws Exception {
        login("chef", "geheim");
        MainActivity main = main();
        // Precedence check: "1100" shows doze ahead of priority and ringtone; each hide brings up
        // the next bar (1010, then 1001), so only one of the last three shows at a time.
        assertEquals("1100", bars(main));
        main.findViewById(R.id.btHideRequestDeactivateDoze).performClick();
        assertEquals("1010", bars(main));
        main.findViewById(R.id.btHideRequestHighPriority).performClick();
        assertEquals("1001", bars(main));
        main.findViewById(R.id.btHideRingtoneNotAvailableWarning).performClick();
        assertEquals("1000", bars(main));
        // Hiding the ringtone bar stores false under this key; the new activity still showing
        // "1000" proves that the hides are remembered.
        assertFalse(AlarmApp.getPreferences().getBoolean(MainActivity.SHOULD_SHOW_RINGTONE_NOT_AVAILABLE_WARNING, true));
        assertEquals("1000", bars(main()));
    }

    @Test
    public void dozeBarGoesWhenOptimizationsAreIgnoredAndReadableRingtoneGivesNoBar() throws Exception {
        login("chef", "geheim");
        // A one-byte file gives the ringtone a readable URI, and with the priority info turned
        // off, doze is the only bar left among the three.
        File tone = new File(AlarmApp.getInstance().getFilesDir(), "ton.ogg");
        try (FileOutputStream out = new FileOutputStream(tone)) {
            out.write(1);
        }
        AlarmApp.getPreferences().edit().putString("alarm_ringtone", Uri.fromFile(tone).toString())
                .putBoolean(MainActivity.SHOULD_SHOW_PRIORITY_INFO, false).commit();
        MainActivity main = main();
        main.findViewById(R.id.btRequestDeactivateDoze).performClick();
        // The doze button asks Android to ignore battery optimizations and hides its bar right
        // away.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("1000", bars(main));
        // Once the system reports the app as ignoring optimizations, 7 s of looper time pass and
        // the bar stays hidden.
        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("1000", bars(main));
        // Deleting the file makes the ringtone unreadable, so a new screen shows the ringtone bar
        // again as "1001".
        tone.delete();
        assertEquals("1001", bars(main()));
    }

    @Test
    public void fcmMigrationButtonRegistersFcmOnServer() throws Exception {
        login("chef", "geheim");
        // The token is stored after login, so no fcma registration exists yet and the migration
        // bar appears.
        AlarmApp.getInstance().getSharedPreferences("_", 0).edit().putString("fb", "fcm-token-neu").commit();
        MainActivity main = main();
        main.findViewById(R.id.btFcmMigrateNow).performClick();
        // The FCM bar hides at once on the click; the server registration finishes later, which is
        // why the next line waits.
        assertEquals("0", bars(main).substring(0, 1));
        waitFor(() -> PushServiceUtil.hasRegistration("fcma"));
        assertEquals("fcm-token-neu", PushServiceUtil.getRegistration("fcma").getPushRegistrationId());
        assertTrue(server.getDevices("101").toString().contains("\"registration_id\":\"fcm-token-neu\""));
        // With fcma registered, a new screen keeps the FCM bar hidden.
        assertEquals("0", bars(main()).substring(0, 1));
    }

    @Test
    public void feedbackOpensEmailChooser() throws Exception {
        login("chef", "geheim");
        MainActivity main = main();
        select(main, R.id.feedback);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Feedback wraps an ACTION_SEND with exactly one recipient address inside a chooser.
        assertEquals(1, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }
}
