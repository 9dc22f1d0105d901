/*
 * Plays the alarm sound as a started service. start() sends an intent, and onStartCommand takes
 * the cpu wake lock and starts one looping MediaPlayer, unless one is already running. onDestroy,
 * which runs after a stop from outside or after stopSelf on a failed start, stops and frees that
 * player and gives back the lock. The player field is the only state shared across these calls.
 */
package org.drariria.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import org.drariria.application.AlarmApp;
import org.drariria.util.AlarmAppWakeLock;
import org.drariria.util.LogEx;

/**
 * Rings the "alarm_ringtone" in a loop until stopped (IntentUtil.stopAudioPlayerService), holding
 * the cpu wake lock meanwhile.
 */
public class AudioPlayerService extends Service {
    private MediaPlayer player;

    /**
     * Calling this again while the sound plays only reaches onStartCommand, which returns early.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, AudioPlayerService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second alarm while ringing keeps the running player.
        if (player != null) {
            return START_NOT_STICKY;
        }
        // Taken only on the path that creates a player, so it pairs with the single release in
        // onDestroy.
        AlarmAppWakeLock.acquireCpuWakeLock(this);

        // With no stored ringtone, the system default alarm sound is used instead.
        String ringtone = AlarmApp.getPreferences().getString("alarm_ringtone", null);
        Uri uri = ringtone != null ? Uri.parse(ringtone) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        LogEx.info("Playing alarm ringtone " + uri);
        player = new MediaPlayer();
        try {
            // Set before setDataSource and prepare, so the sound plays as an alarm and follows the
            // alarm volume.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setDataSource(this, uri);
            player.setLooping(true);
            // prepare() blocks until the player is ready; a bad or unreachable Uri throws here or
            // in setDataSource and ends in the catch below.
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogEx.exception("Alarmton konnte nicht abgespielt werden", e);
            player.release();
            player = null;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // null when the start failed or never happened; stopping in that case is skipped.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // Released on every destroy, whether or not a player ran.
        AlarmAppWakeLock.releaseCpuLock(this);
        super.onDestroy();
    }
}
