package com.application.fotodanzPlus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Login callback of the album and the registration screen. Success stores the session in private
 * preferences and starts FacebookUserTask on the album or registers on the registration screen,
 * while failure and cancel show the screen's info dialog.
 */
public final class FacebookLoginListener implements FacebookCallback<LoginResult> {

	final Activity activity;
	
	public FacebookLoginListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSuccess(LoginResult loginResult) {

		AccessToken token = loginResult.getAccessToken();

		SharedPreferences prefs = activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString("access_token", token.getToken());
		edit.putLong("expires_in", token.getExpires().getTime());
		// commit() writes synchronously, so both values are saved before FacebookUserTask starts.
		edit.commit();

		if (activity instanceof UserRegistrationActivity) {
			((UserRegistrationActivity) activity).register(token.getToken());
			return;
		}
		new FacebookUserTask((AlbumActivity) activity)
				.execute();
	}

	@Override
	public void onError(FacebookException error) {
		showInfo("Facebook authorization failed!");
	}

	@Override
	public void onCancel() {
		showInfo("Facebook authorization canceled!");
	}

	private void showInfo(String message) {
		if (activity instanceof UserRegistrationActivity) {
			((UserRegistrationActivity) activity).showInfo(message);
			return;
		}
		((AlbumActivity) activity).infoDialog.setMessage(message);
		((AlbumActivity) activity).infoDialog.show();
	}
}
