/*
 * A headless fragment that performs the system permission request started by
 * AndroidNativeActivity.GrantPermission and turns the result into a Unity callback. The permission
 * enum and the settings-dialog text travel in its arguments bundle and are read in onStart, which
 * issues the request. onRequestPermissionsResult then reports a grant, asks again, or falls back
 * to a dialog that offers the app's settings page. Every path that reports an answer goes through
 * sendUnityPermissionResult, which also removes the fragment from the current Unity activity.
 */
package com.beltenor.androidnativeplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionRequestFragment extends Fragment
{
	/**
	 * Copied from the arguments in onStart and read later by showGrantSettingDialog as its
	 * message.
	 */
	String grantSettingText;
	public static PermissionRequestFragment newInstance(int permission, String _grantSettingText)
	{
		PermissionRequestFragment frag = new PermissionRequestFragment();
		Bundle args = new Bundle();
		args.putInt("requested", permission);
		args.putString("grantSettingText", _grantSettingText);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.i(AndroidNativeActivity.TAG, "fragment start");
		// The enum doubles as the request code, so it comes back as requestCode in
		// onRequestPermissionsResult.
		int selectedPermission = getArguments().getInt("requested");
		grantSettingText = getArguments().getString("grantSettingText");
		try
		{
			String requestedPermission = AndroidNativeActivity.GetPermissionStringFromEnumInt(selectedPermission);
			String[] permissionsToRequest = new String[1];
			permissionsToRequest[0] = requestedPermission;
			Log.i(AndroidNativeActivity.TAG, "fragment start " + permissionsToRequest[0]);
	    	requestPermissions(permissionsToRequest, selectedPermission);
		}
		catch (Exception e)
		{
			Log.w(AndroidNativeActivity.TAG, String.format("Unable to request permission: %s", e.getMessage()));
			UnityPlayer.UnitySendMessage(AndroidNativeActivity.UNITY_CALLBACK_GAMEOBJECT_NAME, AndroidNativeActivity.UNITY_CALLBACK_METHOD_NAME, AndroidNativeActivity.PERMISSION_DENIED);
		}
	}
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result array means the request was interrupted before the user answered, and
		// that counts as denied.
		if (grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				sendUnityPermissionResult(AndroidNativeActivity.PERMISSION_GRANTED);
			}
			else
			{
				// This is true when the user denied before without choosing not to be asked again,
				// so the same request is shown again. False means further requests would not reach
				// the user, so only the settings page can grant the permission.
				if (shouldShowRequestPermissionRationale(permissions[0]))
				{
					Log.i(AndroidNativeActivity.TAG, "need permission ok");
					requestPermissions(permissions, requestCode);
				}
				else
				{
					Log.i(AndroidNativeActivity.TAG, "need permission ok, not request");
					showGrantSettingDialog();
				}
			}
		} else
		{
			sendUnityPermissionResult(AndroidNativeActivity.PERMISSION_DENIED);
		}
	}
	void sendUnityPermissionResult(String result)
	{
		Log.i(AndroidNativeActivity.TAG, result);
		UnityPlayer.UnitySendMessage(AndroidNativeActivity.UNITY_CALLBACK_GAMEOBJECT_NAME, AndroidNativeActivity.UNITY_CALLBACK_METHOD_NAME, result);
		// The callback goes out first, and then the fragment removes itself through the current
		// Unity activity's fragment manager, so each fragment serves a single request.
		Activity currentActivity = UnityPlayer.currentActivity;
		FragmentManager manager = currentActivity.getFragmentManager();					
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.remove(this);
		transaction.commit();
	}
	void showGrantSettingDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder.setMessage(grantSettingText);
		
		alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Opens this app's details page through a package: URI. If no activity handles
					// that, the general application list opens instead.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName());
					intent.setData(uri);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
					startActivity(intent);
				}
				// Denied is reported as soon as settings open, and this fragment does not report
				// any change the user makes there.
				sendUnityPermissionResult(AndroidNativeActivity.PERMISSION_DENIED);
			}
		});
		
		alertDialogBuilder.setNegativeButton("no", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendUnityPermissionResult(AndroidNativeActivity.PERMISSION_DENIED);
			}
		});
		
		// Leaving the dialog with back or an outside tap answers as "no" does.
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				sendUnityPermissionResult(AndroidNativeActivity.PERMISSION_DENIED);
			}
		});
		
		alertDialogBuilder.show();
	}
}
