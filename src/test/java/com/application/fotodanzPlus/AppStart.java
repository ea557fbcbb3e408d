package com.application.fotodanzPlus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.common.AppPaths;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ShareServer;

/**
 * The app's start under Robolectric, its host here: `mvn -B test -Dtest=AppStart`.
 * Resolves the launcher activity from the manifest, starts it as a user's launch does, lets
 * the main looper run for a few seconds and prints the texts of the screen and of any dialog.
 * Unless -Dapp.serverUrl names a server, it starts the stand-in share server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		if (System.getProperty("app.serverUrl") == null)
		{
			int port = ShareServer.start(0, Files.createTempDirectory("share").toFile()).getAddress().getPort();
			System.setProperty("app.serverUrl", "http://localhost:" + port);
			AppPaths.init();
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Launcher activity: " + cls.getName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		for (int i = 0; i < 30; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Screen texts:");
		print(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog texts:");
			print(dialog.getWindow().getDecorView());
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
		System.out.println("Finishing: " + activity.isFinishing());
	}

	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
