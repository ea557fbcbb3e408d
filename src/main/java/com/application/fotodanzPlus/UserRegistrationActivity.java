package com.application.fotodanzPlus;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;

import com.application.common.PhotoShareClient;

import java.util.ArrayList;
import java.util.Arrays;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/**
 * Registration screen: creates the account of the picked device e-mail on the server, straight
 * away or after a Facebook or Twitter sign-in. Returns RESULT_OK once registered (the account is
 * then saved as after a log-in), 3 for "register later", RESULT_CANCELED on back.
 */
public class UserRegistrationActivity extends Activity implements OnAccountsUpdateListener
{
	PhotoShareClient		registrationApi			= new PhotoShareClient();
	Handler					handler					= new Handler();
	Runnable				progressTimeoutRunnable	= new RegistrationStatusPoller(this);
	ProgressDialog			progressDialog;

	private Spinner			accountSpinner;
	private EditText		passwordEditText;
	private ArrayList<RegistrationAccountEntry>	accountList;
	private RegistrationAccountAdapter	accountAdapter;
	private String			email;
	private com.facebook.CallbackManager	facebookCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_registration);

		accountSpinner = (Spinner) findViewById(R.id.registrationAccountSpinner);
		passwordEditText = (EditText) findViewById(R.id.registrationPasswordEditText);

		accountList = new ArrayList<>();
		accountAdapter = new RegistrationAccountAdapter(this, this, accountList);
		accountSpinner.setAdapter(accountAdapter);
		accountSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));

		findViewById(R.id.registrationRegisterButton).setOnClickListener(new RegisterClickListener(this));
		findViewById(R.id.registrationFacebookButton).setOnClickListener(new FacebookRegisterClickListener(this));
		findViewById(R.id.registrationTwitterButton).setOnClickListener(new TwitterAuthClickListener(this));
		View skipView = findViewById(R.id.registrationSkipTextView);
		skipView.setOnClickListener(new RegistrationCancelClickListener(this));
		skipView.setVisibility(getIntent().getBooleanExtra("ShowRegisterLater", false) ? View.VISIBLE : View.INVISIBLE);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Connecting");

		// The log-in screen has asked for GET_ACCOUNTS already.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
			AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(progressTimeoutRunnable);
		progressDialog.dismiss();
		AccountManager.get(this).removeOnAccountsUpdatedListener(this);
		super.onDestroy();
	}

	// Lists the device accounts named by an e-mail address, as the log-in screen does.
	public void onAccountsUpdated(Account[] accounts)
	{
		accountList.clear();
		AuthenticatorDescription[] descs = AccountManager.get(this).getAuthenticatorTypes();
		for (int j = 0; j < accounts.length; j++)
		{
			AuthenticatorDescription desc = null;
			for (int i = 0; i < descs.length; i++)
			{
				if (descs[i].type.equals(accounts[j].type))
				{
					desc = descs[i];
					break;
				}
			}
			if (accounts[j].name.indexOf("@") > 0) accountList.add(new RegistrationAccountEntry(this, accounts[j].name, desc));
		}
		accountAdapter.notifyDataSetChanged();
	}

	void syncAccount()
	{
		RegistrationAccountEntry entry = (RegistrationAccountEntry) accountSpinner.getSelectedItem();
		email = entry == null ? null : entry.getAccountName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// As on the album: the Facebook log-in's results go to its callback manager.
		if (facebookCallbackManager != null)
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	void onRegisterClick()
	{
		register("");
	}

	// Registers the picked e-mail with the form's password; a sign-in hands on the network's token.
	void register(String token)
	{
		String password = passwordEditText.getText().toString();
		progressDialog.setTitle("Registration");
		registrationApi.register(email, password, token);
		progressDialog.show();
		handler.removeCallbacks(progressTimeoutRunnable);
		handler.postDelayed(progressTimeoutRunnable, 100);
	}

	void onCancelClick()
	{
		PhotoShareClient.setRegisterLater();
		// As on the log-in screen: 3 makes the splash go on to capture.
		setResult(3);
		finish();
	}

	// The album's Facebook log-in; FacebookLoginListener keeps the session and calls register.
	void facebookRegistration()
	{
		com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
		facebookCallbackManager = new com.facebook.internal.CallbackManagerImpl();
		com.facebook.login.LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookLoginListener(this));
		com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(AlbumActivity.publishPermissions));
	}

	// The album's OAuth sign-in, its authorization page in this screen's WebView. As in
	// OAuthWebViewClient, the callback URL ends the flow with the verifier (null when refused).
	void twitterAuthentication()
	{
		final Twitter twitter = new TwitterFactory().getInstance();
		WebView page = (WebView) findViewById(R.id.registrationOAuthWebView);
		page.getSettings().setJavaScriptEnabled(true);
		page.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				if (url.startsWith(OAuthWebViewClient.CALLBACK_URL))
					new TwitterRegistrationTask(UserRegistrationActivity.this, twitter).execute(Uri.parse(url).getQueryParameter("oauth_verifier"));
				else
					super.onPageStarted(view, url, favicon);
			}
		});
		new TwitterRegistrationTask(this, twitter).execute();
	}

	void showInfo(String title)
	{
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setPositiveButton(R.string.alert_dialog_ok, new RegistrationDialogNoOpListener(this))
			.create().show();
	}
}
