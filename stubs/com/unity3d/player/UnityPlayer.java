// A plain stand-in for Unity's own UnityPlayer, which no registry serves and which is not rebuilt
// here: only the members the plug-in calls. It is left out of the built jar; Unity supplies the
// real class.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static final String TAG = "UnityPlayer";
	
	/** Set by the host to the running activity. */
	public static Activity currentActivity;
	
	/** Logs one line naming what Unity would receive. */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i(TAG, String.format("UnitySendMessage %s.%s(%s)", gameObject, methodName, message));
	}
}
