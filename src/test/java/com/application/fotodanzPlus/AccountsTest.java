/*
 * Runs the log-in, registration, password-recovery and register-later screens, plus the splash
 * screen's automatic log-in and photo sharing, through PhotoShareClient against a local HTTP
 * server from server.ShareServer. The server is started once for the class and keeps its accounts
 * throughout, so each test registers its own e-mail address. Helpers create accounts, fill in and
 * submit the screens, wait for the client's asynchronous requests, and read back the latest dialog
 * title or the saved account files. The client's session lives in a static field that is cleared
 * by reflection before every test, so no test starts logged in.
 */
package com.application.fotodanzPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.application.common.AppPaths;
import com.application.common.PhotoShareClient;
import com.application.listener.StatusListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ShareServer;

/** Log-in, registration, recovery, register-later and the splash's saved-account log-in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest
{
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the server choose a free port, which the next line reads back; its data goes
		// to a fresh temporary folder.
		server = ShareServer.start(0, Files.createTempDirectory("share").toFile());
		url = "http://localhost:" + server.getAddress().getPort();
		System.setProperty("app.serverUrl", url);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception
	{
		// Restores the URL, because loginErrorsShowTheirDialogs points it at a closed port.
		AppPaths.serverUrl = url;
		logout();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	private static void logout() throws Exception
	{
		// session is private and static, so it is reached by reflection and set to null on the
		// class itself.
		Field session = PhotoShareClient.class.getDeclaredField("session");
		session.setAccessible(true);
		session.set(null, null);
	}

	private static Context ctx()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the client's request is answered (bounded). */
	private static void await(PhotoShareClient client) throws InterruptedException
	{
		// Waits while getStatus() is 2, for at most 1000 x 20 ms = 20 s. It then advances the main
		// looper 200 ms so the answer's posted callbacks and dialogs run.
		for (int i = 0; i < 1000 && client.getStatus() == 2; i++)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
	}

	/** Registers (which saves the account files) and logs out again. */
	private static void createAccount(String email, String password) throws Exception
	{
		PhotoShareClient client = new PhotoShareClient();
		client.register(email, password, "");
		await(client);
		logout();
	}

	private static String file(String name) throws Exception
	{
		// Reads one of the app's private files as UTF-8 text.
		return new String(Files.readAllBytes(ctx().getFileStreamPath(name).toPath()), "UTF-8");
	}

	private static UserLoginActivity login(String... accounts)
	{
		for (String name : accounts)
			shadowOf(AccountManager.get(ctx())).addAccount(new Account(name, "com.example"));
		return Robolectric.buildActivity(UserLoginActivity.class).setup().get();
	}

	private static void pick(Activity screen, int spinnerId, int position)
	{
		((Spinner) screen.findViewById(spinnerId)).setSelection(position);
		// Idles so the spinner's selection callback runs before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static UserRegistrationActivity registration(Intent intent, String password)
	{
		UserRegistrationActivity screen = Robolectric.buildActivity(UserRegistrationActivity.class, intent).setup().get();
		// Always picks the first listed account.
		pick(screen, R.id.registrationAccountSpinner, 0);
		((EditText) screen.findViewById(R.id.registrationPasswordEditText)).setText(password);
		return screen;
	}

	private static String submit(UserLoginActivity screen, int account, String password) throws InterruptedException
	{
		pick(screen, R.id.loginAccountSpinner, account);
		((EditText) screen.findViewById(R.id.loginPasswordEditText)).setText(password);
		screen.findViewById(R.id.loginLoginButton).performClick();
		await(screen.loginManager);
		return title();
	}

	private static String title()
	{
		// Returns null when no dialog exists or the latest one is already closed. Dismissing it
		// here means a later call with no new dialog also returns null.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) return null;
		String title = shadowOf(dialog).getTitle().toString();
		dialog.dismiss();
		return title;
	}

	@Test
	public void loginReturnsOkAndSavesTheAccount() throws Exception
	{
		createAccount("ann@example.com", "secret1");
		// Deletes the saved e-mail, so the check below proves that the log-in itself wrote it
		// again.
		ctx().deleteFile("ACCOUNTEMAIL");
		UserLoginActivity screen = login("ann@example.com");
		submit(screen, 0, "secret1");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(PhotoShareClient.isLoggedIn());
		assertEquals("ann@example.com", file("ACCOUNTEMAIL"));
		assertEquals("secret1", file("ACCOUNTPASS"));
	}

	@Test
	public void loginErrorsShowTheirDialogs() throws Exception
	{
		createAccount("bob@example.com", "secret2");
		UserLoginActivity screen = login("bob@example.com", "nobody@example.com");
		assertEquals("Wrong password", submit(screen, 0, "guess"));
		// Account 1 was never registered, so even the right password gets the unknown-address
		// dialog.
		assertEquals("Wrong e-mail address", submit(screen, 1, "secret2"));
		// A port that was bound and then closed at once has no listener, so the request cannot
		// connect.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		AppPaths.serverUrl = "http://localhost:" + closed.getLocalPort();
		assertEquals("Connectivity", submit(screen, 0, "secret2"));
		assertFalse(screen.isFinishing());
		assertFalse(PhotoShareClient.isLoggedIn());
	}

	@Test
	public void registerLinkOpensRegistrationWhichCreatesTheAccountOnceOnly() throws Exception
	{
		UserLoginActivity loginScreen = login("cat@example.com");
		loginScreen.findViewById(R.id.loginRegisterTextView).performClick();
		ShadowActivity.IntentForResult started = shadowOf(loginScreen).getNextStartedActivityForResult();
		assertEquals(UserRegistrationActivity.class.getName(), started.intent.getComponent().getClassName());
		// The registration screen is started for a result, with request code 3.
		assertEquals(3, started.requestCode);

		// The same intent is used twice: the first registration succeeds and the second reuses the
		// address the first one took.
		for (int i = 0; i < 2; i++)
		{
			UserRegistrationActivity screen = registration(started.intent, "secret3");
			screen.findViewById(R.id.registrationRegisterButton).performClick();
			await(screen.registrationApi);
			if (i == 0)
			{
				assertTrue(screen.isFinishing());
				assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
				assertEquals("cat@example.com", file("ACCOUNTEMAIL"));
				assertTrue(PhotoShareClient.isLoggedIn());
			}
			else
			{
				assertEquals("This e-mail address is already taken", title());
				assertFalse(screen.isFinishing());
			}
		}
		// the new account logs in
		assertEquals(null, submit(loginScreen, 0, "secret3"));
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
	}

	@Test
	public void facebookButtonSignsInAndRegisters() throws Exception
	{
		shadowOf(AccountManager.get(ctx())).addAccount(new Account("hal@example.com", "com.example"));
		// A blank intent, so the screen relies only on the account added just above.
		UserRegistrationActivity screen = registration(new Intent(), "secret7");
		screen.findViewById(R.id.registrationFacebookButton).performClick();
		await(screen.registrationApi);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("hal@example.com", file("ACCOUNTEMAIL"));
		// the session kept as on the album
		assertEquals(com.facebook.AccessToken.getCurrentAccessToken().getToken(), ctx().getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getString("access_token", null));
	}

	@Test
	public void forgotPasswordAsksTheServer() throws Exception
	{
		createAccount("dan@example.com", "secret4");
		UserLoginActivity screen = login("dan@example.com", "eve@example.com");
		for (int i = 0; i < 2; i++)
		{
			pick(screen, R.id.loginAccountSpinner, i);
			screen.findViewById(R.id.loginForgotPasswordTextView).performClick();
			await(screen.loginManager);
			// Status 23 for the registered address and 24 for the unknown one; both show the same
			// dialog title.
			assertEquals(i == 0 ? 23 : 24, screen.loginManager.getStatus());
			assertEquals("Recover Password", title());
		}
		assertFalse(screen.isFinishing());
	}

	@Test
	public void withNoAccountToPickLoginAndRecoveryAnswerWrongEmail() throws Exception
	{
		UserLoginActivity screen = login();
		// With no account to pick, both buttons answer as they do for an unknown address.
		screen.findViewById(R.id.loginLoginButton).performClick();
		await(screen.loginManager);
		assertEquals("Wrong e-mail address", title());
		screen.findViewById(R.id.loginForgotPasswordTextView).performClick();
		await(screen.loginManager);
		assertEquals(24, screen.loginManager.getStatus());
	}

	@Test
	public void registerLaterSavesTheFlagAndReturns3()
	{
		UserLoginActivity screen = login();
		assertFalse(PhotoShareClient.isRegisterLater(ctx()));
		screen.findViewById(R.id.loginSkipRegistrationTextView).performClick();
		// Checked straight after the click without await, so the flag and the result code are set
		// synchronously.
		assertTrue(PhotoShareClient.isRegisterLater(ctx()));
		assertEquals(3, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void splashLogsInWithTheSavedAccount() throws Exception
	{
		createAccount("fay@example.com", "secret5");
		assertTrue(PhotoShareClient.hasSavedAccount(ctx()));
		// Only builds the splash screen; the log-in that follows starts on its own, and the loop
		// polls for it for up to 20 s.
		Robolectric.buildActivity(FotoDanzActivity.class).setup();
		for (int i = 0; i < 1000 && !PhotoShareClient.isLoggedIn(); i++)
			Thread.sleep(20);
		assertTrue(PhotoShareClient.isLoggedIn());
	}

	@Test
	public void shareUploadsAndServesTheLinkUntilDeleted() throws Exception
	{
		createAccount("gus@example.com", "secret6");
		final List<String> got = new ArrayList<String>();
		PhotoShareClient client = new PhotoShareClient();
		client.login("gus@example.com", "secret6", null);
		await(client);
		// Records every callback as text in arrival order; the assertions below index into that
		// order.
		client.attachListener(new StatusListener()
		{
			public void onStateChanged(int state)
			{
				got.add("state " + state);
			}

			public void onStatus(int i, String str)
			{
				got.add(i + " " + str);
			}
		});
		File gif = new File(ctx().getCacheDir(), "a.gif");
		FileOutputStream out = new FileOutputStream(gif);
		// The shared file holds only the six-byte GIF header.
		out.write("GIF89a".getBytes());
		out.close();

		client.fetchPhotoUrl("g1");
		await(client);
		// Concatenating null appends the text "null", so the sound path names a file called null
		// in the sound folder.
		client.share("g1", "My title", gif.getPath(), AppPaths.soundDir + null);
		await(client);
		client.fetchPhotoInfo("g1");
		await(client);
		// Before sharing, the link request answers 17 with no text.
		assertEquals("17 null", got.get(0));
		assertEquals("state 4", got.get(1));
		// Status 14 carries the share link, which lies under url + "/s/".
		assertTrue(got.get(2), got.get(2).startsWith("14 " + url + "/s/"));
		assertEquals("18 {\"Caption\":\"My title\"}", got.get(3));

		// substring(3) drops the "14 " prefix. The connection follows the redirect, so getURL
		// reports the page it finally landed on.
		HttpURLConnection page = (HttpURLConnection) new URL(got.get(2).substring(3)).openConnection();
		assertEquals(200, page.getResponseCode());
		assertEquals(url + "/danz/g1.html", page.getURL().toString());

		client.deletePhoto("g1");
		await(client);
		// After deletion the client's last request type is 7.
		assertEquals(7, client.getRequestType());
		client.fetchPhotoUrl("g1");
		await(client);
		// Deleting records 21, and the next link request answers 17 with no text again, as it did
		// before sharing.
		assertEquals("21 null", got.get(4));
		assertEquals("17 null", got.get(5));
	}
}
