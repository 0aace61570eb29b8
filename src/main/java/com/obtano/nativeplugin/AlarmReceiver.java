package com.obtano.nativeplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Posts the local notification that MNPlugin.addLocalNotification schedules, once its alarm fires.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction() != null && context != null)
        {
            // A boot broadcast is only logged. Nothing is posted or rescheduled for it.
            if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))
            {
                Log.d (MNPlugin.TAG, "onReceive: BOOT_COMPLETED");
                return;
            }
        }

        // The id defaults to 0 when the extra is absent. A later notification with the same id
        // replaces the visible one.
        int notificationId = intent.getIntExtra (MNPlugin.NOTIFICATION_ID, 0);
        showNotification(notificationId, context, intent.getStringExtra (MNPlugin.NOTIFICATION_MAIN_TEXT),
            intent.getStringExtra (MNPlugin.NOTIFICATION_SUB_TEXT), intent.getStringExtra (MNPlugin.NOTIFICATION_LARGE_ICON),
                intent.getStringExtra (MNPlugin.NOTIFICATION_SMALL_ICON));
    }

    private void showNotification(int notificationId, final Context context, String mainText, String subText, String largeIcon, String smallIcon)
    {
        Notification.Builder notificationBuilder;
        AssetManager assetManager = context.getAssets();
        Bitmap largeIconBitmap = null;
        Icon smallIconForNotif = null;
        PackageManager pm = context.getPackageManager();

        // Icon names come without an extension, so "coin" opens "coin.png" from the app's
        // assets.
        try (InputStream istr = assetManager.open(largeIcon + ".png"))
        {
            largeIconBitmap = BitmapFactory.decodeStream(istr);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        // The small icon is opened on its own, so a missing asset for either icon still keeps the
        // other.
        try (InputStream istr = assetManager.open(smallIcon + ".png"))
        {
            // Icon.createWithBitmap exists only from API 23. Below that, or when the asset does not
            // decode, the application icon is the small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Bitmap smallIconBitmap = BitmapFactory.decodeStream(istr);
                if (smallIconBitmap != null)
                    smallIconForNotif = Icon.createWithBitmap(smallIconBitmap);
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        // Fall back to the application icon when the asset could not be loaded
        if (largeIconBitmap == null)
        {
            Drawable icon = context.getApplicationInfo ().loadIcon (pm);
            if (icon instanceof BitmapDrawable)
                largeIconBitmap = ((BitmapDrawable) icon).getBitmap ();
            else
            {
                // An adaptive or vector icon is drawn into a bitmap of its own size
                largeIconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(largeIconBitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
            }
        }

        notificationBuilder = new Notification.Builder(context.getApplicationContext())
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(mainText)
                .setContentText(subText)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(context.getApplicationInfo ().icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (smallIconForNotif != null)
                notificationBuilder.setSmallIcon(smallIconForNotif);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 a notification without a channel is dropped for apps that target API 26
        // or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(MNPlugin.TAG, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channel.getId());
        }

        Intent intent = new Intent (context, AppLauncherFromNotification.class);
        // Using the notification id as the request code keeps the PendingIntents of different ids
        // apart. FLAG_CANCEL_CURRENT replaces an earlier one with the same id. From API 31 a
        // PendingIntent must say whether it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);

        Log.d (MNPlugin.TAG, "Showing notification");
    }
}
