// Stand-in for Unity's UnityPlayer, which the Unity host provides: not shipped in the plug-in.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Hands the message on to the log (tag "Unity") as gameObject.method(message). */
    public static void UnitySendMessage (String gameObject, String method, String message)
    {
        Log.i ("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
