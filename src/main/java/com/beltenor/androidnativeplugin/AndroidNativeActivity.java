/*
 * Asks Android for one runtime permission on behalf of Unity and reports the outcome to Unity as a
 * PERMISSION_GRANTED or PERMISSION_DENIED string through UnitySendMessage. PermissionCheck answers
 * at once when the device runs a version older than Android 6.0 or already holds the permission.
 * Otherwise ShowAlertDialog shows the caller's message, and its button leads to GrantPermission.
 * GrantPermission attaches a PermissionRequestFragment, which makes the actual system request and
 * sends the final answer.
 */
package com.beltenor.androidnativeplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@TargetApi(Build.VERSION_CODES.M)
public class AndroidNativeActivity
{
	public static final String TAG = "android_native";
	public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
	public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
	
	public static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "AndroidNativeManager";
	public static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackInternal";
	
	/**
	 * Maps the integer sent from Unity to a manifest permission name. Only 0 is known and gives
	 * WRITE_EXTERNAL_STORAGE; any other value, for example 3, is logged and thrown.
	 */
	public static String GetPermissionStringFromEnumInt(int permissionEnum)  throws Exception
	{
		switch(permissionEnum)
		{
		case 0: //WriteExternalStorage
			return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		
		Log.v(TAG, "Error. Unknown permissionEnum " + permissionEnum);
		throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
	}
	
	public static void PermissionCheck(final Activity currentActivity, final int permissionEnum, final String message, final String okText, final String grantSettingText)
	{
		// Before Android 6.0 permissions are granted at install time, so success is reported
		// without any check.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
		}
		else
		{
			try
			{
				String requestedPermission = GetPermissionStringFromEnumInt(permissionEnum);
				final int permissionCheck = currentActivity.checkCallingOrSelfPermission(requestedPermission);
				
				if (permissionCheck == PackageManager.PERMISSION_GRANTED)
				{
					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
				}
				else
				{
					ShowAlertDialog(currentActivity, permissionEnum, message, okText, grantSettingText);
				}
			}
			catch (Exception e)
			{
				// An unknown enum ends here: the error is only logged, and no callback reaches
				// Unity.
				Log.v(TAG, String.format("Unable to request permission: %s", e.getMessage()));
			}
			
		}
	}
	public static void ShowAlertDialog(final Activity currentAct, final int permissionEnumInt, final String message, final String positiveButton, final String _grantSettingText)
	{
		
		AlertDialog.Builder alert = new AlertDialog.Builder(currentAct,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// The dialog cannot be dismissed with back or an outside tap, so its one button is the
		// only way forward.
		alert.setCancelable(false);
		
		alert.setPositiveButton(positiveButton,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				GrantPermission(currentAct, permissionEnumInt, _grantSettingText);
			}
		});
		alert.setMessage(message);
		alert.show();
		
	}
	public static void GrantPermission(Activity currentActivity, int requestCode, String grantSettingText)
	{
		Log.i(TAG, "grantPermission " + requestCode);
		try
		{
			FragmentManager manager = currentActivity.getFragmentManager();
			
			Fragment active = PermissionRequestFragment.newInstance(requestCode, grantSettingText);
			FragmentTransaction transaction = manager.beginTransaction();
			// Container id 0 attaches the fragment without a view, so it serves only to receive
			// the permission callback. The requestCode here is the permission enum, which the
			// fragment also uses as the system request code.
			transaction.add(0, active);
			transaction.commit();
		} 
		catch (Exception e)
		{
			Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
		}
	}
}
