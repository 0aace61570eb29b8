/*
 * Posts a ready-built Notification taken from the broadcast's MNPlugin.NOTIFICATION extra, under
 * the NOTIFICATION_ID extra as its id, or 0 when that extra is absent.
 */
package com.obtano.nativeplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WakefulReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(MNPlugin.NOTIFICATION);
        notificationManager.notify(intent.getIntExtra(MNPlugin.NOTIFICATION_ID, 0), notification);
        // Releases any wake lock that was started for this intent.
        completeWakefulIntent (intent);
    }
}
