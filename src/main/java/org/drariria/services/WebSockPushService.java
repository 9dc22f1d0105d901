/*
 * Keeps a WebSocket connection to a push server open in the background and turns incoming messages
 * into alarms or alarm-status updates. Callers send START, STOP or keep-alive intents through the
 * static helpers, and onStartCommand passes the action to handleServiceCommand, which moves a
 * state field through stopped, starting, started and stopping. A start schedules the repeating
 * keep-alive alarm and connects through an AsyncTask; that task fetches the endpoint, and its
 * onOpen callback registers the channels and marks the service started. Later keep-alives either
 * ping the server or reconnect. The socket callbacks, the connectivity receiver and the preference
 * listener all read or write the shared state and websocketClient fields.
 */
package org.drariria.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import io.realm.Realm;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.drariria.Broadcasts;
import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.model.AlarmState;
import org.drariria.model.classes.ChannelData;
import org.drariria.model.classes.WebsocketEndpointData;
import org.drariria.model.db.AlarmedUser;
import org.drariria.model.db.AuthToken;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.util.DbUtil;
import org.drariria.util.IntentUtil;
import org.drariria.util.LogEx;
import org.drariria.util.PushServiceUtil;
import org.drariria.web.json.JsonUtil;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSockPushService extends Service {


    /**
     * Intent actions read by handleServiceCommand; the keep-alive action is also what the alarm
     * receiver and the connectivity receiver send.
     */
    public static final String COMMAND_START = "START";
    public static final String COMMAND_STOP = "STOP";
    public static final String COMMAND_KEEP_ALIVE = "WebSockPushService.KeepAlive";
    public static final String PREF_FOREGROUND_MODE = "websock-foreground-mode-enabled";
    /**
     * Read by isDynamicStartStopModeEnabled, which defaults to true when the preference is absent;
     * changes to PREF_FOREGROUND_MODE are watched by the preference listener instead.
     */
    public static final String PREF_DYNAMIC_ACTIVITY_MODE = "websock-dynamic-activity-mode-enabled";
    static int ONGONING_NOTIFICATION_ID = 42;


    /**
     * STARTING is set before connecting and STARTED only from onOpen; close, error, connect
     * failure, loss of network and the 60 s timeout each put the state back to STOPPED.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPING = 3;

    static String TAG = "WebSockPush";
    /**
     * The connect task sets this field, and onClose and onError on the socket thread set it back
     * to null; isConnectedToWebSocket treats any non-null value as connected.
     */
    private WebSocketClient websocketClient;

    private int state = STATE_STOPPED;

    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;

    /**
     * Owned by this service instance, so its broadcastEnabled flag only reflects SetAlarm and
     * CancelAlarm calls made through this object; a new instance starts with it false.
     */
    WebSockKeepAliveBroadcastReceiver keepAlive = new WebSockKeepAliveBroadcastReceiver();

    public class LocalBinder extends Binder {
        WebSockPushService getService() {
            return WebSockPushService.this;
        }
    }


    /**
     * LocalBinder returns this very service object to clients bound in the same process.
     */
    IBinder binder = new LocalBinder();

    private boolean isRunningInForeground = false;

    /**
     * Reset whenever a start is accepted; in dynamic mode isWebsockPushEnabled measures uptime
     * from this value.
     */
    private long serviceStartTime = System.currentTimeMillis();


    public WebSockPushService() {
    }

    /**
     * A START intent reaches onStartCommand even when the service is already running;
     * stopWebsockPushService uses stopService instead, which skips onStartCommand, so its teardown
     * happens in onDestroy.
     */
    public static void startWebsockPushService(Context context) {
        Log.i(TAG, "Starting WebSock Push Service");
        Intent intent = new Intent(context, WebSockPushService.class);
        intent.setAction(COMMAND_START);
        context.startService(intent);
    }

    public static void stopWebsockPushService(Context context) {
        Intent intent = new Intent(context, WebSockPushService.class);
        intent.setAction(COMMAND_STOP);
        context.stopService(intent);
    }

    /**
     * Called from the alarm receiver and the connectivity receiver; an exception from startService
     * is logged and swallowed, so the broadcast that triggered it does not fail.
     */
    public static void sendWebsockPushServiceKeepAlive(Context context) {
        Intent intent = new Intent(context, WebSockPushService.class);
        intent.setAction(COMMAND_KEEP_ALIVE);
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start keepalive", e);
        }
    }

    /**
     * Tapping the notification opens the app's launch activity. The text depends on whether push
     * is enabled and a client object exists, and the enabled check includes the 30-minute
     * dynamic-mode cutoff.
     */
    private Notification getForegroundNotification(){

        String packageName = getApplicationContext().getPackageName();
        Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i , 0);


        Notification.Builder notification_builder = new Notification.Builder(this)
                .setContentTitle("AlarmApp")
                .setSmallIcon(R.drawable.icon_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pi)
                .setWhen(0);


        if(isWebsockPushEnabled()) {
            if (isConnectedToWebSocket()) {
                notification_builder.setContentText("Verbunden");
            } else {
                notification_builder.setContentText("Nicht verbunden!");
            }
        }
        else{
            notification_builder.setContentText("Nicht aktiviert");
        }

        LogEx.info("Updateed Foreground Notification");
        return notification_builder.build();
    }

    private void startInForegroundMode(){
        Notification notification = getForegroundNotification();
            // startForeground posts the notification under ONGONING_NOTIFICATION_ID, and
            // updateForegroundNotification later replaces it by reusing that id.
            startForeground(ONGONING_NOTIFICATION_ID, notification);
            isRunningInForeground = true;

    }

    private void updateForegroundNotification(){
        Notification notification = getForegroundNotification();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(ONGONING_NOTIFICATION_ID, notification);
    }

    private void updateForegroundNotificationIfEnabled(){
        if(isForegroundModeEnabled())
            updateForegroundNotification();
    }

    /**
     * Created once and reused; each onStartCommand acquires it and releases it again in the same
     * call.
     */
    private PowerManager.WakeLock getWakeLock() {
        if(wakeLock == null) {
            wakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        }
        return wakeLock;
    }

    private PowerManager getPowerManager() {
        if(powerManager == null){
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }



    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Push counts as enabled only when a user is present and a websock registration is stored. In
     * dynamic mode the result also turns false after more than 30 minutes since serviceStartTime:
     * a start 31 minutes ago gives 1860 s > 1800 s, so the next keep-alive in STARTED stops the
     * service.
     */
    public boolean isWebsockPushEnabled() {
        boolean enabled;
        if ((AlarmApp.getUserR() == null) || (DbUtil.getPushServiceRegistration("websock") == null))
            enabled = false;
        else
            enabled = true;
        Log.i(TAG, "Websock Push enabled: " + enabled);

        if(isDynamicStartStopModeEnabled()){
            long service_life_time_in_seconds = (System.currentTimeMillis() - serviceStartTime) / 1000;
            Log.i(TAG, "Dynamic Service Mode enabled. Service alive since: " + service_life_time_in_seconds / 60 + " minutes");
            if(service_life_time_in_seconds > 30 * 60){
                Log.i(TAG, "Service active for more than 30min. Stopping");
                enabled = false;
            }
        }


        return enabled;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.i(TAG, "WebSockPushService received onStartCommand");

            // The wake lock covers only the synchronous handling of the command; the connection
            // itself is attempted later on a Handler and an AsyncTask, outside it.
            getWakeLock().acquire();
            WebSockConnectionLogger.LogWakelockAquire(this);
            super.onStartCommand(intent, flags, startId);

            // A null intent or a null action falls through to START_NOT_STICKY; exceptions are
            // only logged, so the finally block still releases the wake lock.
            if (intent != null) {
                String command = intent.getAction();
                if (command != null) {
                    Log.i(TAG, "Handling received command");
                    return handleServiceCommand(command);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        finally {
            getWakeLock().release();
            WebSockConnectionLogger.LogWakelockRelease(this);
        }
        return START_NOT_STICKY;
    }

    /**
     * Synchronized on the service, so the commands from onStartCommand and from the preference
     * listener run one at a time. START or KEEP_ALIVE while STOPPED begins a connect. In STARTED,
     * STOP or a disabled push tears the connection down, and otherwise KEEP_ALIVE pings. Every
     * other combination, such as START while STARTING, is only logged.
     */
    private synchronized int handleServiceCommand(String command) {
        // Handle Start Command
        if ((state == STATE_STOPPED) && (command.equals(COMMAND_START) || command.equals(COMMAND_KEEP_ALIVE))) {
            Log.i(TAG, "Starting Websock Push Service");
            state = STATE_STARTING;
            serviceStartTime = System.currentTimeMillis();
            handleStartCommand();

            //   Set Callback in case the service doesn't start in a timely manner
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == STATE_STARTING) {
                        state = STATE_STOPPED;
                        Log.e(TAG, "WebsockPushService failed to start within 60sek. Resetting state to stopped");
                    }
                }
            }, 60 * 1000);
            return START_NOT_STICKY;
        }
        // Handle Stop Command
        else if (state == STATE_STARTED) {
            // Each keep-alive also re-checks whether push is enabled, so once isWebsockPushEnabled
            // turns false, the next alarm tick stops the service.
            if( command.equals(COMMAND_STOP) || !isWebsockPushEnabled()) {
                Log.i(TAG, "Stopping Websock Push Service");
                state = STATE_STOPPING;
                handleStopCommand();
                state = STATE_STOPPING;
                // stopSelf ends the service, and onDestroy then calls handleStopCommand a second
                // time.
                stopSelf();
                return START_NOT_STICKY;
            }
            else if ((command.equals(COMMAND_KEEP_ALIVE))) {
                sendConnectionKeepAlive();
                return START_NOT_STICKY;
            }
        }
        Log.i(TAG, "Noting todo in state " + state + " with command " + command);
        return START_NOT_STICKY;
    }

    private boolean isDynamicStartStopModeEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dynamic_start_stop_mode_enabled = prefs.getBoolean(PREF_DYNAMIC_ACTIVITY_MODE, true);
        Log.i(TAG, "Dynamic Service activity mode enabled is "+ dynamic_start_stop_mode_enabled);
        return dynamic_start_stop_mode_enabled;
    }

    /**
     * Switches foreground mode to match the preference. The keep-alive alarm is set only if this
     * instance has not set it yet, with the 300 s period from getDutyCycleInSec. A connect is
     * attempted only with an active network and no existing client object.
     */
    private void handleStartCommand() {

        // Start push Service in foreground so it won't be killed so fast
        if(!isRunningInForeground && isForegroundModeEnabled()) {
            Log.i(TAG, "Starting Service in Foreground Mode");
            startInForegroundMode();
        }

        // If forground mode was disabled, stop foregound mode.
        if(!isForegroundModeEnabled() && isRunningInForeground){
            Log.i(TAG, "Foreground disabled. Stopping Foreground Mode");
            stopForeground(true);
            isRunningInForeground = false;

        }

        if (!keepAlive.IsBroadcastEnabled()) {
            Log.i(TAG, "Enable Keep Alive Broadcast...");
            keepAlive.SetAlarm(this, getDutyCycleInSec());

        } else {
            Log.i(TAG, "Keep-Alive Broadcast already enabled...");
        }

        if (isNetworkAvailable() && !isConnectedToWebSocket())
            reconnect();
    }


   /**
    * Cancels the alarm first, then closes the socket, then leaves foreground mode; closing the
    * socket later triggers onClose, which clears the field and sets STOPPED.
    */
   private void handleStopCommand() {
        if (keepAlive.IsBroadcastEnabled()) {
            Log.i(TAG, "Push-Service is disabled. Disabling Keep Alive Broadcast...");
            keepAlive.CancelAlarm(this);
        }

        // Read once: the socket thread may clear the field in onClose or onError meanwhile.
        WebSocketClient client = websocketClient;
        if (client != null){
            Log.i(TAG, "Disabling Websocket Connection");
            client.close();
        }

        if(isRunningInForeground){
            Log.i(TAG, "Stopping Foreground Mode");
            stopForeground(true);
            isRunningInForeground = false;
        }
    }

    /**
     * Without a network, the state drops to STOPPED and the client object is left as it is, so the
     * next START or keep-alive runs a fresh start. With no client object it posts a connect;
     * otherwise it sends the JSON ping, and onMessage logs a reply carrying a pong key as a
     * received keep-alive.
     */
    private void sendConnectionKeepAlive() {
        Log.i(TAG, "sendConnectionKeepAlive()");
        try {
            if (!isNetworkAvailable()) {
                Log.w(TAG, "No Network available. Returning...");
                WebSockConnectionLogger.LogDisconneted(this);
                updateForegroundNotificationIfEnabled();
                state = STATE_STOPPED;
                return;
            }

            if (!isConnectedToWebSocket()) {
                Log.w(TAG, "Not connected to the Message Queueing System. Try to reconnect...");
                // This only posts the connect, so the reconnect log entries below are written
                // before the connection is actually attempted.
                connectToWebsocketServer();
                WebSockConnectionLogger.LogReconnectEvent(this);
                Log.i(TAG, "Reconnected to Message Queueing System");
            } else {
                websocketClient.send("{\"ping\":0}");
                Log.i(TAG, "Keep Alive Message successfully sent");
            }
        } catch (Exception e) {
            Log.i(TAG, "Sending the keep alive failed...");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Only checks that a client object exists; because the field is nulled solely in onClose and
     * onError, a client that is still opening also counts as connected.
     */
    private boolean isConnectedToWebSocket() {
        return websocketClient != null;
    }


    @Override
    public void onCreate() {
        Log.i(TAG, "WebSockPushService onCreate");
        super.onCreate();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference listener and the connectivity receiver registered here are both removed
        // in onDestroy.
        pref.registerOnSharedPreferenceChangeListener(sharedPreferencesChangeListener);

        // Register receiver to react to a network change
        // (get notified when the system performs a connectivity change)
        registerReceiver(connectivity_change_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        is_connectivity_change_receiver_registered = true;
    }


    /**
     * A change to PREF_FOREGROUND_MODE re-runs the START handling. In STOPPED this begins a
     * connect. In STARTED it stops the service if push is no longer enabled and otherwise only
     * logs.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            Log.i(TAG, "Shared Preferences changed " + key);
            if(PREF_FOREGROUND_MODE.equals(key)){
                Log.i(TAG, "Update Service State");
                handleServiceCommand(COMMAND_START);
            }
        }
    };

    /**
     * Collects, in order, every channel name containing statuschanges from all endpoint groups,
     * keeping duplicates; for example [a/statuschanges, a/other] gives [a/statuschanges]. The new
     * list can be changed, which onOpen relies on when it appends to it.
     */
    private ArrayList<String> getStatuschangeChannels(List<ChannelData> channels) {

        // Register for statuschange channels
        ArrayList<String> channel_list = new ArrayList<>();
        for (ChannelData channel : channels) {
            for (String name : channel.getChannels()) {
                if (name.contains("statuschanges"))
                    channel_list.add(name);
            }
        }
        return channel_list;
    }


    /**
     * Posts the connect as a Runnable on the calling thread's looper rather than running it
     * inline; a failure inside the Runnable is logged there and not passed to the caller.
     */
    private void connectToWebsocketServer() throws Exception {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    connectToWebsocketServerAsync();
                } catch (Exception e) {
                    Log.e(TAG, "connectToWebsocketServer() + Failed to open connection " + e);
                }
            }
        });

    }

    /**
     * Each call creates a new task, and each successful run assigns a new client to
     * websocketClient, replacing any earlier one.
     */
    private void connectToWebsocketServerAsync() throws Exception {
        WebSocktConnectAsyncTask asnc_task = new WebSocktConnectAsyncTask();
        asnc_task.execute();
    }


    /**
     * Parses the participant entry for operation_id and writes it with copyToRealmOrUpdate;
     * operations not stored locally are ignored. If the entry shows the logged-in user reached a
     * final state, ringing stops and the local alarm takes the remote state. Every update for a
     * stored alarm sends a status-changed broadcast.
     */
    private void processOperationStatus(String msg) {
        Log.i(TAG, "Processing Operation Status ");
        try {
            final JSONObject top_level_data = new JSONObject(msg);
            final String operation_id = top_level_data.getString("operation_id");

            final AlarmedUser alarmed_user = JsonUtil.parseOperationParticipation(operation_id, top_level_data.getJSONObject("Participant"));
            if(DbUtil.doesAlarmExist(operation_id)) {
                LogEx.info("Alarm does exist.");
                Realm rDb = Realm.getDefaultInstance();
                LogEx.info("Length of AlarmedUsers " + rDb.where(AlarmedUser.class).equalTo("operationId", operation_id).count());
                rDb.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(alarmed_user);
                    }
                });
                LogEx.info("Final length of AlarmedUsers " + rDb.where(AlarmedUser.class).equalTo("operationId", operation_id).count());

                if(hasUserEnteredStateOnOtherDevice(alarmed_user)){
                    LogEx.info("User has entered operation state on other device.");
                    LogEx.info("Stop ringing");
                    IntentUtil.stopAudioPlayerService(this);

                    LogEx.info("Update state on this device to match remote state");
                    rDb.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            DbUtil.getAlarm(operation_id).setState(alarmed_user.getState());
                        }
                    });
                }
                Broadcasts.sendAlarmstatusChangedBroadcast(this,operation_id, alarmed_user.getMemberId(), alarmed_user.getState());
                rDb.close();
            }
            else{
                LogEx.info("Alarm does not exist in Database");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to process stauts change messge" + e);
            LogEx.exception(e);
        }
    }

    /**
     * True only when the participant's member id equals the logged-in user's and the reported
     * state is final; a final state of another member, or a non-final own state, gives false.
     */
    private boolean hasUserEnteredStateOnOtherDevice(AlarmedUser state_change) {

        Log.i(TAG, "Remote member_id " + state_change.getMemberId());
        Log.i(TAG, "Own member_id " + AlarmApp.getUserR().getMemberId());
        Log.i(TAG, "State is final " + AlarmState.create(state_change.getState()).isFinal());
        return (state_change.getMemberId().equals(AlarmApp.getUserR().getMemberId()) && AlarmState.create(state_change.getState()).isFinal());
    }

    /**
     * The message is parsed twice, once for the alarm content and once for the silent flag; on a
     * JSON error it is logged and no alarm is handled.
     */
    public void showAlarm(String message) {
        Log.i(TAG, "Starting Notification Service");
        try {
            PushServiceUtil.handleAlarmMessage(JsonUtil.parseAlarmPushMessageToR(message),
                    JsonUtil.parseAlarmPushMessageIsSilent(message));
        } catch (JSONException e) {
            LogEx.exception(e);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the client, then runs the same teardown as STOP, sets STOPPING, and unregisters
        // the two listeners added in onCreate.
        Log.i(TAG, "Destroying WebSockPushService");
        if(websocketClient != null){
            websocketClient.close();
        }

        handleStopCommand();
        state = STATE_STOPPING;

        // Unregister all Receivers
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.unregisterOnSharedPreferenceChangeListener(sharedPreferencesChangeListener);

        LogEx.info("Unregister Connectivity Change Receiver");
        unregisterReceiver(connectivity_change_receiver);
        is_connectivity_change_receiver_registered = false;

        super.onDestroy();
    }

    private boolean is_connectivity_change_receiver_registered = false;

    /**
     * Connectivity changes become keep-alive commands only while the service is starting or
     * started; the keep-alive then pings, reconnects or, with no network, resets the state.
     */
    BroadcastReceiver connectivity_change_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogEx.info("Connectivity changed... State is " + state);
            if ((state == STATE_STOPPING) || (state == STATE_STOPPED)) {
                LogEx.info("Websock-Push Service is state stopped. Do nothing");
                return;
            }
            sendWebsockPushServiceKeepAlive(context);
        }
    };

    /**
     * The reconnect event is logged before the connect is posted, so it records attempts, not
     * successful connections.
     */
    private void reconnect() {
        try {
            WebSockConnectionLogger.LogReconnectEvent(this);
            connectToWebsocketServer();
        } catch (Exception e) {
            Log.e(TAG, "Failed to connect " + e);
        }
    }

    public void trustAllHosts() {

    }

    /**
     * Uses the active network's isConnected; having no active network counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Keep-alive period in seconds: 5 × 60 = 300 s, which the alarm receiver multiplies into
     * 300000 ms.
     */
    private int getDutyCycleInSec(){
        return 5 * 60;
    }

    /**
     * Returns false, so handleStartCommand never enters foreground mode and leaves it if it is
     * running in foreground.
     */
    private boolean isForegroundModeEnabled(){
        return false;
    }


    /**
     * Runs on an AsyncTask worker thread. It checks for a logged-in user, a stored websock
     * registration and a non-empty auth token, fetches the endpoint data, then builds and connects
     * a client whose callbacks run on the socket library's thread. Any early return leaves the
     * state at STARTING until the 60 s timeout resets it.
     */
    private class WebSocktConnectAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {


            // Realm instances are bound to one thread, so this one is opened on the worker thread
            // and closed in finally.
            Realm rDb = Realm.getDefaultInstance();
            try {
                // Safety check: Only try to connect to server if a user is logged in.
                if (!AlarmApp.isUserLoggedIn() || !(AlarmApp.getUserR() != null)) {
                    Log.i(TAG, "No user logged in. Aborting");
                    return null;
                }

                final AuthToken auth_token_object = AlarmApp.getUserR().getAuthToken();
                final PushServiceRegistration psr = rDb.where(PushServiceRegistration.class).equalTo("platform", "websock").findFirst();
                if (psr == null || auth_token_object == null) {
                    Log.i(TAG, "No Smartphone registered. Aborting");
                    return null;
                }

                final String auth_token = auth_token_object.getToken();

                final String registration_id = psr.getPushRegistrationId();
                Log.i(TAG, "Auth Token is " + (auth_token.isEmpty() ? "empty" : "set"));
                Log.i(TAG, "Push Token is " + registration_id);

                if (auth_token.isEmpty()) {
                    Log.i(TAG, "Device currently not logged in. Returning");
                    return null;
                }

                try {
                    final WebsocketEndpointData websocket_endpoints = AlarmApp.getAuthWebClient().fetchWebsocketEndpoints();
                    // The field is assigned before connect, so onOpen can send the registration
                    // through websocketClient.
                    websocketClient = new WebSocketClient(new URI(websocket_endpoints.getWebsocketBaseUrl())) {

                        @Override
                        public void onOpen(ServerHandshake serverHandshake) {
                            try {
                                Log.i(TAG, "Opened");


                                // Subscribes to every statuschanges channel plus this phone's own
                                // RegistrationId channel, which is where onMessage looks for alarm
                                // messages.
                                ArrayList<String> channel_list = getStatuschangeChannels(websocket_endpoints.getAvailableChannels());
                                channel_list.add("Phone/RegistrationId/" + registration_id);

                                Log.i(TAG, "Registering to channels " + TextUtils.join(",", channel_list));

                                // The registration message carries the auth token, a client name
                                // built from the registration id, and the channel array;
                                // STATE_STARTED is set only if sending it and the steps after it
                                // throw nothing.
                                JSONObject reg_message = new JSONObject();
                                reg_message.put("auth-token", auth_token);
                                reg_message.put("cli-name", "phone-" + registration_id);
                                reg_message.put("channels", new JSONArray(channel_list));
                                Log.i(TAG, "Sending registration message");
                                websocketClient.send(reg_message.toString());


                                updateForegroundNotificationIfEnabled();
                                WebSockConnectionLogger.LogConnectEvent(WebSockPushService.this);

                                state = STATE_STARTED;
                            } catch (Exception e) {
                                Log.e(TAG, "ERROR!", e);

                                Log.e(TAG, "Failed to setup push connection!");
                                state = STATE_STOPPED;
                            }
                        }

                        @Override
                        public void onMessage(String message) {
                            Log.i(TAG, "Received message '" + message + "'");
                            try {
                                JSONObject data = new JSONObject(message);
                                // Confirmation, pong and other messages only differ in what is
                                // logged. Both channel checks below run on every message, so a
                                // channel matching both patterns is handled as an alarm and as a
                                // status change.
                                if (data.has("result") && data.getString("result").equals("ok")) {
                                    Log.i(TAG, "Successfully connected");
                                    WebSockConnectionLogger.LogConnected(WebSockPushService.this);
                                }
                                else if (data.has("pong")){
                                    Log.i(TAG, "Received Pong Message");
                                    WebSockConnectionLogger.LogKeepAliveReceived(WebSockPushService.this);
                                }
                                else{
                                    WebSockConnectionLogger.LogMessageReceived(WebSockPushService.this);
                                }

                                // Handle Alarm Message
                                if (data.has("channel") && data.getString("channel").contains("Phone/RegistrationId/")) {

                                    Log.i(TAG, "Received new operation");
                                    String alarm_push_message = data.getString("data");
                                    Log.i(TAG, alarm_push_message);
                                    showAlarm(alarm_push_message);
                                }
                                // Handle Status Change Message
                                if (data.has("channel") && data.getString("channel").contains("statuschanges")) {
                                    Log.i(TAG, "Received status change message");
                                    String operation_status = data.getString("data");
                                    processOperationStatus(operation_status);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "Parsing Message failed!", e);
                            }
                        }

                        @Override
                        public void onClose(int i, String s, boolean b) {
                            Log.i(TAG, "Closed " + s);
                            Log.i(TAG, "Resetting connection");
                            websocketClient = null;
                            WebSockConnectionLogger.LogDisconnectEvent(WebSockPushService.this);
                            updateForegroundNotificationIfEnabled();
                            state = STATE_STOPPED;
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "Error " + e.getMessage(), e);
                            Log.i(TAG, "Resetting connection");
                            websocketClient = null;
                            WebSockConnectionLogger.LogErrorEvent(WebSockPushService.this);
                            updateForegroundNotificationIfEnabled();
                            state = STATE_STOPPED;
                        }
                    };
                    WebSockConnectionLogger.LogConnectRequest(WebSockPushService.this);
                    websocketClient.connect();

                } catch (Exception e) {
                    // A failure while fetching endpoints, building the URI or connecting sets
                    // STOPPED at once, so the next keep-alive can retry without waiting for the 60
                    // s timeout.
                    WebSockConnectionLogger.LogErrorEvent(WebSockPushService.this);
                    Log.e(TAG, "Error " + e);
                    state = STATE_STOPPED;
                }

            } finally {
                rDb.close();
            }
            return null;
        }
    }
}
