/*
 * Tests the push paths: FCM messages and tokens, GCM token registration, the websocket push
 * service with its keep-alive alarm, and mailing the connection log. setUp clears the connection
 * logger's static reference and creates, but does not start, a WebSockPushService controller. The
 * tests then call service entry points such as onMessageReceived, onNewToken and onStartCommand
 * directly. Helpers turn started services, logged events and server devices into strings, so
 * checks read in order, and each nextService call consumes one queued start. The keep-alive runs
 * through the saved intent of the scheduled alarm and its receiver, so the whole tick path is
 * covered.
 */
package org.drariria;

import android.app.AlarmManager;
import android.content.*;
import android.net.*;
import android.os.*;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

import org.drariria.activities.MainActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.AlarmGroup;
import org.drariria.model.db.AlarmedUser;
import org.drariria.model.db.KeyValuePair;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.services.*;
import org.drariria.services.gcm.*;
import org.drariria.util.DbUtil;
import org.drariria.util.Device;
import org.drariria.util.PushServiceUtil;
import org.drariria.web.AuthHttpClient;
import org.drariria.web.HttpWebClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** FCM, websocket push, send log file, GCM: the push services' calls into the app are made here. */
public class PushTest extends AppTestBase {
    private AlarmApp app;
    private ServiceController<WebSockPushService> websock;

    @Before
    public void setUp() throws Exception {
        app = AlarmApp.getInstance();
        // the connection logger keeps the first files directory it saw; each test's app has a new one
        Field logger = WebSockConnectionLogger.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
        // Only created here; each test sends its own start or keep-alive commands.
        websock = Robolectric.buildService(WebSockPushService.class).create();
    }

    private String nextService() {
        Intent i = shadowOf(app).getNextStartedService();
        // Returns the short class name plus any operation id, for example
        // ".services.NotificationService 900", or null when nothing is queued.
        return i == null ? null : i.getComponent().getShortClassName() + (i.hasExtra("operation_id") ? " " + i.getStringExtra("operation_id") : "");
    }

    private int logged(String event) {
        // Counts lines ending in " "+event; split with limit -1 keeps the trailing empty piece, so
        // two matching lines give 3 pieces and the result is 2.
        return WebSockConnectionLogger.getLogfileContent(app).split(" " + event + "\r\n", -1).length - 1;
    }

    private static RemoteMessage alarm(String id, String silent) {
        // A single alarm message for department 10, with is_silent taken as given.
        return new RemoteMessage.Builder("x").addData("kind", "alarm").addData("operation_id", id).addData("department_id", "10")
                .addData("alarmed", "2024-06-01T10:00:00").addData("title", "Brand " + id).addData("text", "Text").addData("is_silent", silent).build();
    }

    @Test
    public void fcmAlarmBecomesIncomingAlarmAndRingingHoldsWakeLock() throws Exception {
        AlarmAppFirebaseMessagingService fcm = Robolectric.buildService(AlarmAppFirebaseMessagingService.class).create().get();
        // Before login the alarm is dropped: nothing is stored and no service is started.
        fcm.onMessageReceived(alarm("900", "false"));
        assertNull(DbUtil.getAlarm("900"));
        assertNull(nextService());
        login("chef", "geheim");
        // Clears the services started by login, so nextService sees only what the messages start.
        shadowOf(app).clearStartedServices();
        fcm.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "Ohne Art").build()); // no kind: ignored
        // 900 is not silent and starts a notification followed by the audio player; 901 is silent
        // and starts only its notification.
        fcm.onMessageReceived(alarm("900", "false"));
        fcm.onMessageReceived(alarm("901", "true"));
        assertEquals("Brand 900 Brand 901", DbUtil.getAlarm("900").getTitle() + " " + DbUtil.getAlarm("901").getTitle());
        assertEquals(".services.NotificationService 900", nextService());
        assertEquals(".services.AudioPlayerService", nextService());
        assertEquals(".services.NotificationService 901", nextService());
        assertNull(nextService());
        // One start and destroy of the audio player must leave a WLA line followed later by a WLR
        // line at the end of the log.
        Robolectric.buildService(AudioPlayerService.class).create().startCommand(0, 1).destroy();
        assertTrue(WebSockConnectionLogger.getLogfileContent(app).matches("(?s).* WLA\r\n.* WLR\r\n"));

        // a known alarm, answered and opened (state, members, groups stored), pushed again and then changed
        Realm.getDefaultInstance().executeTransaction(r -> {
            Alarm stored = DbUtil.getAlarm("900");
            stored.setState("ACCEPTED");
            stored.getAlarmedUsers().add(new AlarmedUser());
            stored.getAlarmGroups().add(new AlarmGroup());
            stored.getAdditionalValues().add(new KeyValuePair());
        });
        // The same content pushed again is sent with is_update false.
        fcm.onMessageReceived(alarm("900", "false"));
        assertEquals(false, shadowOf(app).getNextStartedService().getBooleanExtra("is_update", true));
        RemoteMessage changed = alarm("900", "false");
        // Changed text is sent with is_update true; afterwards the text is new while the local
        // state and the one added entry in each list remain.
        changed.getData().put("text", "Neu");
        fcm.onMessageReceived(changed);
        assertEquals(true, shadowOf(app).getNextStartedService().getBooleanExtra("is_update", false));
        Alarm stored = DbUtil.getAlarm("900");
        assertEquals("Neu ACCEPTED 1 1 1", stored.getText() + " " + stored.getState() + " " + stored.getAlarmedUsers().size()
                + " " + stored.getAlarmGroups().size() + " " + stored.getAdditionalValues().size());
    }

    private String devices() {
        String s = "";
        for (JSONObject d : server.getDevices("101"))
            s += d.optString("platform") + " " + d.optString("registration_id").replaceAll("^\\w{8}-.*", "uuid") + " " + d.optString("name") + ", ";
        return s;
    }

    @Test
    public void fcmTokenIsStoredAndReplacesTheServerRegistrationWhenLoggedIn() throws Exception {
        AlarmAppFirebaseMessagingService fcm = Robolectric.buildService(AlarmAppFirebaseMessagingService.class).create().get();
        // Before login the token is only stored locally.
        fcm.onNewToken("fcm-1");
        assertEquals("fcm-1", AlarmAppFirebaseMessagingService.getFcmToken(app));
        login("chef", "geheim");
        String name = Device.name(app);
        // Login registers fcma with the stored token, listed before websock.
        assertEquals("fcma fcm-1 " + name + ", websock uuid " + name + ", ", devices());
        fcm.onNewToken("fcm-2");
        assertEquals("fcm-2", AlarmAppFirebaseMessagingService.getFcmToken(app));
        // the old device id is unregistered first (its websock registration goes with it), then fcma anew
        assertEquals("fcma fcm-2 " + name + ", ", devices());
        assertEquals("fcm-2", PushServiceUtil.getRegistration("fcma").getPushRegistrationId());
        // an old registration the server can't unregister (no device id) still gives way to the new token
        Realm.getDefaultInstance().executeTransaction(r -> PushServiceUtil.getRegistration("fcma").setDeviceId(null));
        fcm.onNewToken("fcm-3");
        // fcma is still replaced, now by "fcm-3".
        assertEquals("fcma fcm-3 " + name + ", ", devices());
    }

    private void gcmRegistration(Intent intent) throws Exception {
        // handleIntent runs the service's work on this thread; finishBackgroundTasks then waits
        // for work it queued.
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, intent).create().handleIntent();
        finishBackgroundTasks();
    }

    @Test
    public void gcmTokenRefreshRegistersAndroidGcmWhenNewOrChangedAndMessagesAreOnlyLogged() throws Exception {
        login("chef", "geheim");
        shadowOf(app).clearStartedServices();
        // onTokenRefresh only starts GcmRegistrationIntentService; its intent is reused for the
        // three runs below.
        Robolectric.buildService(MyInstanceIdListenerService.class).create().get().onTokenRefresh();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GcmRegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        gcmRegistration(intent);
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        assertTrue(devices().endsWith("Android_GCM " + token + " " + Device.name(app) + ", "));
        PushServiceRegistration stored = PushServiceUtil.getRegistration("Android_GCM");
        String smartphoneId = stored.getSmartphoneId();
        assertEquals(token, stored.getPushRegistrationId());
        // The same token again keeps the smartphone id, so nothing is registered anew.
        gcmRegistration(intent);
        assertEquals(smartphoneId, PushServiceUtil.getRegistration("Android_GCM").getSmartphoneId());
        // A stored id of "alt" differs from the token, so the next run registers again and gets a
        // new smartphone id.
        Realm.getDefaultInstance().executeTransaction(r -> stored.setPushRegistrationId("alt"));
        gcmRegistration(intent);
        assertEquals(token, PushServiceUtil.getRegistration("Android_GCM").getPushRegistrationId());
        assertNotEquals(smartphoneId, PushServiceUtil.getRegistration("Android_GCM").getSmartphoneId());

        Bundle data = new Bundle();
        data.putString("kind", "alarm");
        data.putString("operation_id", "905");
        // A GCM alarm message is not acted on: no alarm is stored and no service is started.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("gcm", data);
        assertFalse(DbUtil.doesAlarmExist("905"));
        assertNull(nextService());
        finishBackgroundTasks();
    }

    @Test
    public void sendLogFileMailsTheCurrentConnectionLog() throws Exception {
        login("chef", "geheim");
        // 2500 lines push the log past 50000 bytes: mqtt_log_1.txt ends up larger than that, while
        // the mailed current content stays below it and ends with the keep-alive line.
        for (int i = 0; i < 2500; i++)
            WebSockConnectionLogger.LogConnected(app);
        WebSockConnectionLogger.LogKeepAliveReceived(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nvView);
        assertFalse(drawer.getMenu().findItem(R.id.developerOptionsMenu).isVisible());
        // The preference alone makes the developer menu visible on the existing drawer.
        AlarmApp.getPreferences().edit().putBoolean("developer_mode", true).commit();
        assertTrue(drawer.getMenu().findItem(R.id.developerOptionsMenu).isVisible());
        main.handleSelectDrawerItem(drawer.getMenu().findItem(R.id.sendLogFile));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(WebSockConnectionLogger.getLogfileContent(app), text);
        assertTrue(text.endsWith(" OK\r\n") && text.length() < 50000);
        assertTrue(new File(app.getFilesDir(), "mqtt_log_1.txt").length() > 50000);
    }

    // ---- Websocket push: commands are delivered as Android would, against the stand-in's socket

    private void command(String action) {
        // Delivers the command with startId 1, as the system would on startService.
        websock.get().onStartCommand(new Intent(app, WebSockPushService.class).setAction(action), 0, 1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The keep-alive alarm fires; its receiver's command is delivered to the service. */
    private void keepAlive() {
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The keep-alive alarm repeats every 5 minutes, 300000 ms.
        assertEquals(5 * 60 * 1000, alarm.interval);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WebSockKeepAliveBroadcastReceiver.class.getName(), tick.getComponent().getClassName());
        // The receiver turns the tick into a COMMAND_KEEP_ALIVE start, which is then handed to the
        // service with startId 2.
        new WebSockKeepAliveBroadcastReceiver().onReceive(app, tick);
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(WebSockPushService.COMMAND_KEEP_ALIVE, command.getAction());
        websock.get().onStartCommand(command, 0, 2);
    }

    private String channels() {
        // Replaces the own websock registration id with "own", so the expected list stays fixed.
        return server.getSubscribedChannels().toString().replace(DbUtil.getPushServiceRegistration("websock").getPushRegistrationId(), "own");
    }

    private void connect() throws Exception {
        login("chef", "geheim");
        command(WebSockPushService.COMMAND_START);
        // The connection is made asynchronously, so the test waits for the first CONNECTED entry.
        waitFor(() -> logged("CONNECTED") == 1);
        // Subscribes to the status changes of departments 10 and 20 and to its own registration
        // channel.
        assertEquals("[Department/10/statuschanges, Department/20/statuschanges, Phone/RegistrationId/own]", channels());
    }

    @Test
    public void websockConnectsKeepsAliveReconnectsAndStops() throws Exception {
        connect();
        keepAlive();
        // An answered keep-alive logs OK.
        waitFor(() -> logged("OK") == 1);
        server.stop();
        waitFor(() -> logged("DISCONNECT EVENT") == 1);
        server.start();
        // Points server_url at the restarted server and deletes the auth client before the next
        // keep-alive reconnects.
        AlarmApp.getPreferences().edit().putString("server_url", server.getBaseUrl()).commit();
        AlarmApp.deleteAuthWebClient();
        keepAlive();
        waitFor(() -> logged("CONNECTED") == 2);
        assertTrue(channels().contains("Phone/RegistrationId/own"));
        // Destroying the service unsubscribes every channel and cancels the keep-alive alarm.
        websock.destroy();
        waitFor(() -> server.getSubscribedChannels().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void websockAlarmsAndStatusChangesArrive() throws Exception {
        connect();
        final List<String> changes = new ArrayList<>();
        // Collects each UPDATE_ALARM_STATUS broadcast as "operation member state".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent i) {
                changes.add(i.getStringExtra("operation_id") + " " + i.getStringExtra("member_id") + " " + i.getStringExtra("state"));
            }
        }, new IntentFilter(Actions.UPDATE_ALARM_STATUS));
        shadowOf(app).clearStartedServices();
        // An alarm created through the API reaches the phone over the websocket and starts exactly
        // a notification and the audio player.
        String id = AlarmApp.getAuthWebClient().createAlarm("31", "Brand Scheune", "Vollbrand").getOperations().get(0);
        waitFor(() -> shadowOf(app).getAllStartedServices().size() == 2);
        assertTrue(DbUtil.doesAlarmExist(id));
        assertEquals(".services.NotificationService " + id, nextService());
        assertEquals(".services.AudioPlayerService", nextService());

        // Member 102 answers with its own login; the phone stores the new state under "102:"+id,
        // and the ringing goes on.
        new AuthHttpClient(new HttpWebClient(), new HttpWebClient().login("max", "passwort1")).setAlarmStatus(id, "ACCEPTED");
        waitFor(() -> changes.size() == 1);
        assertEquals(id + " 102 ACCEPTED", changes.get(0));
        assertEquals("ACCEPTED", Realm.getDefaultInstance().where(AlarmedUser.class).equalTo("id", "102:" + id).findFirst().getState());
        assertNull(shadowOf(app).getNextStoppedService());
        // a change of an alarm this phone does not hold is ignored; the own answer from elsewhere stops the ringing
        AlarmApp.getAuthWebClient().setAlarmStatus("503", "ACCEPTED");
        AlarmApp.getAuthWebClient().setAlarmStatus(id, "REJECTED");
        waitFor(() -> changes.size() == 2);
        assertEquals(id + " 101 REJECTED", changes.get(1));
        assertEquals("REJECTED", DbUtil.getAlarm(id).getState());
        assertFalse(DbUtil.doesAlarmExist("503"));
        // The phone user's own REJECTED stops the audio player.
        assertEquals(".services.AudioPlayerService", shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
    }

    /** A start that gives up leaves the service STARTING; it takes commands again after its 60 s timeout. */
    private void startAndGiveUp() throws Exception {
        command(WebSockPushService.COMMAND_START);
        finishBackgroundTasks();
        // No CR entry is logged, so the start never got as far as connecting.
        assertEquals(0, logged("CR"));
        // 61 s is one second past the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void websockDoesNotConnectWithoutUserRegistrationOrNetwork() throws Exception {
        // Without a logged-in user the start gives up.
        startAndGiveUp();
        login("chef", "geheim");
        PushServiceRegistration registration = DbUtil.getPushServiceRegistration("websock");
        // User present but no websock registration: the start gives up again, and the registration
        // is written back afterwards.
        DbUtil.deletePushServiceRegistration("websock");
        startAndGiveUp();
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(registration));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        assertTrue(network.isConnected());
        // With no active network the start gives up as well.
        shadowOf(cm).setActiveNetworkInfo(null);
        startAndGiveUp();
        shadowOf(cm).setActiveNetworkInfo(network);
        // Once the network is back, the keep-alive tick leads to a connection.
        keepAlive();
        waitFor(() -> logged("CONNECTED") == 1);
    }
}
