/*
 * Static helpers for Unity code, each working on the Unity player's current activity: they read
 * the app version, show dialogs and toasts, schedule and clear one local notification, and find
 * the launcher activity. Dialog buttons report back by sending the pressed button's label to the
 * DialogCallback method of the Unity object "MNPlugin". addLocalNotification enables AlarmReceiver
 * and arms an alarm whose broadcast carries the texts and icon names. deleteAllLocalNotification
 * clears shown notifications, disables that receiver and cancels the alarm by building a matching
 * PendingIntent. Both use one request code, so a new schedule takes the place of the earlier one.
 */
package com.obtano.nativeplugin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

public class MNPlugin
{
    /**
     * Unity object that receives every dialog callback through UnitySendMessage.
     */
    private static final String GAMEOBJECT = "MNPlugin";
    private static Bitmap notificationLargeIcon = null;
    private static Bitmap notificationSmallIcon = null;
    /**
     * Also used by AlarmReceiver as the notification channel id.
     */
    public static final String TAG = "MNPlugin";
    /**
     * Key of a ready-built Notification that WakefulReceiver reads from its broadcast.
     */
    public static final String NOTIFICATION = "MNNOTIFICATION";
    /**
     * Keys of the extras written by addLocalNotification and read back by AlarmReceiver.
     */
    public static final String NOTIFICATION_ID = "MNNOTIFICATIONID";
    public static final String NOTIFICATION_MAIN_TEXT = "MNNOTIFICATION_MAIN_TEXT";
    public static final String NOTIFICATION_SUB_TEXT = "MNNOTIFICATION_SUB_TEXT";
    public static final String NOTIFICATION_LARGE_ICON = "MNNOTIFICATION_LARGE_ICON";
    public static final String NOTIFICATION_SMALL_ICON = "MNNOTIFICATION_SMALL_ICON";
    /**
     * Request code for the alarm's PendingIntent and also the notification id that AlarmReceiver
     * posts under.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 9005;

    /**
     * Every helper below takes its context from here, so each needs a live Unity activity.
     */
    public static Context getCurrentContext ()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * Returns the versionName of this package, or an empty string when the package lookup fails.
     */
    public static String getVersion ()
    {
        try
        {
            return getCurrentContext ().getPackageManager ().getPackageInfo (getCurrentContext ().getPackageName (), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace ();
        }
        return "";
    }

    /**
     * Returns the versionCode of this package, or 0 when the package lookup fails.
     */
    public static int getVersionCode ()
    {
        try
        {
            return getCurrentContext ().getPackageManager ().getPackageInfo (getCurrentContext ().getPackageName (), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace ();
        }
        return 0;
    }

    /**
     * The Unity side tells buttons apart only by the label string, so two buttons with the same
     * label send the same callback.
     */
    public static void alert (final String title, final String message, final String ok)
    {
        new AlertDialog.Builder(getCurrentContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialog, int which)
                    {
                        UnityPlayer.UnitySendMessage(GAMEOBJECT, "DialogCallback", ok);
                    }
                })
                .create().show();
    }

    /**
     * Same as the one-button dialog, with a cancel button that sends its own label.
     */
    public static void alert (final String title, final String message, final String ok, final String cancel)
    {
        new AlertDialog.Builder(getCurrentContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialog, int which)
                    {
                        UnityPlayer.UnitySendMessage(GAMEOBJECT, "DialogCallback", ok);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        UnityPlayer.UnitySendMessage(GAMEOBJECT, "DialogCallback", cancel);
                    }
                })
                .create().show();
    }

    /**
     * Adds a neutral button; each of the three buttons sends its own label to DialogCallback.
     */
    public static void alert(final String title, final String message, final String ok, final String cancel, final String neutral)
    {
        new AlertDialog.Builder(getCurrentContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        UnityPlayer.UnitySendMessage(GAMEOBJECT, "DialogCallback", ok);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        UnityPlayer.UnitySendMessage(GAMEOBJECT, "DialogCallback", cancel);
                    }
                })
                .setNeutralButton(neutral, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        UnityPlayer.UnitySendMessage(GAMEOBJECT, "DialogCallback", neutral);
                    }
                })
                .create().show();
    }

    /**
     * duration goes straight to Toast.makeText, which takes Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast (final String data, final int duration)
    {
        Toast.makeText(getCurrentContext() , data, duration).show();
    }

    /**
     * milliseconds is a delay from now, not an absolute time: 60000 fires about a minute after the
     * call.
     */
    public static void addLocalNotification (String title, String message, long milliseconds,
        String largeIconFile, String smallIconFile)
    {
        // RTC_WAKEUP counts wall-clock time, so changing the device clock moves the firing time.
        long futureInMillis = System.currentTimeMillis() + milliseconds;
        ComponentName receiver = new ComponentName(UnityPlayer.currentActivity, AlarmReceiver.class);
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();

        // Undoes the disable in deleteAllLocalNotification so the alarm's broadcast can reach
        // AlarmReceiver; DONT_KILL_APP keeps the running process alive.
        pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);

        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
        notificationIntent.putExtra(NOTIFICATION_ID, NOTIFICATION_REQUEST_CODE);
        notificationIntent.putExtra(NOTIFICATION_MAIN_TEXT, title);
        notificationIntent.putExtra(NOTIFICATION_SUB_TEXT, message);
        notificationIntent.putExtra (NOTIFICATION_LARGE_ICON, largeIconFile);
        notificationIntent.putExtra (NOTIFICATION_SMALL_ICON, smallIconFile);

        // FLAG_CANCEL_CURRENT drops the earlier pending intent with this request code, so only the
        // newest title, text and icons are delivered. From API 31 a PendingIntent must say whether
        // it is mutable, and deleteAllLocalNotification must ask with the same flags to match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, NOTIFICATION_REQUEST_CODE,
            notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device to deliver; on API 19 and later set is inexact and the
        // system may deliver later.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    public static void deleteAllLocalNotification ()
    {
        // cancelAll removes every notification this app has showing, not only ones posted by
        // AlarmReceiver.
        NotificationManager notificationManager = (NotificationManager) getCurrentContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        ComponentName receiver = new ComponentName(getCurrentContext(), AlarmReceiver.class);
        PackageManager pm = getCurrentContext ().getPackageManager();
        // With the receiver disabled, a broadcast that still fires does not reach AlarmReceiver.
        pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
        // Matching ignores extras, so this bare intent to AlarmReceiver matches the alarm set in
        // addLocalNotification.
        Intent intent = new Intent(getCurrentContext(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getCurrentContext(), NOTIFICATION_REQUEST_CODE,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager)getCurrentContext().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel removes any alarm whose intent is equal by filterEquals.
        am.cancel(pendingIntent);
        // FLAG_CANCEL_CURRENT already dropped the earlier PendingIntent; this drops the new one
        // made just for the lookup.
        pendingIntent.cancel();
    }

    /**
     * Finds the class of the activity the launcher starts for this package and loads it by name;
     * returns null when the class cannot be loaded.
     */
    public static Class <?> GetMainLauncherActivity (Context c)
    {
        String packageName = c.getPackageName();
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();

        try
        {
            //load the activity
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
