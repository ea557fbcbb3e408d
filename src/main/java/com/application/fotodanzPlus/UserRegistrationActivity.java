package com.application.fotodanzPlus;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.application.common.PhotoShareClient;

import java.util.ArrayList;

/**
 * Registration screen: creates the account of the picked device e-mail on the server. Returns
 * RESULT_OK once registered (the account is then saved as after a log-in), 3 for "register
 * later", RESULT_CANCELED on back.
 */
public class UserRegistrationActivity extends Activity implements OnAccountsUpdateListener
{
	PhotoShareClient		registrationApi			= new PhotoShareClient();
	Handler					handler					= new Handler();
	Runnable				progressTimeoutRunnable	= new RegistrationStatusPoller(this);
	ProgressDialog			progressDialog;

	private Spinner			accountSpinner;
	private EditText		passwordEditText;
	private ArrayList		accountList;
	private RegistrationAccountAdapter	accountAdapter;
	private String			email;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_registration);

		accountSpinner = (Spinner) findViewById(R.id.registrationAccountSpinner);
		passwordEditText = (EditText) findViewById(R.id.registrationPasswordEditText);

		accountList = new ArrayList();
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

	void onRegisterClick()
	{
		String password = passwordEditText.getText().toString();
		progressDialog.setTitle("Registration");
		registrationApi.register(email, password, "");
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

	void facebookRegistration()
	{
		showInfo("Facebook sign-in is offered when you share on Facebook from the album");
	}

	void twitterAuthentication()
	{
		showInfo("Twitter sign-in is offered when you share on Twitter from the album");
	}

	private void showInfo(String title)
	{
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setPositiveButton(R.string.alert_dialog_ok, new RegistrationDialogNoOpListener(this))
			.create().show();
	}
}
