/*
 * Shows an alarm from Realm at once, can refresh it from the server, and sends the member's accept
 * or reject answer. A local broadcast receiver redraws the member list when a status change for
 * the same operation arrives. It is registered in onCreate and unregistered in onDestroy. Two
 * AsyncTasks do the network calls in the background and touch views and Realm only in
 * onPostExecute, which runs on the UI thread.
 */
package org.drariria.activities.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.drariria.Actions;
import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.model.AlarmState;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.AlarmGroup;
import org.drariria.model.db.AlarmedUser;
import org.drariria.services.NotificationService;
import org.drariria.util.ActivityUtil;
import org.drariria.util.DateUtil;
import org.drariria.util.DbUtil;
import org.drariria.util.IntentUtil;
import org.drariria.util.LogEx;
import org.drariria.util.adapter.BinderAdapter;
import org.drariria.util.adapter.IAdapterBinder;
import org.drariria.web.WebException;

/**
 * Shows one alarm (intent extra "operation_id") with its alarmed members and lets the member answer it.
 */
public class AlarmActivity extends AppCompatActivity {

    /**
     * Key of the alarm on screen, taken from the launching intent; used for Realm lookups, server
     * calls and filtering broadcasts.
     */
    private String operationId;

    private TextView tvAlarmTitle;
    private TextView tvAlarmText;
    private TextView tvAlarmTime;
    private TextView tvAlarmGroups;
    private ListView lvAlarmedUsers;

    private BroadcastReceiver alarmStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts for the alarm on screen redraw the list, and the alarm is read from
            // Realm again each time.
            if (operationId.equals(intent.getStringExtra("operation_id"))) {
                LogEx.info("Alarmstatus changed for operation " + operationId);
                showAlarmedUsers(DbUtil.getAlarm(operationId));
            }
        }
    };

    /**
     * Binds one row: the full name, and the state turned into a German label by getStateText.
     */
    private IAdapterBinder<AlarmedUser> alarmedUserBinder = new IAdapterBinder<AlarmedUser>() {
        @Override
        public View getView(AlarmedUser alarmedUser, View view, ViewGroup parent) {
            ((TextView) view.findViewById(R.id.tvAlarmedUserName)).setText(alarmedUser.getFirstName() + " " + alarmedUser.getLastName());
            ((TextView) view.findViewById(R.id.tvAlarmedUserState)).setText(getStateText(alarmedUser.getState()));
            return view;
        }
    };

    private View.OnClickListener onAnswerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons; any view other than btAccept sends REJECTED.
            new AlarmStatusAsyncTask().execute(v.getId() == R.id.btAccept ? AlarmState.ACCEPTED : AlarmState.REJECTED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        Intent intent = getIntent();
        operationId = intent.getStringExtra("operation_id");
        // Both extras default to false, so without them the audio and the notification are left
        // alone.
        if (intent.getBooleanExtra("should_stop_audio", false)) {
            IntentUtil.stopAudioPlayerService(this);
        }
        if (intent.getBooleanExtra("should_clear_notification", false)) {
            NotificationService.clear(this);
        }

        tvAlarmTitle = (TextView) findViewById(R.id.tvAlarmTitle);
        tvAlarmText = (TextView) findViewById(R.id.tvAlarmText);
        tvAlarmTime = (TextView) findViewById(R.id.tvAlarmTime);
        tvAlarmGroups = (TextView) findViewById(R.id.tvAlarmGroups);
        lvAlarmedUsers = (ListView) findViewById(R.id.lvAlarmedUsers);
        findViewById(R.id.btAccept).setOnClickListener(onAnswerClickListener);
        findViewById(R.id.btReject).setOnClickListener(onAnswerClickListener);

        // Receives only Actions.UPDATE_ALARM_STATUS, which
        // Broadcasts.sendAlarmstatusChangedBroadcast sends.
        LocalBroadcastManager.getInstance(this).registerReceiver(alarmStatusReceiver, new IntentFilter(Actions.UPDATE_ALARM_STATUS));

        Alarm alarm = DbUtil.getAlarm(operationId);
        // The stored copy is drawn first, even when it is null; the member list then shows only
        // the stored rows for the operation.
        showAlarm(alarm);
        // Fetches when nothing is stored, or when the intent asks for it with "should_refresh".
        if (alarm == null || intent.getBooleanExtra("should_refresh", false)) {
            new AlarmFetchAsyncTask().execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it the manager would keep a reference to
        // this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmStatusReceiver);
        super.onDestroy();
    }

    /**
     * With a null alarm, the header views keep their previous text and only the member list is
     * redrawn.
     */
    private void showAlarm(Alarm alarm) {
        if (alarm != null) {
            tvAlarmTitle.setText(alarm.getTitle());
            tvAlarmText.setText(alarm.getText());
            tvAlarmTime.setText(DateUtil.shortFormat(alarm.getAlarmed()));
            List<String> groups = new ArrayList<>();
            for (AlarmGroup group : alarm.getAlarmGroups()) {
                groups.add(group.getName());
            }
            // Example: groups "A" and "B" become "A, B"; an alarm with no groups gives an empty
            // string.
            tvAlarmGroups.setText(TextUtils.join(", ", groups));
        }
        showAlarmedUsers(alarm);
    }

    /**
     * The stored rows of the operation replace the alarm's entries with the same id and add members
     * new to the alarm.
     */
    private void showAlarmedUsers(Alarm alarm) {
        // LinkedHashMap keeps the order in which ids were first inserted. Example: the alarm holds
        // u1 and u2, and the stored rows are u2' and u3; the list becomes u1, u2', u3.
        Map<String, AlarmedUser> alarmedUsers = new LinkedHashMap<>();
        if (alarm != null) {
            for (AlarmedUser alarmedUser : alarm.getAlarmedUsers()) {
                alarmedUsers.put(alarmedUser.getId(), alarmedUser);
            }
        }
        for (AlarmedUser alarmedUser : Realm.getDefaultInstance().where(AlarmedUser.class).equalTo("operationId", operationId).findAll()) {
            alarmedUsers.put(alarmedUser.getId(), alarmedUser);
        }
        // A new adapter is built on each redraw.
        lvAlarmedUsers.setAdapter(new BinderAdapter<AlarmedUser>(this, R.layout.list_layout_alarmed_user, alarmedUserBinder,
                new ArrayList<AlarmedUser>(alarmedUsers.values())));
    }

    private String getStateText(String state) {
        // Any state other than accepted or rejected, including values AlarmState does not know, is
        // shown as "Alarmiert".
        AlarmState alarmState = AlarmState.create(state);
        if (alarmState == AlarmState.ACCEPTED) return "Zugesagt";
        if (alarmState == AlarmState.REJECTED) return "Abgesagt";
        return "Alarmiert";
    }

    private class AlarmFetchAsyncTask extends AsyncTask<Void, Void, Alarm> {

        @Override
        protected Alarm doInBackground(Void... params) {
            Alarm stored = DbUtil.getAlarm(operationId);
            try {
                // Uses the stored alarm's department when there is one; otherwise it uses the
                // current organization's id.
                return AlarmApp.getAuthWebClient().getOperation(stored != null ? stored.getDepartmentId() : AlarmApp.getCurrentOrganization().getId(), operationId);
            } catch (WebException e) {
                LogEx.exception("Fehler beim Abrufen des Alarms");
                LogEx.exception(e);
            }
            // A failure returns null, which onPostExecute ignores, so the stored alarm stays on
            // screen.
            return null;
        }

        @Override
        protected void onPostExecute(Alarm alarm) {
            // Stores and redraws only when the fetched alarm differs from the stored one; the
            // alarm drawn is the one DbUtil.updateAlarm returns.
            if (alarm != null && !DbUtil.areAlarmsEqual(DbUtil.getAlarm(operationId), alarm)) {
                LogEx.info("Alarm changed. Storing operation " + operationId);
                showAlarm(DbUtil.updateAlarm(alarm));
            }
        }
    }

    private class AlarmStatusAsyncTask extends AsyncTask<AlarmState, Void, String> {

        /**
         * Set only when the request fails; onPostExecute reads it when the result is null.
         */
        private WebException exception;

        @Override
        protected String doInBackground(AlarmState... states) {
            // Only the first state passed to execute is used.
            String state = states[0].getName();
            try {
                AlarmApp.getAuthWebClient().setAlarmStatus(operationId, state);
                // The returned name also marks success; null means the request failed.
                return state;
            } catch (WebException e) {
                LogEx.exception("Fehler beim Setzen des Alarmstatus");
                LogEx.exception(e);
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String state) {
            if (state == null) {
                ActivityUtil.showAlertDialog(AlarmActivity.this, "Fehler", exception.getMessage());
                return;
            }
            // The local state changes only after the server has accepted it. If the alarm is not
            // stored, only the audio stop and the toast happen.
            final Alarm alarm = DbUtil.getAlarm(operationId);
            if (alarm != null) {
                // Realm writes need a transaction; this one runs on the UI thread inside
                // onPostExecute.
                Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        alarm.setState(state);
                    }
                });
            }
            // Answering stops the alarm sound, whichever answer was given.
            IntentUtil.stopAudioPlayerService(AlarmActivity.this);
            ActivityUtil.displayToast(AlarmActivity.this, getStateText(state), Toast.LENGTH_SHORT);
        }
    }
}
