/*
 * Runs the plug-in's calls in the order a game would make them and prints each outcome instead of
 * asserting it, using the same Robolectric hooks as MNPluginTest. The game activity is set up
 * first so UnityPlayer.currentActivity is set; alerts are answered through press, which drains the
 * main looper, then prints and clears the Unity log. Notifications are delivered by firing the
 * scheduled alarm by hand, and each step that queues work needs idle before its result is read.
 */
package com.obtano.nativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Unity game's part: starts its launcher activity, calls the plug-in as the game's C#
 * would and prints what comes back. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private static void idle ()
    {
        // Drains queued main-looper work, such as click callbacks and broadcasts.
        shadowOf (Looper.getMainLooper ()).idle ();
    }

    /** Presses a button of the alert on screen and prints the message that reached Unity. */
    private static void press (int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog ()).getButton (button).performClick ();
        idle ();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag ("Unity"))
            System.out.println ("  Unity received " + item.msg);
        // Clearing keeps the next press from printing earlier messages again.
        ShadowLog.clear ();
    }

    private static String describe (Notification n)
    {
        // Quotes title and text and gives each icon's bitmap width, or none when that icon is
        // absent.
        return "\"" + n.extras.getString (Notification.EXTRA_TITLE) + "\" / \"" + n.extras.getString (Notification.EXTRA_TEXT)
            + "\", large icon " + (n.getLargeIcon () == null ? "none" : n.getLargeIcon ().getBitmap ().getWidth () + " px")
            + ", small icon " + (n.getSmallIcon () == null ? "none" : n.getSmallIcon ().getBitmap ().getWidth () + " px");
    }

    @Test
    public void playTheGame () throws Exception
    {
        Application app = RuntimeEnvironment.getApplication ();
        Activity game = Robolectric.setupActivity (UnityPlayerActivity.class);
        // The shadows let the example fire alarms itself and read notifications back by id.
        ShadowAlarmManager alarms = shadowOf ((AlarmManager) app.getSystemService (Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf ((NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE));

        System.out.println ("getVersion: " + MNPlugin.getVersion () + ", getVersionCode: " + MNPlugin.getVersionCode ());

        System.out.println ("alert with OK, pressing OK:");
        // Each alert overload is tried once with a different button, so going by MNPluginTest the
        // lines should read MNPlugin.DialogCallback(OK), then (No), then (Later).
        MNPlugin.alert ("Welcome", "Ready to play?", "OK");
        press (DialogInterface.BUTTON_POSITIVE);
        System.out.println ("alert with Yes/No, pressing No:");
        MNPlugin.alert ("Quit", "Leave the game?", "Yes", "No");
        press (DialogInterface.BUTTON_NEGATIVE);
        System.out.println ("alert with Now/Never/Later, pressing Later:");
        MNPlugin.alert ("Rate us", "Rate the game?", "Now", "Never", "Later");
        press (DialogInterface.BUTTON_NEUTRAL);

        MNPlugin.showToast ("Game saved", Toast.LENGTH_SHORT);
        System.out.println ("toast: " + ShadowToast.getTextOfLatestToast ());

        // Delay of 60000 ms; firing the alarm by hand skips the wait, and the notification appears
        // under id 9005.
        MNPlugin.addLocalNotification ("Daily reward", "Your coins are waiting", 60000, "coin", "star");
        System.out.println ("alarms pending: " + alarms.getScheduledAlarms ().size () + ", letting it fire");
        alarms.fireAlarm (alarms.peekNextScheduledAlarm ());
        idle ();
        Notification posted = notifications.getNotification (9005);
        System.out.println ("notification posted: " + describe (posted));

        // Tapping starts AppLauncherFromNotification, which in turn starts the game activity and
        // finishes.
        posted.contentIntent.send ();
        Intent tap = shadowOf (app).getNextStartedActivity ();
        Activity launcher = Robolectric.buildActivity (AppLauncherFromNotification.class, tap).setup ().get ();
        System.out.println ("tap opened " + tap.getComponent ().getShortClassName () + ", which started "
            + shadowOf (launcher).getNextStartedActivity ().getComponent ().getClassName () + " and finished: " + launcher.isFinishing ());

        DummyActivity.launch (game);
        // DummyActivity finishes during setup, so true is printed.
        Activity dummy = Robolectric.buildActivity (DummyActivity.class, shadowOf (game).getNextStartedActivity ()).setup ().get ();
        System.out.println ("DummyActivity finished: " + dummy.isFinishing ());

        Notification built = new Notification.Builder (app).setContentTitle ("Built by the game").setContentText ("Sent to WakefulReceiver").build ();
        // Posts the prebuilt notification under the id passed as extra, here 1.
        app.sendBroadcast (new Intent (app, WakefulReceiver.class).putExtra (MNPlugin.NOTIFICATION, built).putExtra (MNPlugin.NOTIFICATION_ID, 1));
        idle ();
        System.out.println ("WakefulReceiver posted: " + describe (notifications.getNotification (1)));

        MNPlugin.addLocalNotification ("Come back", "Lives are full", 3600000, "coin", "star");
        // Cancels the just-scheduled alarm, due in 3600000 ms (one hour), along with the shown
        // notifications; the next line reports what is left.
        MNPlugin.deleteAllLocalNotification ();
        System.out.println ("after deleteAllLocalNotification: " + notifications.size () + " notifications shown, "
            + alarms.getScheduledAlarms ().size () + " alarms pending");
    }
}
