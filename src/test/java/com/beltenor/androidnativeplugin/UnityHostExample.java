/*
 * Runs a permission check with values taken from system properties, then plays the user from the
 * comma-separated "answers" property and prints each dialog, request and settings screen. The
 * first answer "held" grants the permission beforehand. The first pressButton presses the
 * explanation dialog's OK. After that, "yes" and "no" press the Info dialog's buttons, while any
 * other answer replies to a pending request. At the end it lists the screens opened and the
 * fragments left.
 */
package com.beltenor.androidnativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The example start: plays Unity's part and the person holding the device, and prints what
 * happens. It asserts nothing. Run it with
 * mvn -B -q test -Dtest=UnityHostExample -Danswers=deny,grant
 * (answers: held, grant, deny, never, yes, no; also -Dpermission, -Dmessage, -DokText,
 * -DgrantSettingText).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run()
	{
		// Sends log lines, UnitySendMessage's among them, to standard output.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Defaults to one "grant"; "deny,grant" gives two answers, played in order.
		String[] answers = System.getProperty("answers", "grant").split(",");
		if (answers[0].equals("held"))
		{
			shadowOf(activity.getApplication()).grantPermissions(permission);
		}
		// The permission number defaults to 0.
		AndroidNativeActivity.PermissionCheck(activity, Integer.getInteger("permission", 0),
				System.getProperty("message", "This game needs storage to save your progress."),
				System.getProperty("okText", "OK"),
				System.getProperty("grantSettingText", "Allow storage in the settings?"));
		pressButton(AlertDialog.BUTTON_POSITIVE);
		for (String answer : answers)
		{
			// Null when no request was started since the last one was taken.
			ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			if (request != null)
			{
				System.out.println("Request " + request.requestCode + ": " + request.intent.getExtras());
			}
			// Button answers are pressed whether or not a request is pending.
			if (answer.equals("yes") || answer.equals("no"))
			{
				pressButton(answer.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			}
			else if (request != null)
			{
				if (answer.equals("grant"))
				{
					// Granting in the app as well means later checks see the permission as held.
					shadowOf(activity.getApplication()).grantPermissions(permission);
				}
				// The rationale is true only for "deny", so "deny" may be asked again while
				// "never" or any other word is a permanent denial.
				shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
				int result = answer.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				// The answer goes to every fragment present.
				for (Fragment fragment : activity.getFragmentManager().getFragments())
				{
					fragment.onRequestPermissionsResult(request.requestCode, new String[] { permission }, new int[] { result });
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		Intent opened;
		// Drains all started activities, skipping permission requests.
		while ((opened = shadowOf(activity.getApplication()).getNextStartedActivity()) != null)
		{
			if (!opened.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS))
			{
				System.out.println("Settings opened: " + opened.getAction() + " " + opened.getData());
			}
		}
		System.out.println("Fragments left: " + activity.getFragmentManager().getFragments());
	}
	
	/** Prints the dialog on screen, if one is, and presses the given button. */
	static void pressButton(int button)
	{
		// Runs queued work first so that a dialog posted by the last step is showing; if none is,
		// nothing is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
		{
			ShadowAlertDialog shown = shadowOf(dialog);
			System.out.println("Dialog: " + shown.getTitle() + " \"" + shown.getMessage() + "\" [" + dialog.getButton(button).getText() + "]");
			dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
