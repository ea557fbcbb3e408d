/*
 * Login page that fills a spinner with device accounts whose names look like e-mail addresses,
 * then sends the chosen address and the typed password to PhotoShareClient while a progress dialog
 * is shown and a runnable is posted on the UI handler. The same client handles password recovery.
 * Registration opens UserRegistrationActivity and hands its result back unchanged, and skipping
 * registration records that choice and returns result code 3. The ShowRegisterLater and
 * RequestCode extras decide whether skipping is offered and which sharing notice appears on start.
 */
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.application.common.PhotoShareClient;

import java.util.ArrayList;

public class UserLoginActivity extends Activity implements OnAccountsUpdateListener
{

	Spinner					accountSpinner;
	EditText				passwordEditText;
	PhotoShareClient		loginManager	= new PhotoShareClient();
	ProgressDialog			progressDialog;
	/**
	 * Created along with the activity on the UI thread, so the runnables posted to it run there.
	 */
	Handler					handler			= new Handler();
	/**
	 * Kept in a field so that showProgress can remove this same instance before posting it again.
	 */
	Runnable				progressRunnable	= new LoginStatusRunnable(this);

	private ArrayList<AccountEntry>	accountList;
	private Button			loginButton;
	private LoginAccountAdapter	accountAdapter;
	private TextView		forgotPasswordView;
	private TextView		registerView;
	private TextView		skipView;
	private long			loginStartTime;
	private AlertDialog		infoDialog;

	private boolean			showRegisterLater;
	private int				requestCode;

	/**
	 * Set from the spinner by onAccountSelected; until an item is selected it is null, and login
	 * and recovery then pass a null e-mail.
	 */
	AccountEntry selectedAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_login);

		accountSpinner = (Spinner) findViewById(R.id.loginAccountSpinner);

		passwordEditText = (EditText) findViewById(R.id.loginPasswordEditText);

		accountList = new ArrayList<>();
		accountAdapter = new LoginAccountAdapter(this, this, accountList);
		accountSpinner.setAdapter(accountAdapter);

		loginButton = (Button) findViewById(R.id.loginLoginButton);
		loginButton.setOnClickListener(new LoginClickListener(this));

		forgotPasswordView = (TextView) findViewById(R.id.loginForgotPasswordTextView);
		forgotPasswordView.setOnClickListener(new RecoverPasswordClickListener(this));

		registerView = (TextView) findViewById(R.id.loginRegisterTextView);
		registerView.setOnClickListener(new SignupClickListener(this));

		skipView = (TextView) findViewById(R.id.loginSkipRegistrationTextView);
		skipView.setOnClickListener(new CancelClickListener(this));

		// Without extras, or without either key, skipping is offered and requestCode is 0, so
		// onStart shows no notice.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			showRegisterLater = extras.getBoolean("ShowRegisterLater", true);
			requestCode = extras.getInt("RequestCode", 0);
		}
		else
		{
			showRegisterLater = true;
			requestCode = 0;
		}
		if(showRegisterLater)
			skipView.setVisibility(android.view.View.VISIBLE);
		else
			skipView.setVisibility(android.view.View.INVISIBLE);

		// One dialog is built here, and onStart only changes its title and text before showing it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.setCancelable(true);
		infoDialog = builder.create();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Connecting");

		// When the permission is already held, the listener is added at once, and the true flag
		// makes AccountManager call onAccountsUpdated right away with the current accounts.
		// Otherwise the listener is added in onRequestPermissionsResult after a grant.
		if (Build.VERSION.SDK_INT >= 23){
			ArrayList<String> permissions = new ArrayList<String>();
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
				permissions.add(Manifest.permission.GET_ACCOUNTS);
			else{
				AccountManager am = AccountManager.get(this);
				am.addOnAccountsUpdatedListener(this, null, true);
			}
			if(permissions.size() > 0)
				ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), RC_PERMISSIONS);
		}else{
			AccountManager am = AccountManager.get(this);
			am.addOnAccountsUpdatedListener(this, null, true);
		}
		accountSpinner.setOnItemSelectedListener(new LoginSpinnerListener(this));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so the notice shows again each time the page comes back into view.
		// For example, ShowRegisterLater false with RequestCode 9 shows the Facebook notice, while
		// codes other than 7, 9, 10 and 11 show none.
		if(!showRegisterLater){
			switch(requestCode){
				case 7:
					infoDialog.setTitle("Sharing via SMS");
					infoDialog.setMessage("You need to login to share your fotodanzes via SMS!");
					infoDialog.show();
					break;
				case 9:
					infoDialog.setTitle("Sharing on Facebook");
					infoDialog.setMessage("You need to login to share your fotodanzes on Facebook!");
					infoDialog.show();
					break;
				case 10:
					infoDialog.setTitle("Sharing on Twitter");
					infoDialog.setMessage("You need to login to share your fotodanzes on Twitter!");
					infoDialog.show();
					break;
				case 11:
					infoDialog.setTitle("Sharing");
					infoDialog.setMessage("You need to login to share your fotodanzes!");
					infoDialog.show();
					break;
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Hides the keyboard opened for the password field before the page leaves the screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Removes the accounts listener added in onCreate or in the permission callback.
		progressDialog.dismiss();
		progressDialog = null;
		AccountManager am = AccountManager.get(this);
		am.removeOnAccountsUpdatedListener(this);
		super.onDestroy();
	}

	private static final int	RC_PERMISSIONS	= 1002;

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grant array means the request was interrupted; the spinner then stays empty.
		if (grantResults.length > 0)
		{
			switch (requestCode)
			{
				case RC_PERMISSIONS:
				{
					for (int i = 0; i < permissions.length; i++)
					{
						if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS))
						{
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
							{
								AccountManager accountManager = AccountManager.get(this);
								try
								{
									accountManager.addOnAccountsUpdatedListener(this, null, true);
								}
								catch (SecurityException se)
								{
									// A refused listener registration is only logged, and the
									// spinner stays empty.
									Log.i("ContactsAdder", "Acount update listener security exception");
								}
							}
						}
					}
				}
			}
		}
	}

	// This function is supposed to build the list of drop down account entries
	public void onAccountsUpdated(Account[] accounts)
	{
		Log.i("ContactsAdder", "Account list update detected");
		// The list is rebuilt from scratch on each update, so removed accounts disappear from the
		// spinner.
		accountList.clear();
		// Obtain the application Authenticator Description
		AccountManager am = AccountManager.get(this);
		AuthenticatorDescription[] descs = am.getAuthenticatorTypes();
		for (int j = 0; j < accounts.length; j++)
		{
			String accountType = accounts[j].type;
			AuthenticatorDescription desc = null;
			int i;
			// desc stays null when no authenticator matches this account's type.
			for (i = 0; i < descs.length; i++)
			{
				if (descs[i].type.equals(accountType))
				{
					desc = descs[i];
					break;
				}
			}
			if (accounts[j].name.indexOf("@") > 0) accountList.add(new AccountEntry(this, accounts[j].name, desc));
		}
		accountAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 is the registration page from onRegisterClicked. Its result code is
		// passed up unchanged and this page closes, so FotoDanzActivity receives it under its own
		// request code 6.
		if (requestCode == 3)
		{
			setResult(resultCode);
			finish();
		}
	}
	/**
	 * Shows the dialog and records the start time. Removing the runnable before posting stops
	 * repeated clicks from queueing a second copy, and the posted one first runs 100 ms later.
	 */
	final void showProgress()
	{
		progressDialog.show();
		loginStartTime = System.currentTimeMillis();
		handler.removeCallbacks(progressRunnable);
		handler.postDelayed(progressRunnable, 100);
	}

	void onLoginClicked()
	{
		Log.v("ContactsAdder", "Login button clicked");
		progressDialog.setTitle("Login");
		// The account picked in the spinner, which onAccountSelected stores. With none to pick the
		// e-mail is empty and the server answers "Wrong e-mail address".
		String email = selectedAccount == null ? null : selectedAccount.toString();
		String password = passwordEditText.getText().toString();
		loginManager.login(email, password, "");
		showProgress();
	}

	void onForgotPasswordClicked()
	{
		Log.v("ContactsAdder", "Forgot password button clicked");
		progressDialog.setTitle("Login");
		String email = selectedAccount == null ? null : selectedAccount.toString();
		loginManager.recoverPassword(email);
		showProgress();
	}

	void onRegisterClicked()
	{
		Intent intent = new Intent();
		intent.setClass(this, UserRegistrationActivity.class);
		intent.putExtra("ShowRegisterLater", true);
		startActivityForResult(intent, 3);
	}

	void onRegisterLaterClicked()
	{
		Log.v("ContactsAdder", "Register Later button clicked");
		// FotoDanzActivity treats result code 3 like RESULT_OK and sends the user on to capture.
		PhotoShareClient.setRegisterLater();
		setResult(3);
		finish();
	}

	void onAccountSelected()
	{
		// getSelectedItem returns null when the spinner has no items.
		selectedAccount = (AccountEntry) accountSpinner.getSelectedItem();
	}

	/**
	 * Static forwarders to the instance handlers; each only calls the matching method on a.
	 */
	static void attemptLogin(UserLoginActivity a)
	{
		a.onLoginClicked();
	}

	static void startSignup(UserLoginActivity a)
	{
		a.onRegisterClicked();
	}

	static void recoverPassword(UserLoginActivity a)
	{
		a.onForgotPasswordClicked();
	}

	static void cancelLogin(UserLoginActivity a)
	{
		a.onRegisterLaterClicked();
	}

	static void onAccountSelected(UserLoginActivity a)
	{
		a.onAccountSelected();
	}

	@Override
	public void onBackPressed()
	{
		// The caller gets RESULT_CANCELED, and FotoDanzActivity then finishes too.
		super.onBackPressed();

		setResult(Activity.RESULT_CANCELED);
	}
}
