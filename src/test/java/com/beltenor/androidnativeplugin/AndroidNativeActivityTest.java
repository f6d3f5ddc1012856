/*
 * Robolectric tests drive AndroidNativeActivity.PermissionCheck and GrantPermission through an
 * explanation dialog, a PermissionRequestFragment that asks the system, and an "Info" dialog shown
 * after a permanent denial, checking what reaches Unity at each step. startHost gives each test a
 * fresh activity. The helpers build on one another: checkAndPressOk adds the fragment,
 * answerRequest answers it, denyForGood uses both to reach the Info dialog, and press answers that
 * dialog. idle runs the main looper's queued work, so steps call it before reading dialogs,
 * fragments or messages.
 */
package com.beltenor.androidnativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeActivityTest
{
	/**
	 * The permission that number 0 maps to, as unknownPermissionNumber checks.
	 */
	static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	Activity activity;
	
	@Before
	public void startHost()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Point UnityPlayer.currentActivity at the new activity, as the host would.
		UnityPlayer.currentActivity = activity;
	}
	
	/** The messages that reached Unity, in order. */
	List<String> sent()
	{
		List<String> messages = new ArrayList<String>();
		// UnitySendMessage logs one line under UnityPlayer.TAG per message, so the log is the
		// record of what Unity received.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
		{
			// Any line under that tag that is not a call to PermissionRequestCallbackInternal
			// fails the test.
			assertTrue(item.msg, item.msg.startsWith("UnitySendMessage AndroidNativeManager.PermissionRequestCallbackInternal("));
			// Keeps the text between the first '(' and the last character, so
			// "...PermissionRequestCallbackInternal(X)" gives "X".
			messages.add(item.msg.substring(item.msg.indexOf('(') + 1, item.msg.length() - 1));
		}
		return messages;
	}
	
	List<String> list(String... messages)
	{
		return Arrays.asList(messages);
	}
	
	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Checks the last system request, then answers it as the user would. */
	void answerRequest(int result, boolean mayAskAgain)
	{
		// The request must use code 0 and name only STORAGE.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, request.requestCode);
		assertEquals(list(STORAGE), list(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
		// The rationale flag tells a denial that may be asked again (true) from a permanent one
		// (false).
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, mayAskAgain);
		// Delivers the answer to the first fragment, the one checkAndPressOk added, as the system
		// would.
		activity.getFragmentManager().getFragments().get(0).onRequestPermissionsResult(0, new String[] { STORAGE }, new int[] { result });
		idle();
	}
	
	/** Runs the check and presses the explanation dialog's button, which adds the fragment. */
	void checkAndPressOk()
	{
		// Permission number 0, then the explanation, the button text and the text later shown in
		// the Info dialog.
		AndroidNativeActivity.PermissionCheck(activity, 0, "Storage, please", "Sure", "Open settings?");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Storage, please", shadowOf(dialog).getMessage());
		assertEquals("Sure", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The dialog cannot be cancelled, so only its button leads on.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// Pressing the button is what adds the fragment.
		assertTrue(activity.getFragmentManager().getFragments().get(0) instanceof PermissionRequestFragment);
	}
	
	/** Denies for good and returns the "Info" dialog that this shows. */
	AlertDialog denyForGood()
	{
		checkAndPressOk();
		// Denied with no rationale counts as permanent.
		answerRequest(PackageManager.PERMISSION_DENIED, false);
		AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(info).getTitle());
		assertEquals("Open settings?", shadowOf(info).getMessage());
		// Nothing reaches Unity until the Info dialog is answered.
		assertEquals(list(), sent());
		return info;
	}
	
	/** Presses a button of the "Info" dialog; returns the screens opened, other than requests. */
	List<String> press(AlertDialog info, int button)
	{
		info.getButton(button).performClick();
		idle();
		// Either button sends one denial and removes the fragment.
		assertEquals(list(AndroidNativeActivity.PERMISSION_DENIED), sent());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
		List<String> opened = new ArrayList<String>();
		Intent intent;
		// Drains every started activity, skipping permission requests and recording "action data",
		// for example the details action followed by " package:" and the app's package name.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
		{
			if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
			{
				opened.add(intent.getAction() + " " + intent.getDataString());
			}
		}
		return opened;
	}
	
	@Test
	public void heldPermissionIsGrantedWithoutDialog()
	{
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		AndroidNativeActivity.PermissionCheck(activity, 0, "Storage, please", "Sure", "Open settings?");
		idle();
		assertEquals(list(AndroidNativeActivity.PERMISSION_GRANTED), sent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void belowAndroid6IsGrantedWithoutChecking()
	{
		int sdk = Build.VERSION.SDK_INT;
		// Level 22 is below Android 6; the finally block restores the real level for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try
		{
			// Number 1 is unknown, yet it is still granted, so nothing looks it up on this level.
			AndroidNativeActivity.PermissionCheck(activity, 1, "Storage, please", "Sure", "Open settings?");
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(list(AndroidNativeActivity.PERMISSION_GRANTED), sent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void grantAfterTheDialogIsSentAndTheFragmentLeaves()
	{
		checkAndPressOk();
		assertEquals(list(), sent());
		answerRequest(PackageManager.PERMISSION_GRANTED, false);
		assertEquals(list(AndroidNativeActivity.PERMISSION_GRANTED), sent());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}
	
	@Test
	public void denialThatMayBeAskedAgainRequestsAgain()
	{
		checkAndPressOk();
		// A denial that may be asked again sends nothing and starts a new request, which the next
		// answerRequest checks.
		answerRequest(PackageManager.PERMISSION_DENIED, true);
		assertEquals(list(), sent());
		answerRequest(PackageManager.PERMISSION_GRANTED, false);
		assertEquals(list(AndroidNativeActivity.PERMISSION_GRANTED), sent());
	}
	
	@Test
	public void permanentDenialYesOpensTheAppDetails()
	{
		assertEquals(list(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + activity.getPackageName()),
				press(denyForGood(), AlertDialog.BUTTON_POSITIVE));
	}
	
	@Test
	public void permanentDenialYesFallsBackToTheAppList()
	{
		ResolveInfo appList = new ResolveInfo();
		appList.activityInfo = new ActivityInfo();
		appList.activityInfo.packageName = "com.android.settings";
		appList.activityInfo.name = "AppList";
		// Only the app-list intent resolves, so once activities are checked only the fallback can
		// start.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), appList);
		AlertDialog info = denyForGood();
		// Nothing resolves the app-details intent now, so starting it throws.
		shadowOf(activity.getApplication()).checkActivities(true);
		// The app list carries no data, so its entry ends in " null".
		assertEquals(list(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS + " null"), press(info, AlertDialog.BUTTON_POSITIVE));
	}
	
	@Test
	public void permanentDenialNoOpensNothing()
	{
		assertEquals(list(), press(denyForGood(), AlertDialog.BUTTON_NEGATIVE));
	}
	
	@Test
	public void permanentDenialDialogLeftWithBackIsDenied()
	{
		// Leaving the Info dialog with back counts as a denial.
		denyForGood().onBackPressed();
		idle();
		assertEquals(list(AndroidNativeActivity.PERMISSION_DENIED), sent());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}
	
	@Test
	public void interruptedRequestIsDenied()
	{
		checkAndPressOk();
		// Empty arrays stand for an interrupted request, which is reported as a denial.
		activity.getFragmentManager().getFragments().get(0).onRequestPermissionsResult(0, new String[0], new int[0]);
		idle();
		assertEquals(list(AndroidNativeActivity.PERMISSION_DENIED), sent());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}
	
	@Test
	public void unknownPermissionNumber() throws Exception
	{
		assertEquals(STORAGE, AndroidNativeActivity.GetPermissionStringFromEnumInt(0));
		try
		{
			// An unknown number throws an Exception that names it.
			AndroidNativeActivity.GetPermissionStringFromEnumInt(1);
			fail("1 is no permission");
		}
		catch (Exception e)
		{
			assertEquals("Error. Unknown permissionEnum 1", e.getMessage());
		}
		// With an unknown number PermissionCheck sends nothing and shows no dialog.
		AndroidNativeActivity.PermissionCheck(activity, 1, "Storage, please", "Sure", "Open settings?");
		idle();
		assertEquals(list(), sent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// GrantPermission with an unknown number sends a denial and starts no request.
		AndroidNativeActivity.GrantPermission(activity, 1, "Open settings?");
		idle();
		assertEquals(list(AndroidNativeActivity.PERMISSION_DENIED), sent());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
