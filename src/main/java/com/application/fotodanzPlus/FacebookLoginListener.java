package com.application.fotodanzPlus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.facebook.AccessToken;

/**
 * Login callback of the album and the registration screen. Success stores the session in private
 * preferences and starts FacebookUserTask on the album or registers on the registration screen,
 * while failure and cancel show the screen's info dialog.
 */
public final class FacebookLoginListener implements com.facebook.t {

	final Activity activity;
	
	public FacebookLoginListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void a(Object loginResult) {

		AccessToken token = ((com.facebook.login.ak) loginResult).a();

		SharedPreferences prefs = activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString("access_token", token.b());
		edit.putLong("expires_in", token.c().getTime());
		// commit() writes synchronously, so both values are saved before FacebookUserTask starts.
		edit.commit();

		if (activity instanceof UserRegistrationActivity) {
			((UserRegistrationActivity) activity).register(token.b());
			return;
		}
		new FacebookUserTask((AlbumActivity) activity, (byte) 0)
				.execute();
	}

	@Override
	public void a() {
		showInfo("Facebook authorization failed!");
	}

	@Override
	public void b() {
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
