package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

/**
 * The registration screen's Twitter sign-in, the steps of the album's TwitterLoginTask and
 * TwitterAccessTokenTask. Without a verifier it asks for a request token and opens the
 * authorization page in the screen's WebView; with the verifier from the callback it trades it
 * for an access token, saves it where the album reads it and registers. A null verifier means the
 * user did not authorize the app.
 */
final class TwitterRegistrationTask extends AsyncTask<String, Void, Object> {

	final UserRegistrationActivity activity;
	final Twitter twitter;

	TwitterRegistrationTask(UserRegistrationActivity activity, Twitter twitter) {
		this.activity = activity;
		this.twitter = twitter;
	}

	/**
	 * Returns the authorization URL, the access token, or null when refused or failed.
	 */
	@Override
	protected Object doInBackground(String... verifier) {
		if (verifier.length == 0) {
			return TwitterLoginTask.requestAuthorizationUrl(twitter);
		}
		return TwitterAccessTokenTask.requestAccessToken(twitter, verifier[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		WebView page = (WebView) activity.findViewById(R.id.registrationOAuthWebView);
		if (result instanceof String) {
			page.setVisibility(View.VISIBLE);
			page.loadUrl((String) result);
			return;
		}
		page.stopLoading();
		page.setVisibility(View.GONE);
		if (result == null) {
			activity.showInfo("Twitter authorization failed!");
			return;
		}
		AlbumActivity.saveTwitterAccessToken((AccessToken) result);
		activity.register(((AccessToken) result).getToken());
	}
}
