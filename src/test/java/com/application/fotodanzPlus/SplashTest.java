/*
 * Drives the launch screen FotoDanzActivity under Robolectric: what setup leaves behind, each
 * answer of the licence check, and where a tap on the screen leads. Most licence answers are fed
 * by calling LicenseCallback directly on a splash that was only created, while the first test
 * waits for the dialog after a full setup. run and next pump the main looper with real sleeps, and
 * licensed reads the stored flag from default SharedPreferences.
 */
package com.application.fotodanzPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.application.common.AppPaths;
import com.application.common.PhotoShareClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash: folders, texts, the licence check and its answers, and the tap's routing. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
	/**
	 * Sleeps in 50 ms steps, running the main looper's due tasks after each; run(1500) makes 30
	 * rounds, and a length that isn't a multiple of 50 rounds up, so run(75) makes 2.
	 */
	private static void run(long millis) throws InterruptedException
	{
		for (long t = 0; t < millis; t += 50)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper until the splash has started its next screen (bounded, for slow machines). */
	private static Intent next(FotoDanzActivity splash) throws InterruptedException
	{
		// At most 400 rounds of 50 ms, about 20 s; peek leaves the intent in place for the loop
		// test, and getNext then takes it, giving null if none came.
		for (int i = 0; i < 400 && shadowOf(splash).peekNextStartedActivity() == null; i++)
			run(50);
		return shadowOf(splash).getNextStartedActivity();
	}

	private static boolean licensed(boolean unset)
	{
		// The default decides what an unset key reads as: licensed(true) is false only if false
		// was stored, and licensed(false) is true only if true was stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("Licensed", unset);
	}

	@Test
	public void startRunsTheLicenceCheckWhichRefusesAndOkCloses() throws Exception
	{
		FotoDanzActivity splash = Robolectric.buildActivity(FotoDanzActivity.class).setup().get();
		assertTrue(new File(AppPaths.animationsDir).isDirectory());
		assertTrue(new File(AppPaths.thumbnailsDir).isDirectory());
		assertTrue(((TextView) splash.findViewById(R.id.SplashScreen_Version_TextView)).getText().toString().startsWith("fdp_"));
		assertEquals(AppPaths.serverUrl, ((TextView) splash.findViewById(R.id.SplashScreen_ServerURL_TextView)).getText().toString());

		// Waits up to 400 rounds for the refusal dialog.
		for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
			run(50);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("isn't licensed"));
		// Passing true as the default proves the refusal wrote the flag rather than leaving it
		// unset.
		assertFalse(licensed(true));
		assertFalse(splash.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click left queued before checking that the splash closes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void allowedStoresTheFlagAndMovesOnAfter200ms() throws Exception
	{
		// Only create() is run here, and the allowed answer is given directly through
		// LicenseCallback.a().
		FotoDanzActivity splash = Robolectric.buildActivity(FotoDanzActivity.class).create().get();
		new LicenseCallback(splash, (byte) 0).a();
		assertTrue(licensed(false));
		assertEquals(UserLoginActivity.class.getName(), next(splash).getComponent().getClassName());
	}

	@Test
	public void retryAndErrorMoveOnAfter2500ms() throws Exception
	{
		FotoDanzActivity retry = Robolectric.buildActivity(FotoDanzActivity.class).create().get();
		FotoDanzActivity error = Robolectric.buildActivity(FotoDanzActivity.class).create().get();
		new LicenseCallback(retry, (byte) 0).a(291);
		new LicenseCallback(error, (byte) 0).b();
		// Neither splash may have moved on after 1500 ms of rounds; next then gives each up to
		// another 20 s.
		run(1500);
		assertNull(shadowOf(retry).getNextStartedActivity());
		assertNull(shadowOf(error).getNextStartedActivity());
		assertEquals(UserLoginActivity.class.getName(), next(retry).getComponent().getClassName());
		assertEquals(UserLoginActivity.class.getName(), next(error).getComponent().getClassName());
	}

	@Test
	public void tapWithoutAccountOpensLogin()
	{
		FotoDanzActivity splash = Robolectric.buildActivity(FotoDanzActivity.class).create().get();
		splash.findViewById(R.id.Splash_Help).performClick();
		// Started for result, so the request code this splash gets back is checked too.
		ShadowActivity.IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(6, login.requestCode);
	}

	@Test
	public void aLinkWithOneSegmentOpensTheSplashAsALaunch()
	{
		// The URI's path has a single segment, danz.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/danz/"));
		FotoDanzActivity splash = Robolectric.buildActivity(FotoDanzActivity.class, link).create().get();
		splash.findViewById(R.id.Splash_Help).performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapAfterRegisterLaterAsksPermissionsThenOpensCaptureWithHelp()
	{
		PhotoShareClient.setRegisterLater();
		FotoDanzActivity splash = Robolectric.buildActivity(FotoDanzActivity.class).create().get();
		splash.findViewById(R.id.Splash_Help).performClick();
		// The first intent started carries no component, so it names no activity class; the
		// permission request follows it.
		assertNull(shadowOf(splash).getNextStartedActivity().getComponent());
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(1002, request.requestCode);
		// Answers the request as if the camera permission were granted, which leads on to the
		// capture screen.
		splash.onRequestPermissionsResult(request.requestCode, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent capture = shadowOf(splash).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
		assertTrue(capture.getBooleanExtra("ShowHelp", false));
		assertTrue(splash.isFinishing());
	}
}
