/*
 * Robolectric tests of the alarm screen, alarm creation and incoming alarm pushes. open builds
 * AlarmActivity from an intent carrying an operation id and one boolean extra, and text and member
 * read its views. push fills the PUSH template, hands it to PushServiceUtil and then drains the
 * started services through runServices, which runs only NotificationService. notifications reads
 * what the shadow NotificationManager holds. Most tests log in first; the push tests do not.
 */
package org.drariria;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.processbutton.iml.ActionProcessButton;

import io.realm.Realm;

import org.drariria.activities.MainActivity;
import org.drariria.activities.alarm.AlarmActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.db.Alarm;
import org.drariria.services.AudioPlayerService;
import org.drariria.services.NotificationService;
import org.drariria.util.DbUtil;
import org.drariria.util.PushServiceUtil;
import org.drariria.web.json.JsonUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm screen, create alarm, incoming alarm. */
public class AlarmTest extends AppTestBase {
    private static AlarmActivity open(String operationId, String flag) {
        // The flag is put as true under the given key, next to the operation id that names the
        // alarm to show.
        Intent intent = new Intent().putExtra("operation_id", operationId).putExtra(flag, true);
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String member(AlarmActivity a, int i) {
        ListView list = a.findViewById(R.id.lvAlarmedUsers);
        // Measure and layout at 480 by 800 make the ListView create its rows; getChildAt counts
        // only rows that fit and are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(i);
        // Joins name and state with one space, for example "Karl Brandt Zugesagt".
        return ((TextView) row.findViewById(R.id.tvAlarmedUserName)).getText() + " " + ((TextView) row.findViewById(R.id.tvAlarmedUserState)).getText();
    }

    @Test
    public void alarmScreenShowsAlarmAndSendsAnswer() throws Exception {
        login("chef", "geheim");
        AlarmActivity a = open("501", "");
        // The alarm loads in the background, so the test waits for its title instead of reading it
        // right away.
        waitFor(() -> text(a, R.id.tvAlarmTitle).equals("B3 Brand Wohnhaus"));
        assertEquals("Rauchentwicklung aus dem Dachgeschoss, Personen vermisst", text(a, R.id.tvAlarmText));
        assertEquals("01.05.24 12:30", text(a, R.id.tvAlarmTime));
        assertEquals("Vollalarm", text(a, R.id.tvAlarmGroups));
        assertEquals("Karl Brandt Zugesagt", member(a, 0));
        assertEquals("Max Mustermann Alarmiert", member(a, 1));
        // Rejecting is expected to raise a toast, set REJECTED on the server and in the local
        // alarm, and request a stop of AudioPlayerService.
        a.findViewById(R.id.btReject).performClick();
        waitFor(() -> "Abgesagt".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("REJECTED", server.getParticipantState("501", "101"));
        assertEquals("REJECTED", DbUtil.getAlarm("501").getState());
        assertEquals(AudioPlayerService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());

        // not alarmed for 502: the server refuses, the message shows, nothing is stored
        AlarmActivity b = open("502", "");
        waitFor(() -> text(b, R.id.tvAlarmTitle).equals("TH Ölspur"));
        b.findViewById(R.id.btAccept).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Keine Berechtigung", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The local state stays null because the server refused the answer.
        assertNull(DbUtil.getAlarm("502").getState());
    }

    @Test
    public void extrasAndStatusBroadcastsAreFollowed() throws Exception {
        login("chef", "geheim");
        // Fetches alarm 503 from the server, then stores it under another title, so the local copy
        // differs from the server's until a refresh.
        Alarm old = AlarmApp.getAuthWebClient().getOperation("20", "503");
        old.setTitle("Alt");
        DbUtil.updateAlarm(old);
        AlarmActivity a = open("503", "should_stop_audio");
        // The should_stop_audio extra makes the screen stop the audio service at once.
        assertEquals(AudioPlayerService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        // Draining the started services first makes the next read below return the request that
        // the second screen sent.
        runServices();
        open("503", "should_clear_notification");
        // The should_clear_notification extra starts a service with the CLEAR action.
        assertEquals("CLEAR", shadowOf(a).getNextStartedService().getAction());
        // the alarm is of the organization not chosen in the drawer
        AlarmActivity b = open("503", "should_refresh");
        // With should_refresh the screen reloads the alarm from the server. Title and store both
        // change, while the screen opened earlier still shows the old title.
        waitFor(() -> text(b, R.id.tvAlarmTitle).equals("Türöffnung"));
        assertEquals("Türöffnung", DbUtil.getAlarm("503").getTitle());
        assertEquals("Alt", text(a, R.id.tvAlarmTitle));
        assertEquals("Lena Schulz Alarmiert", member(b, 1));

        // a status change as the websocket push stores and announces it
        JSONObject user = new JSONObject("{\"member_id\":\"103\",\"first_name\":\"Lena\",\"last_name\":\"Schulz\",\"state\":\"REJECTED\"}");
        // Writes member 103's REJECTED participation into Realm directly; the broadcasts below
        // then decide which screen reloads it.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(JsonUtil.parseOperationParticipation("503", user)));
        Broadcasts.sendAlarmstatusChangedBroadcast(b, "501", "103", "REJECTED");
        // A condition that is already true idles the main looper once, enough to deliver the
        // broadcast for alarm 501, which must not change the row shown for 503.
        waitFor(() -> true);
        assertEquals("Lena Schulz Alarmiert", member(b, 1));
        Broadcasts.sendAlarmstatusChangedBroadcast(b, "503", "103", "REJECTED");
        // A broadcast for the screen's own alarm makes the row show the stored REJECTED state.
        waitFor(() -> member(b, 1).equals("Lena Schulz Abgesagt"));
    }

    @Test
    public void createAlarmReachesGroupAndOpensIt() throws Exception {
        login("chef", "geheim");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait ends once the group progress view exists and is gone, which marks the alarm
        // groups as loaded.
        for (int i = 0; i < 2; i++) { // the second time chosen while shown
            main.handleSelectDrawerItem(((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(R.id.alarm_create));
            waitFor(() -> main.findViewById(R.id.pbLoadingAlarmgroupsProgress) != null
                    && main.findViewById(R.id.pbLoadingAlarmgroupsProgress).getVisibility() == View.GONE);
        }
        ActionProcessButton create = main.findViewById(R.id.btAlarmCreate);
        create.performClick();
        // Clicking without a chosen group leaves the button's progress at 0.
        assertEquals(0, create.getProgress());
        main.findViewById(R.id.selectAlarmGroup).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Vollalarm, Atemschutz]", dialog.getItems().toString());
        dialog.setSelectedIndex(1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Atemschutz", text(main, R.id.selectAlarmGroup));
        create.performClick();
        // With a group but no title, the progress is expected to become -1.
        waitFor(() -> create.getProgress() == -1);
        ((EditText) main.findViewById(R.id.etTitle)).setText("Brand Scheune");
        create.performClick();
        create.performClick(); // while the create runs
        // Runs every AsyncTask queued by the two clicks, then their results on the main looper,
        // before the counts are checked.
        finishBackgroundTasks();
        assertEquals(100, create.getProgress());
        List<String> inbox = server.getInbox("102");
        assertEquals(3, inbox.size());
        // Inbox 101 stays at 501 and 503, so the new alarm reached only group 102's inbox, whose
        // last entry is its id.
        assertEquals(Arrays.asList("501", "503"), server.getInbox("101"));
        // Clicking after success opens AlarmActivity for the alarm just created.
        create.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(inbox.get(2), next.getStringExtra("operation_id"));
    }

    /**
     * Template for a push with id 777, department 10 and one alarm group; its first %s fills the
     * title, and the second fills is_silent without quotes, so the boolean becomes a JSON literal.
     */
    private static final String PUSH = "{\"operation_id\":\"777\",\"department_id\":\"10\",\"alarmed\":\"2024-06-01T08:00:00\","
            + "\"title\":\"%s\",\"text\":\"Funkenflug\",\"is_silent\":%s,\"alarm_groups\":[{\"id\":\"31\",\"name\":\"Vollalarm\"}]}";

    /** Pushes the alarm, runs the notification services it starts and returns the names of the started services. */
    private static List<String> push(String title, boolean silent) throws Exception {
        String json = String.format(PUSH, title, silent);
        // The silent flag is parsed from the same JSON and passed beside the parsed alarm.
        PushServiceUtil.handleAlarmMessage(JsonUtil.parseAlarmPushMessageToR(json), JsonUtil.parseAlarmPushMessageIsSilent(json));
        return runServices();
    }

    private static List<String> runServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Loops until no started service intent is left; services started while one is running are
        // drained in the same loop.
        while ((intent = shadowOf(AlarmApp.getInstance()).getNextStartedService()) != null) {
            // Records the short class name relative to the package, such as
            // ".services.NotificationService".
            started.add(intent.getComponent().getShortClassName());
            // Only NotificationService intents are run, by building the service and delivering the
            // intent once; the others are only recorded.
            if (intent.getComponent().getClassName().equals(NotificationService.class.getName()))
                Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        }
        return started;
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) AlarmApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newAlarmIsStoredNotifiedAndRings() throws Exception {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        AlarmApp.getPreferences().edit().putString("alarm_ringtone", ringtone.toString()).commit();
        // Registers the ringtone URI with ShadowMediaPlayer, with a 1000 ms duration and no
        // preparation delay, so a player can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AlarmApp.getInstance(), ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A non-silent new alarm starts NotificationService, then AudioPlayerService.
        assertEquals(Arrays.asList(".services.NotificationService", ".services.AudioPlayerService"), push("B2 Kaminbrand", false));
        assertEquals("B2 Kaminbrand", DbUtil.getAlarm("777").getTitle());
        Notification n = notifications().get(0);
        // The expected text ends with a comma and space after the single group name.
        assertEquals("Alarmierung für: Vollalarm, ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("777", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("operation_id"));

        // A started AudioPlayerService must not stop itself and must hold the latest wake lock
        // until it is destroyed.
        ServiceController<AudioPlayerService> player = Robolectric.buildService(AudioPlayerService.class).create().startCommand(0, 1);
        assertFalse(shadowOf(player.get()).isStoppedBySelf());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        player.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void silentRepeatedAndChangedPushes() throws Exception {
        // A silent push starts only NotificationService but still posts one notification.
        assertEquals(Arrays.asList(".services.NotificationService"), push("B2 Kaminbrand", true));
        assertEquals(1, notifications().size());
        NotificationService.clear(AlarmApp.getInstance());
        runServices();
        assertEquals(0, notifications().size());
        // The same alarm pushed again unchanged posts no notification and starts no audio service.
        assertEquals(Arrays.asList(".services.NotificationService"), push("B2 Kaminbrand", false));
        assertEquals(0, notifications().size());
        // A changed title posts an update notification and overwrites the stored title.
        assertEquals(Arrays.asList(".services.NotificationService"), push("B2 Kaminbrand Dach", false));
        assertEquals("Einsatz aktualisiert", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("B2 Kaminbrand Dach", DbUtil.getAlarm("777").getTitle());
        NotificationService.clear(AlarmApp.getInstance());
        // Only the operation id changes, to 77, and a new-alarm notification is expected for it.
        String json = String.format(PUSH, "B1", false).replace("\"777\"", "\"77\""); // its id is part of 777's
        PushServiceUtil.handleAlarmMessage(JsonUtil.parseAlarmPushMessageToR(json), false);
        runServices();
        assertEquals("Alarmierung für: Vollalarm, ", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
