// Stand-in for Unity's UnityPlayerActivity, the game's launcher activity: not shipped in the plug-in.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
