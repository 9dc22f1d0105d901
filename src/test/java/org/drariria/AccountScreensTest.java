/*
 * Robolectric tests of the information and settings screens that MainActivity shows from its
 * navigation drawer. Each test first logs in through the base class's login screen, then builds
 * MainActivity and opens drawer entries with select, which returns the fragment then shown in the
 * main content frame. The tests check the account and organization data loaded from the server,
 * the dialog shown when the server is stopped, the settings summaries and the ten-tap developer
 * mode switch, and the effect of the colour scale setting on the alarm list's status icons.
 */
package org.drariria;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import org.drariria.activities.MainActivity;
import org.drariria.application.AlarmApp;
import org.drariria.fragments.AlarmAppPreferenceFragment;
import org.drariria.model.classes.MemberRightsData;
import org.drariria.model.db.Alarm;
import org.drariria.util.DateUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Information, settings. */
public class AccountScreensTest extends AppTestBase {
    /**
     * Calls the activity's own drawer handler with the real menu item from the navigation view. It
     * returns whatever fragment then fills the content frame, through an unchecked cast, so a
     * wrong expected type fails with a ClassCastException where the caller assigns the result.
     */
    static <F> F select(MainActivity main, int entry) {
        main.handleSelectDrawerItem(((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(entry));
        // Idling the main looper lets the posted fragment transaction run; without it the lookup
        // below can return the previous fragment or null.
        shadowOf(Looper.getMainLooper()).idle();
        return (F) main.getFragmentManager().findFragmentById(R.id.fragMainContent);
    }

    private static MainActivity main() {
        // setup drives the activity through create, start and resume, so its views and drawer
        // exist before the tests use them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void informationShowsAccountAndRolesFromServer() throws Exception {
        login("chef", "geheim");
        MemberRightsData rights = new MemberRightsData();
        rights.setAllowedSmsReceiver(true);
        // The rights object only turns on the SMS receiver flag; the asserts below expect that
        // flag checked on the second organization row, whose alarm manager box is unchecked.
        AlarmApp.getAuthWebClient().setRightsList("20", "101", rights);
        MainActivity main = main();
        select(main, R.id.informations);
        // Loops the main looper until the second stored organization reports no alarm manager
        // right, which marks the server's answer as handled.
        waitFor(() -> !AlarmApp.getUserR().getOrganizations().get(1).isAlarmManager());
        select(main, R.id.informations); // chosen again while shown
        assertEquals("Karl Brandt", text(main, R.id.full_name));
        assertEquals("chef", text(main, R.id.tvUsername));
        assertEquals("chef@ff-drariria.de", text(main, R.id.tvEmail));
        // The expected text is built with the same DateUtil formatter from the stored token's
        // expiry date, so the check does not depend on the date itself.
        assertEquals(DateUtil.shortDateFormat(AlarmApp.getUserR().getAuthToken().getExpiryDate()), text(main, R.id.auth_token_validity));
        RecyclerView list = main.findViewById(R.id.rvOrganizations);
        // Without measure and layout the RecyclerView creates no child rows and getChildCount
        // stays 0; the 1000 by 2000 area leaves room for both organization rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("FF Drariria-Mitte", ((TextView) list.getChildAt(0).findViewById(R.id.tvOrganisationName)).getText());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cbIsAlarmManager)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.cbIsAlarmManager)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.cbIsAllowedSMSReceiver)).isChecked());
    }

    @Test
    public void informationShowsConnectionDialogWhenServerFails() throws Exception {
        login("chef", "geheim");
        server.stop();
        TelephonyManager phone = (TelephonyManager) AlarmApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the shadow telephony manager an entry for the default data subscription and
        // reports mobile data as on. This sets up the device state under which the dialog below is
        // expected.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        MainActivity main = main();
        select(main, R.id.informations);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The two organizations stored at login are still there after the failed request.
        assertEquals(2, AlarmApp.getUserR().getOrganizations().size());
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK", first.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // After OK closes the first dialog, choosing the entry again must raise a new dialog,
        // which is why the wait below also checks that it is not the first one.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        select(main, R.id.informations);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != first);
    }

    /**
     * Finds the list row whose adapter item is the same Preference object as the one for the key
     * (compared by identity) and clicks that position, passing the position as the row id too. If
     * no row matches, nothing is clicked.
     */
    private static void tap(AlarmAppPreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference(key))
                list.performItemClick(null, i, i);
    }

    @Test
    public void settingsShowVersionPermissionAndTenTapsTurnOnDeveloperMode() throws Exception {
        login("chef", "geheim");
        // The ringtone value is written before the screen is built, so the summary asserted below
        // is derived from it.
        AlarmApp.getPreferences().edit().putString("alarm_ringtone", "").commit();
        MainActivity main = main();
        AlarmAppPreferenceFragment settings = select(main, R.id.settings);
        assertEquals("Lautlos", settings.findPreference("alarm_ringtone").getSummary());
        assertEquals("1.0", settings.findPreference("version").getSummary());
        Preference storage = settings.findPreference("permission_access_storage");
        assertTrue(storage.getSummary().toString().endsWith(" nicht erteilt"));
        shadowOf(AlarmApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Advancing one second of looper time runs the work that the screen posted, which
        // refreshes the storage summary after the permission is granted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(storage.getSummary().toString().endsWith(": erteilt"));

        assertNull(settings.findPreference("developer_mode"));
        MenuItem developerEntry = ((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(R.id.developerOptionsMenu);
        // Nine taps must leave developer mode off. The tenth tap sets the preference, adds the
        // developer_mode entry and shows the drawer entry.
        for (int i = 0; i < 9; i++) tap(settings, "version");
        assertFalse(AlarmApp.getPreferences().getBoolean("developer_mode", false));
        assertFalse(developerEntry.isVisible());
        tap(settings, "version");
        assertTrue(AlarmApp.getPreferences().getBoolean("developer_mode", false));
        assertNotNull(settings.findPreference("developer_mode"));
        assertTrue(developerEntry.isVisible());
        // Selecting settings again yields the fragment now shown. Six taps on it only raise the
        // toast, because the mode is already on.
        settings = select(main, R.id.settings);
        for (int i = 0; i < 6; i++) tap(settings, "version");
        assertEquals("Entwickler Modus ist schon aktiviert", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lays out the alarm list and returns the drawable resource id that the first row's status
     * image was created from, as recorded by the Robolectric shadow.
     */
    private static int statusIcon(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_alarmlist);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ImageView icon = list.getChildAt(0).findViewById(R.id.ivStatus);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void highContrastColourScaleChangesAlarmListIcons() throws Exception {
        login("chef", "geheim");
        MainActivity main = main();
        // The refresh menu item loads the alarms from the server; the wait ends once Realm holds
        // both of them.
        shadowOf(main).clickMenuItem(R.id.refresh_list);
        waitFor(() -> Realm.getDefaultInstance().where(Alarm.class).count() == 2);
        // Passing through settings and back to the alarm list makes the first icon read follow the
        // same route as the second one, after the scale changes.
        select(main, R.id.settings);
        select(main, R.id.alarm_list);
        assertEquals(R.drawable.alarm_state, statusIcon(main));
        AlarmAppPreferenceFragment settings = select(main, R.id.settings);
        ((ListPreference) settings.findPreference("alarmapp_color_scale")).setValue("HIGH_CONTRAST");
        // Choosing the alarm list again after the new colour scale value is set makes its rows
        // show the high-contrast drawable.
        select(main, R.id.alarm_list);
        assertEquals(R.drawable.bar_high_contrast, statusIcon(main));
    }
}
