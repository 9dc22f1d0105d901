/*
 * Handles a broadcast whose data string mentions the app's package and posts up to two
 * notifications. One opens the login screen when no user is logged in, and one opens the migration
 * screen when a migration is pending. Each notification has its own fixed id, so a repeated
 * broadcast replaces them instead of stacking them, and both can show at once.
 */
package org.drariria.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.drariria.R;
import org.drariria.activities.LoginActivity;
import org.drariria.activities.MigrateActivity;
import org.drariria.application.AlarmApp;

public class EnsureFunctionAfterAppUpdateBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Separate ids keep the login and migration notices from replacing each other.
     */
    public static final int NOTIFICATION_ID_MIGRATION_REQUIRED = 0x00000001;
    public static final int NOTIFICATION_ID_LOGIN_REQUIRED = 0x00000002;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String dataString = intent.getDataString();
        // This is a substring match on the data URI, so other packages whose names contain
        // "org.drariria" also trigger it. A null data string throws.
        if(dataString.contains("org.drariria"))
        {
            LogEx.info("EnsureFunctionAfterAppUpdate received Broadcast.");


            // Checked independently of the migration check below, so both notices can be posted
            // from one broadcast.
            if(!AlarmApp.isUserLoggedIn())
            {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.icon_notification)
                                .setContentTitle("AlarmApp Login erforderlich")
                                .setContentText("Bitte melden Sie sich in der AlarmApp erneut an, um wieder Alarmierungen empfangen zu können.");

                Intent notificationIntent = new Intent(context, LoginActivity.class);
                // Both pending intents use request code 0 but target different activities, so they
                // stay distinct.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting again with this id replaces an earlier login notice.
                mNotificationManager.notify(NOTIFICATION_ID_LOGIN_REQUIRED, mBuilder.build());
            }

            if(AlarmApp.isMigrationRequired())
            {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.icon_notification)
                                .setContentTitle("AlarmApp Datenmigration erforderlich")
                                .setContentText("Um die neuesten Funktionen der AlarmApp nutzen zu können, ist eine Datenmigration erforderlich.");

                Intent notificationIntent = new Intent(context, MigrateActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting again with this id replaces an earlier migration notice.
                mNotificationManager.notify(NOTIFICATION_ID_MIGRATION_REQUIRED, mBuilder.build());
            }
        }
    }
}
