package com.application.fotodanzPlus;

import android.os.AsyncTask;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Trades the OAuth verifier from the callback for an access token, saves it and goes on to the
 * user and the post form. A null verifier means the user did not authorize the app.
 */
final class TwitterAccessTokenTask extends AsyncTask<String, Void, AccessToken> {

	final AlbumActivity activity;

	TwitterAccessTokenTask(AlbumActivity activity) {
		this.activity = activity;
	}

	@Override
	protected AccessToken doInBackground(String... verifier) {
		if (verifier[0] == null) {
			return null;
		}
		try {
			// twitter4j keeps the request token from TwitterLoginTask
			return activity.twitter.getOAuthAccessToken(verifier[0]);
		}
		catch (TwitterException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(AccessToken token) {
		activity.oauthWebView.stopLoading();
		activity.oauthWebView.setVisibility(8);
		if (token == null) {
			activity.infoDialog.setMessage("Twitter authorization failed!");
			activity.infoDialog.show();
			return;
		}
		activity.accessToken = token;
		AlbumActivity.saveTwitterAccessToken(token);
		new TwitterUserLoader(activity, (byte) 0).execute();
	}
}
