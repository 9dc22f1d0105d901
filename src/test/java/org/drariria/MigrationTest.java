/*
 * Tests the move from the earlier serialized model (org.drariria.model) to the Realm model
 * (model.db), together with the app-update notification and the Realm schema upgrade. save writes
 * objects with Java serialization into the files directory under the file names the migration
 * reads. MigrateActivity then runs the full migration against the server,
 * MigrationHelper.MigrateOperations copies the alarms alone, and AlarmAppMigration is applied
 * directly to a DynamicRealm shaped like each old schema version. Results are flattened into one
 * string per check, so a single assertEquals covers every copied field in order.
 */
package org.drariria;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import org.drariria.activities.MainActivity;
import org.drariria.activities.MigrateActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.AlarmState;
import org.drariria.model.AuthToken;
import org.drariria.model.FireDepartment;
import org.drariria.model.PushServiceRegistration;
import org.drariria.model.User;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.AlarmedUser;
import org.drariria.model.db.FunctionGroup;
import org.drariria.model.db.KeyValuePair;
import org.drariria.model.db.MigrationHelper;
import org.drariria.model.db.Organization;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Data of the earlier version, schema upgrade. */
public class MigrationTest extends AppTestBase {
    private static void save(String file, Object o) throws Exception {
        // try-with-resources closes the stream, so the file holds the complete object when the app
        // reads it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(AlarmApp.getInstance().getFilesDir(), file)))) {
            out.writeObject(o);
        }
    }

    private static void saveUser(AuthToken token, PushServiceRegistration... registrations) throws Exception {
        // An old user with id "1" and department 10, holding the given token and the registrations
        // in a mutable ArrayList.
        save("alarmstore_user.ser", new User("1", "Karl", "Brandt", token, new FireDepartment(10, "alt"), new ArrayList<>(Arrays.asList(registrations))));
    }

    private static void saveAlarms(AlarmState secondState) throws Exception {
        // The first alarm is always ACCEPTED and the second takes the caller's state, so passing
        // null makes the copy fail on the second alarm.
        save("alarmstore_alarms.ser", new ArrayList<>(Arrays.asList(old("501", AlarmState.ACCEPTED), old("502", secondState))));
    }

    private static org.drariria.model.Alarm old(String id, AlarmState state) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("a", "1");
        values.put("b", id);
        // Each old alarm gets date 7, title "T"+id, text "X"+id, values a=1 and b=id, and two
        // alarmed members: the first with two function groups, the second with none.
        return new org.drariria.model.Alarm(id, new Date(7), "T" + id, "X" + id, state, true, values, Arrays.asList(
                new org.drariria.model.AlarmedUser("101", id, "Karl", "Brandt", AlarmState.ACCEPTED, new Date(8), Arrays.asList(
                        new org.drariria.model.FunctionGroup("Gruppenf", "GF", "#c1", "#f1"), new org.drariria.model.FunctionGroup("Masch", "MA", "#c2", "#f2"))),
                new org.drariria.model.AlarmedUser("102", id, "Max", "Muster", AlarmState.REJECTED, new Date(9), new ArrayList<org.drariria.model.FunctionGroup>())));
    }

    @Test
    public void oldUserAndAlarmsAreMigratedAndTheInboxResynced() throws Exception {
        // A real login supplies a token the server accepts, so the migrated user can fetch
        // organizations and later log out.
        AuthToken token = AlarmApp.getWebClient().login("chef", "geheim");
        saveUser(token, new PushServiceRegistration("websock", "ws-1", "dev-1", "801"), new PushServiceRegistration("fcma", "fcm-1", "dev-1", "802"));
        saveAlarms(AlarmState.ALARMED);
        // With only the old files present, MainActivity forwards to MigrateActivity instead of
        // showing the main screen.
        Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(MigrateActivity.class.getName(), next.getComponent().getClassName());
        MigrateActivity m = Robolectric.buildActivity(MigrateActivity.class, next).setup().get();
        m.findViewById(R.id.btStartMigration).performClick();
        // Continue becomes visible only after the background migration has ended successfully.
        waitFor(() -> m.findViewById(R.id.btContinue).getVisibility() == View.VISIBLE);

        org.drariria.model.db.User user = AlarmApp.getUserR();
        // The token is compared with equals, so the string holds just true and not the token
        // itself.
        String s = user.getUserId() + " " + user.getFirstName() + " " + user.getLastName() + " " + user.getAuthToken().getToken().equals(token.GetToken()) + ";";
        for (Organization o : user.getOrganizations()) s += o.getId() + " " + o.getName() + " " + o.isStaffManager() + ";";
        for (org.drariria.model.db.PushServiceRegistration r : Realm.getDefaultInstance().where(org.drariria.model.db.PushServiceRegistration.class).findAll())
            s += r.getPlatform() + " " + r.getPushRegistrationId() + " " + r.getDeviceId() + " " + r.getSmartphoneId() + ";";
        for (Alarm a : Realm.getDefaultInstance().where(Alarm.class).findAll()) s += a.getOperationId() + " " + a.getTitle() + ";";
        // Organizations and alarm titles differ from the old files (department "alt", titles
        // "T501"), so they were fetched from the server; the registrations keep platform, ids,
        // device id and smartphone id.
        assertEquals("1 Karl Brandt true;10 FF Drariria-Mitte true;20 FF Drariria-Nord true;websock ws-1 dev-1 801;fcma fcm-1 dev-1 802;"
                + "501 B3 Brand Wohnhaus;502 TH Ölspur;", s);
        // After migration the server's inbox for member 101 lists both old operation ids, showing
        // that the inbox was resynced.
        assertEquals(Arrays.asList("501", "502"), server.getInbox("101"));

        m.findViewById(R.id.btContinue).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logout through the drawer works with the migrated token and registrations and leaves no
        // user logged in.
        main.handleSelectDrawerItem(((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(R.id.log_out));
        waitFor(main::isFinishing);
        assertFalse(AlarmApp.isUserLoggedIn());
    }

    @Test
    public void failedFetchIsShownAndTheMigrationOfferedAgain() throws Exception {
        saveUser(AlarmApp.getWebClient().login("chef", "geheim"));
        // With the server stopped, the fetch during migration fails.
        server.stop();
        MigrateActivity m = Robolectric.buildActivity(MigrateActivity.class).setup().get();
        m.findViewById(R.id.btStartMigration).performClick();
        // The progress bar being gone marks the end of the attempt; on failure the title shows the
        // failure text, continue stays hidden and start is offered again.
        waitFor(() -> m.findViewById(R.id.pbMigration).getVisibility() == View.GONE);
        assertEquals("Aktualisierung fehlgeschlagen", ((TextView) m.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, m.findViewById(R.id.btContinue).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.btStartMigration).getVisibility());
    }

    @Test
    public void migrateOperationsCopiesEveryAlarmOrNone() throws Exception {
        saveAlarms(null);
        try {
            // The null state throws a NullPointerException; the zero count of alarms and alarmed
            // users shows that the first alarm's copy was not kept either.
            MigrationHelper.MigrateOperations();
            fail();
        } catch (NullPointerException expected) {
            assertEquals(0, Realm.getDefaultInstance().where(Alarm.class).count() + Realm.getDefaultInstance().where(AlarmedUser.class).count());
        }
        saveAlarms(AlarmState.ALARMED);
        // Rewrites the same file with a valid state; this time every alarm is copied.
        MigrationHelper.MigrateOperations();
        String s = "";
        for (Alarm a : Realm.getDefaultInstance().where(Alarm.class).findAll()) {
            s += a.getOperationId() + " " + a.getState() + " " + a.getTitle() + " " + a.getText() + " " + a.getIsAlarmstatusViewer() + " " + a.getAlarmed().getTime();
            for (KeyValuePair p : a.getAdditionalValues()) s += " " + p.getKey() + "=" + p.getValue();
            for (AlarmedUser u : a.getAlarmedUsers()) {
                s += " " + u.getId() + " " + u.getMemberId() + " " + u.getOperationId() + " " + u.getFirstName() + " " + u.getLastName() + " " + u.getState() + " " + u.getAcknowledgeDate().getTime();
                for (FunctionGroup g : u.getFunctionGroups()) s += " " + g.getName() + " " + g.getCode() + " " + g.getBackgroundColor() + " " + g.getForegroundColor();
            }
            s += ";";
        }
        // Alarmed-user ids are memberId:operationId (for example "101:501"), the dates come
        // through as the millis 7, 8 and 9, and the values keep their order a then b.
        assertEquals("501 ACCEPTED T501 X501 true 7 a=1 b=501 101:501 101 501 Karl Brandt ACCEPTED 8 Gruppenf GF #c1 #f1 Masch MA #c2 #f2 102:501 102 501 Max Muster REJECTED 9;"
                + "502 ALARMED T502 X502 true 7 a=1 b=502 101:502 101 502 Karl Brandt ACCEPTED 8 Gruppenf GF #c1 #f1 Masch MA #c2 #f2 102:502 102 502 Max Muster REJECTED 9;", s);
    }

    /** Robolectric keeps the manifest receivers' actions but drops their data scheme: deliver to those it finds. */
    private static void appUpdated(String pkg) {
        // The package: data carries the name of the replaced package.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg));
        // Calls onReceive on each receiver found for the intent, as the system would.
        for (BroadcastReceiver r : shadowOf(AlarmApp.getInstance()).getReceiversForIntent(intent)) r.onReceive(AlarmApp.getInstance(), intent);
    }

    @Test
    public void appUpdateNotifiesLoginOrMigration() throws Exception {
        NotificationManager nm = (NotificationManager) AlarmApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // a manifest receiver gets PACKAGE_REPLACED only below target 26; MY_PACKAGE_REPLACED carries no package
        assertEquals(25, AlarmApp.getInstance().getApplicationInfo().targetSdkVersion);
        assertTrue(shadowOf(AlarmApp.getInstance()).getReceiversForIntent(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).isEmpty());
        // Replacing another package posts nothing.
        appUpdated("com.other");
        assertEquals(0, shadowOf(nm).size());
        appUpdated("org.drariria");
        assertEquals(1, shadowOf(nm).size());
        // With no old data the notification with id 2 asks for login; cancelAll clears it, so the
        // count after the next update covers only the migration notice with id 1.
        assertEquals("AlarmApp Login erforderlich", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        nm.cancelAll();
        saveUser(new AuthToken("t", new Date()));
        appUpdated("org.drariria");
        assertEquals(1, shadowOf(nm).size());
        assertEquals("AlarmApp Datenmigration erforderlich", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Builds a database as it was at the version (one User), migrates it to 11 and lists the classes' fields. */
    private static String upgraded(long version) {
        // A DynamicRealm at the given schema version, built with the fields older versions had:
        // the registrations list below 8, the address fields from 7 and alarmGroups from 9.
        DynamicRealm db = DynamicRealm.getInstance(new RealmConfiguration.Builder().schemaVersion(version).build());
        RealmSchema schema = db.getSchema();
        schema.create("AlarmGroup").addField("id", String.class);
        RealmObjectSchema alarm = schema.create("Alarm").addField("operationId", String.class);
        RealmObjectSchema user = schema.create("User").addField("user_id", String.class);
        if (version < 8) user.addRealmListField("registrations", schema.create("PushServiceRegistration"));
        if (version >= 7) alarm.addField("hasAddress", Boolean.class);
        if (version >= 7) for (String f : "street house_nr city zip country geo_lat geo_lon".split(" ")) alarm.addField(f, String.class);
        if (version >= 9) alarm.addRealmListField("alarmGroups", schema.get("AlarmGroup"));
        // One existing User row, used to see whether the upgrade sets loginCompleted on it.
        DynamicRealmObject me = db.createObject("User");
        // Runs the upgrade steps from the given version up to 11.
        new AlarmAppMigration().migrate(db, version, 11);
        RealmObjectSchema attachment = schema.get("Attachment");
        // Result parts: Alarm fields, User fields, loginCompleted (false when the field is
        // absent), then Attachment's fields and primary key, or "-".
        return alarm.getFieldNames() + " " + user.getFieldNames() + " " + (user.hasField("loginCompleted") && me.getBoolean("loginCompleted"))
                + " " + (attachment == null ? "-" : attachment.getFieldNames() + " " + attachment.getPrimaryKey());
    }

    @Test
    public void schemaUpgradeRunsTheStepsFromTheOldVersionOn() throws Exception {
        String latest = "[operationId, hasAddress, street, house_nr, city, zip, country, geo_lat, geo_lon, alarmGroups, attachments]"
                + " [user_id, loginCompleted] true [id, FileName, DownloadUrl, Size, ExpireDate] id";
        // Starting from 6 or from 9 ends in the same schema: address fields and alarmGroups
        // present, registrations removed, loginCompleted true on the existing user, and Attachment
        // keyed by id.
        assertEquals(latest, upgraded(6));
        assertEquals(latest, upgraded(9));
        // the model holds what the upgrade builds, with its types
        String fields = "";
        // Reflection on the model classes checks that the Java field types match what the upgrade
        // creates.
        for (String f : "hasAddress street geo_lon attachments".split(" ")) fields += Alarm.class.getDeclaredField(f).getType().getSimpleName() + " ";
        for (java.lang.reflect.Field f : org.drariria.model.db.Attachment.class.getDeclaredFields()) fields += f.getName() + ":" + f.getType().getSimpleName() + " ";
        assertEquals("Boolean String String RealmList id:String FileName:String DownloadUrl:String Size:Integer ExpireDate:Date ", fields);
        // From 5 the schema comes out unchanged: only the original fields, no loginCompleted and
        // no Attachment class.
        assertEquals("[operationId] [user_id, registrations] false -", upgraded(5));
    }
}
