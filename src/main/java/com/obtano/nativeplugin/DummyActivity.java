/*
 * An activity that finishes as soon as it is created; launch starts it over the given activity,
 * which is briefly covered and then returns.
 */
package com.obtano.nativeplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DummyActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        finish ();
    }

    public static void launch (Activity activity)
    {
        Intent intent = new Intent (activity, DummyActivity.class);
        activity.startActivity (intent);
    }
}
