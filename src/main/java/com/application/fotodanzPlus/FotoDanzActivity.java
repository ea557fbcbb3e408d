/*
 * Shows the splash screen with the version and server address, then decides where the app goes
 * next: the capture screen when an account is saved or registration was put off and no link value
 * arrived, otherwise the login page. After the first layout pass it schedules the license task
 * and, with a saved account, logs in in the background with the stored e-mail and password. On API
 * 23 and later, missing camera, audio and storage permissions are requested first, and the capture
 * screen is then started from onRequestPermissionsResult. The busy flag and showHelp are shared by
 * the timer thread, taps and the UI thread, and showHelp travels on as the ShowHelp extra.
 */
package com.application.fotodanzPlus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.application.common.AppPaths;
import com.application.common.PhotoShareClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class FotoDanzActivity extends Activity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener
{
	private PhotoShareClient	licenseChecker;

	/**
	 * Runs once when the class loads, so AppPaths is set up before onCreate shows
	 * AppPaths.serverUrl and before the permission handler builds folders from its paths.
	 */
	static
	{
		AppPaths.init();
	}
	
	Context							context;

	private LicenseTimerTask		licenseTask;

	private Timer					taskTimer;

	private ProgressDialog			progressDialog;

	private FrameLayout				splashHelpLayout;

	Handler							handler;

	SetFlagTimerTask				splashTask;

	Timer							splashTimer;

	/**
	 * Read and changed from both the timer thread and the UI thread, hence atomic;
	 * SetFlagTimerTask sets it and onClick reads it before moving on.
	 */
	AtomicBoolean					busy;

	/**
	 * Becomes true when the splash is tapped, or when there is neither a saved account nor a
	 * put-off registration; it is forwarded as the ShowHelp extra.
	 */
	private boolean					showHelp;
	/**
	 * The view tree calls onGlobalLayout on every layout pass, so this flag keeps its work to the
	 * first one.
	 */
	private boolean					layoutHandled;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.splash_screen);
		context = this;

		splashHelpLayout = (FrameLayout) findViewById(R.id.Splash_Help);
		splashHelpLayout.setOnClickListener(this);

		splashHelpLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

		showHelp = false;
		layoutHandled = false;
		busy = new AtomicBoolean(false);

		handler = new Handler();
		splashTimer = new Timer();
		splashTask = new SetFlagTimerTask();
		taskTimer = new Timer();
		licenseTask = new LicenseTimerTask(this, (byte) 0);

		TextView tv = (TextView) findViewById(R.id.SplashScreen_Version_TextView);
		String versionName = fotodanzApplication.getVersionName();
		tv.setText(versionName);

		tv = (TextView) findViewById(R.id.SplashScreen_ServerURL_TextView);
		tv.setText(AppPaths.serverUrl);

		Intent intent = getIntent();
		Uri data = intent.getData();
		// A link needs at least two path segments; a shorter one is ignored. Any non-null
		// linkedValue sends startNextActivity to the login page even with a saved account.
		if (data != null && data.getPathSegments().size() >= 2)
		{
			List<String> params = data.getPathSegments();
			linkedValue = params.get(1);
		}
	}

	/**
	 * Static so that code on a non-UI thread can raise the dialog; runOnUiThread moves the call to
	 * the UI thread, where dialogs must be built and shown.
	 */
	static void handleNotLicensed(final FotoDanzActivity activity)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.showNotLicensedDialog();
			}
		});
	}

	void showNotLicensedDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("fotodanz+");
		builder.setMessage("The application isn't licensed!\nSorry, fotodanz+ will be closed.");
		// Not cancelable, so the OK button, which finishes the activity, is the only way out.
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.create().show();
	}

	private static final int	RC_PERMISSIONS	= 1002;

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result array comes back when the request was interrupted; then nothing happens
		// and the splash stays.
		if (grantResults.length > 0)
		{
			switch (requestCode)
			{
				case RC_PERMISSIONS:
				{
					for (int i = 0; i < permissions.length; i++)
					{
						// Only a granted storage permission creates the app folders; mkdirs also
						// builds any missing parent folders.
						if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
							{
								File alternates = new File(AppPaths.alternatesPath);
								if (!alternates.exists()) alternates.mkdirs();

								File music = new File(AppPaths.musicPath);
								if (!music.exists()) music.mkdirs();

								File thumbs = new File(AppPaths.thumbsPath);
								if (!thumbs.exists()) thumbs.mkdirs();

								File wallpapers = new File(AppPaths.wallpapersPath);
								if (!wallpapers.exists()) wallpapers.mkdirs();
							}
						}
					}
					// The capture screen starts once every grant result has been checked, whether
					// the camera and audio requests were granted or denied.
					Intent intent = new Intent();
					intent.setClass(this, CaptureActivity.class);
					intent.putExtra("ShowHelp", showHelp);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Releases the dialog, the client, both timers and the handler; cancelling taskTimer drops
		// a license task that has not run yet.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (licenseChecker != null)
		{
			licenseChecker.detach();
			licenseChecker = null;
		}
		if (splashTimer != null)
		{
			splashTimer.cancel();
			splashTimer.purge();
			splashTimer = null;
		}
		splashTask = null;
		handler = null;
		if (taskTimer != null)
			taskTimer.cancel();
		taskTimer = null;
		licenseTask = null;
		if (validator != null) validator.a();
		super.onDestroy();
	}

	/**
	 * Left empty so the back key does nothing on the splash screen.
	 */
	@Override
	public void onBackPressed()
	{
	}

	/**
	 * If busy was false, the task sets it and posts to the UI thread. There, with showHelp set, it
	 * moves on at once; otherwise it moves on only if it can atomically switch busy back from true
	 * to false.
	 */
	private class SetFlagTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (!busy.getAndSet(true))
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if (showHelp)
							startNextActivity();
						else
						{
							// Do not proceed if the dialog is being displayed
							if (busy.compareAndSet(true, false)) startNextActivity();
						}
					}
				});

			}
		}
	};

	private final String	publicKey	= "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqz7jNZ+gWNxS6ut8BeUQi6hp64ch3wwyO1l76o8BUSKvFsZlMynD2j0ZpjYGSQfZTNnbRpfHf1EdnucrMAIvRMNQEdA01MmSu1El0SiPbe+pxt2OTe+Vgwg0UQXt/mZw5Bzy6XvPPDii0p3Mdfcp2lD/y8Ak8OgSP++ksNgYyNruWWk63bat/a8YULND/4aOTaYTD2/HXA8Puo3eLZ6KkjghWhrz7NKQPXzx9Yckxz7XIFC15qZ+Xmktd98yBEF01go4s1icpd68U02LF4wTAGIlzIgOKtUqVlPRXtYXd3CX52IZYHOZ44Vgo5McF0TYWRZY2dQOgzwUz+qn1qRIAQIDAQAB";

	final byte[]			salt		= new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	com.google.android.a.a.m	policy		= null;
	com.google.android.a.a.i	validator	= null;

	
	
	@Override
	public void onClick(View v)
	{
		// busy is read before showHelp is set, so a tap during a transition only marks that help
		// should be shown. With no transition under way, the splash timer is cancelled and the app
		// moves on at once.
		boolean working = busy.get();
		showHelp = true;
		if (!working)
		{
			if (splashTimer != null) splashTimer.cancel();
			startNextActivity();
		}
	}

	public void onGlobalLayout()
	{
		if (!layoutHandled)
		{
			// A TimerTask can be scheduled only once, so the layoutHandled guard also stops later
			// layout passes from throwing here; the task runs after 200 ms.
			taskTimer.schedule(licenseTask, 200);
			layoutHandled = true;
			
			Context context = fotodanzApplication.getContext();
			if (!PhotoShareClient.hasSavedAccount(context)
					&& !PhotoShareClient.isRegisterLater(context))
			{
				View prompt = findViewById(R.id.SplashTouchText);
				prompt.setVisibility(View.INVISIBLE);
				showHelp = true;
			}
			
			if(PhotoShareClient.hasSavedAccount(fotodanzApplication.getContext())){
				licenseChecker = new PhotoShareClient();

				// Each stored file gets a single read of at most 128 bytes into the same buffer,
				// which is zeroed between the two reads.
				byte[] buffer = new byte[128];
				String emailAddress;
				String password;

				// A failure opening or reading either file is caught and printed, and the splash
				// carries on either way.
				try{
					FileInputStream fis = fotodanzApplication.getContext().openFileInput("ACCOUNTEMAIL");
					int bytesRead = fis.read(buffer);
					fis.close();

					emailAddress = new String(buffer, 0, bytesRead);
					Arrays.fill(buffer, (byte) 0);

					fis = fotodanzApplication.getContext().openFileInput("ACCOUNTPASS");
					bytesRead = fis.read(buffer);
					fis.close();

					password = new String(buffer, 0, bytesRead);

					licenseChecker.login(emailAddress, password, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Called after a tap, from the splash timer task, or after the login page. The login page is
	 * started for a result with request code 6, which onActivityResult handles.
	 */
	void startNextActivity()
	{
		Context context = fotodanzApplication.getContext();
		
		// With a saved account or a deferred registration go straight to capture, otherwise to the login page
		if ((PhotoShareClient.isRegisterLater(context) || PhotoShareClient.hasSavedAccount(context)) && linkedValue == null)
		{
			Intent intent = new Intent();
			// On API 23 and later the missing runtime permissions are gathered first; if any is
			// missing, the request is made and onRequestPermissionsResult starts the capture
			// screen instead.
			if (Build.VERSION.SDK_INT >= 23){
				ArrayList<String> permissions = new ArrayList<String>();
				if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
					permissions.add(Manifest.permission.CAMERA);
				if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
					permissions.add(Manifest.permission.RECORD_AUDIO);
				if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if(permissions.size() > 0)
					android.support.v4.app.ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), RC_PERMISSIONS);
				else{
					intent.setClass(this, CaptureActivity.class);
					intent.putExtra("ShowHelp", showHelp);
					startActivity(intent);
					finish();
				}
			}else{
				intent.setClass(this, CaptureActivity.class);
				intent.putExtra("ShowHelp", showHelp);
				startActivity(intent);
				finish();
			}
		}
		else{
			Intent intent = new Intent();
			intent.setClass(this, UserLoginActivity.class);
			startActivityForResult(intent, 6);
		}
	}

	/**
	 * Second path segment of the link that started the app; for a path /share/abc the segments are
	 * share and abc, so this becomes abc.
	 */
	private String	linkedValue	= null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 6 comes from startNextActivity. Result code 3 is what UserLoginActivity
		// sets when registration is put off, and it is handled like RESULT_OK.
		if (requestCode == 3||requestCode == 6){
			switch (resultCode)
			{
				case Activity.RESULT_OK:
				case 3:
				{
					Intent intent = new Intent();

					if (Build.VERSION.SDK_INT >= 23){
						ArrayList<String> permissions = new ArrayList<String>();
						if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
							permissions.add(Manifest.permission.CAMERA);
						if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
							permissions.add(Manifest.permission.RECORD_AUDIO);
						if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
							permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if(permissions.size() > 0){
							android.support.v4.app.ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), RC_PERMISSIONS);
							// Leaves the switch without starting the capture screen; the
							// permission callback starts it.
							break;
						}
					}
					intent.setClass(this, CaptureActivity.class);
					intent.putExtra("ShowHelp", showHelp);
					startActivity(intent);
					finish();
					break;
				}

				// A cancelled login closes the splash too; any other result code matches no case
				// and leaves the splash open.
				case Activity.RESULT_CANCELED:
					this.finish();
					break;
			}
		}
	}
}
