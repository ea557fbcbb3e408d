package com.application.fotodanzPlus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.facebook.AccessToken;

/**
 * Login callback. Success stores the session in private preferences and starts FacebookUserTask,
 * while failure and cancel show infoDialog.
 */
public final class FacebookLoginListener implements com.facebook.t {

	final AlbumActivity activity;
	
	public FacebookLoginListener(AlbumActivity activity) {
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

		new FacebookUserTask(activity, (byte) 0)
				.execute();
	}

	@Override
	public void a() {
		activity.infoDialog.setMessage("Facebook authorization failed!");
		activity.infoDialog.show();
	}

	@Override
	public void b() {
		activity.infoDialog.setMessage("Facebook authorization canceled!");
		activity.infoDialog.show();
	}
}
