/*
 * Drives the plug-in's static entry points inside a Robolectric application and checks their
 * visible effects: messages logged under the Unity tag, dialogs, toasts, scheduled alarms, posted
 * notifications, receiver enablement and started activities. Each test begins with startGame,
 * which launches UnityPlayerActivity so UnityPlayer.currentActivity is set, and keeps shadow
 * handles on the alarm and notification services. Notification tests schedule through
 * addLocalNotification; fireAlarm then delivers the pending alarm and drains the main looper so
 * the posted notification can be read back. Work routed through the main looper only becomes
 * visible after idle.
 */
package com.obtano.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MNPluginTest
{
    private Application app;
    private Activity game;
    /**
     * Shadows over the services, taken afresh in each startGame, so tests can read scheduled
     * alarms and posted notifications without a device.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame ()
    {
        app = RuntimeEnvironment.getApplication ();
        // Makes startActivity fail for activities the manifest does not declare, so the launch
        // tests also check the manifest entries.
        shadowOf (app).checkActivities (true);
        alarms = shadowOf ((AlarmManager) app.getSystemService (Context.ALARM_SERVICE));
        notifications = shadowOf ((NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE));
        // Runs the activity through create, start and resume; its onCreate sets
        // UnityPlayer.currentActivity before any test calls the plug-in.
        game = Robolectric.setupActivity (UnityPlayerActivity.class);
    }

    private static void idle ()
    {
        // Runs every task queued on the main looper, so dialog click callbacks and broadcast
        // receivers have finished before a test asserts.
        shadowOf (Looper.getMainLooper ()).idle ();
    }

    private static String lastUnityMessage ()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag ("Unity");
        // The last entry is the newest message; null means nothing has reached Unity yet.
        return logs.isEmpty () ? null : logs.get (logs.size () - 1).msg;
    }

    /** Fires the pending alarm as AlarmManager would and returns notification 9005. */
    private Notification fireAlarm ()
    {
        // Delivers the earliest scheduled alarm's PendingIntent; the receiver's work is queued,
        // hence the idle before the notification is read.
        alarms.fireAlarm (alarms.peekNextScheduledAlarm ());
        idle ();
        return notifications.getNotification (9005);
    }

    @Test
    public void versionComesFromTheManifest ()
    {
        assertEquals ("1.0", MNPlugin.getVersion ());
        assertEquals (1, MNPlugin.getVersionCode ());
    }

    @Test
    public void eachAlertButtonSendsItsLabelToUnity ()
    {
        // Parallel arrays: button constant b goes with label b, matching the argument order of the
        // alert overloads.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        String[] labels = {"Yes", "No", "Later"};
        // count picks the overload with that many buttons and b the button pressed, so 1 + 2 + 3 =
        // 6 alerts are shown, each pressed once; a click dismisses the dialog, so every press
        // needs a fresh alert.
        for (int count = 1; count <= 3; count++)
        {
            for (int b = 0; b < count; b++)
            {
                if (count == 1) MNPlugin.alert ("Title", "Message", "Yes");
                else if (count == 2) MNPlugin.alert ("Title", "Message", "Yes", "No");
                else MNPlugin.alert ("Title", "Message", "Yes", "No", "Later");
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog ();
                assertTrue (dialog.isShowing ());
                dialog.getButton (buttons[b]).performClick ();
                idle ();
                // UnitySendMessage logs gameObject.method(message), so pressing No must produce
                // MNPlugin.DialogCallback(No).
                assertEquals ("MNPlugin.DialogCallback(" + labels[b] + ")", lastUnityMessage ());
            }
        }
    }

    @Test
    public void toastShowsTheText ()
    {
        MNPlugin.showToast ("Saved", Toast.LENGTH_LONG);
        assertEquals ("Saved", ShadowToast.getTextOfLatestToast ());
        assertEquals (Toast.LENGTH_LONG, ShadowToast.getLatestToast ().getDuration ());
    }

    @Test
    public void alarmPostsTheNotificationWithTheAssetIcons ()
    {
        long before = System.currentTimeMillis ();
        MNPlugin.addLocalNotification ("Reward", "Come back", 60000, "coin", "star");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm ();
        assertEquals (AlarmManager.RTC_WAKEUP, alarm.getType ());
        // The trigger must equal the call time plus the delay: with before = 1000 and the call
        // ending by 1005, it must lie between 61000 and 61005.
        assertTrue (alarm.getTriggerAtMs () >= before + 60000 && alarm.getTriggerAtMs () <= System.currentTimeMillis () + 60000);
        // Scheduling enables the AlarmReceiver component, which deleteAllLocalNotification
        // disables again.
        assertEquals (PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager ()
            .getComponentEnabledSetting (new ComponentName (app, AlarmReceiver.class)));

        Notification notification = fireAlarm ();
        assertEquals ("Reward", notification.extras.getString (Notification.EXTRA_TITLE));
        assertEquals ("Come back", notification.extras.getString (Notification.EXTRA_TEXT));
        // Widths tell the sources apart: 40 px is the "coin" asset used as large icon, 24 px the
        // "star" asset used as small icon.
        assertEquals (40, notification.getLargeIcon ().getBitmap ().getWidth ());
        assertEquals (24, notification.getSmallIcon ().getBitmap ().getWidth ());
        // The channel the notification names must already exist on the manager.
        assertNotNull (((NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE))
            .getNotificationChannel (notification.getChannelId ()));
    }

    @Test
    public void eachMissingIconFallsBackToTheApplicationIcon ()
    {
        MNPlugin.addLocalNotification ("Reward", "Come back", 1000, "missing", "star");
        Notification notification = fireAlarm ();
        // An unknown large asset gives the application icon, 32 px wide, while the small icon
        // still comes from "star".
        assertEquals (32, notification.getLargeIcon ().getBitmap ().getWidth ());
        assertEquals (24, notification.getSmallIcon ().getBitmap ().getWidth ());

        MNPlugin.addLocalNotification ("Reward", "Come back", 1000, "coin", "missing");
        // An unknown small asset falls back to the R.drawable.icon resource rather than a bitmap.
        assertEquals (R.drawable.icon, fireAlarm ().getSmallIcon ().getResId ());

        // Without an icon of its own the app has the platform's adaptive one, which is no bitmap
        app.getApplicationInfo ().icon = 0;
        MNPlugin.addLocalNotification ("Reward", "Come back", 1000, "missing", "star");
        // Only checks that some large icon is still set.
        assertNotNull (fireAlarm ().getLargeIcon ());
    }

    @Test
    public void secondNotificationReplacesThePendingOne ()
    {
        MNPlugin.addLocalNotification ("First", "Text", 1000, "coin", "star");
        MNPlugin.addLocalNotification ("Second", "Text", 2000, "coin", "star");
        // The second call replaces the first alarm instead of adding one, and the later title is
        // the one posted.
        assertEquals (1, alarms.getScheduledAlarms ().size ());
        assertEquals ("Second", fireAlarm ().extras.getString (Notification.EXTRA_TITLE));
    }

    @Test
    public void deleteAllClearsShownAndPendingNotifications ()
    {
        MNPlugin.addLocalNotification ("Shown", "Text", 1000, "coin", "star");
        fireAlarm ();
        MNPlugin.addLocalNotification ("Pending", "Text", 1000, "coin", "star");
        MNPlugin.deleteAllLocalNotification ();
        // Both the notification already posted by the fired alarm and the alarm still pending are
        // gone, and the receiver is disabled.
        assertEquals (0, notifications.size ());
        assertNull (alarms.peekNextScheduledAlarm ());
        assertEquals (PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager ()
            .getComponentEnabledSetting (new ComponentName (app, AlarmReceiver.class)));
    }

    @Test
    public void tapOpensTheLauncherActivity () throws Exception
    {
        MNPlugin.addLocalNotification ("Reward", "Come back", 1000, "coin", "star");
        // Sending the tap intent only records the started activity on the application shadow;
        // nothing runs yet.
        fireAlarm ().contentIntent.send ();
        Intent opened = shadowOf (app).getNextStartedActivity ();
        assertEquals (AppLauncherFromNotification.class.getName (), opened.getComponent ().getClassName ());

        // Builds the launcher with the intent it was started with; during setup it must start the
        // game activity with FLAG_ACTIVITY_SINGLE_TOP and finish.
        Activity launcher = Robolectric.buildActivity (AppLauncherFromNotification.class, opened).setup ().get ();
        Intent main = shadowOf (launcher).getNextStartedActivity ();
        assertEquals (UnityPlayerActivity.class.getName (), main.getComponent ().getClassName ());
        assertTrue ((main.getFlags () & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue (launcher.isFinishing ());
    }

    @Test
    public void dummyActivityFinishesAtOnce ()
    {
        // launch only starts DummyActivity from the game; the recorded intent is then run by hand.
        DummyActivity.launch (game);
        Intent started = shadowOf (game).getNextStartedActivity ();
        assertTrue (Robolectric.buildActivity (DummyActivity.class, started).setup ().get ().isFinishing ());
    }

    @Test
    public void wakefulReceiverPostsTheCarriedNotification ()
    {
        Notification built = new Notification.Builder (app).setContentTitle ("Built").build ();
        // The first broadcast carries id 7; the second has no id and is expected under id 0.
        app.sendBroadcast (new Intent (app, WakefulReceiver.class).putExtra (MNPlugin.NOTIFICATION, built)
            .putExtra (MNPlugin.NOTIFICATION_ID, 7));
        app.sendBroadcast (new Intent (app, WakefulReceiver.class).putExtra (MNPlugin.NOTIFICATION, built));
        idle ();
        assertEquals ("Built", notifications.getNotification (7).extras.getString (Notification.EXTRA_TITLE));
        assertEquals ("Built", notifications.getNotification (0).extras.getString (Notification.EXTRA_TITLE));
    }

    @Test
    public void bootCompletedIsOnlyLogged ()
    {
        // An implicit broadcast, so it reaches only receivers that declare BOOT_COMPLETED; the
        // expected effect is the log line and no notification.
        app.sendBroadcast (new Intent (Intent.ACTION_BOOT_COMPLETED));
        idle ();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag (MNPlugin.TAG);
        assertEquals ("onReceive: BOOT_COMPLETED", logs.get (logs.size () - 1).msg);
        assertEquals (0, notifications.size ());
    }
}
