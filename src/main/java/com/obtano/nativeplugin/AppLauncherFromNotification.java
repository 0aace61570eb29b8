/*
 * Starts the app's launcher activity on the way out of a tapped notification, then finishes
 * itself, so it never shows a screen of its own.
 */
package com.obtano.nativeplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AppLauncherFromNotification extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent ();
        launchMainActivity (intent);
        finish();
    }

    void launchMainActivity (Intent starterIntent)
    {
        Class mainClass = MNPlugin.GetMainLauncherActivity (this);
        Log.v (MNPlugin.TAG, "Main Launcher Class : " + mainClass);
        Intent intent = new Intent (this, mainClass);
        // SINGLE_TOP reuses the launcher activity when it is already on top, rather than stacking
        // a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
