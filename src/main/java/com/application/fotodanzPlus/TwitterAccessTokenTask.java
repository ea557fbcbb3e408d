package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.view.View;

import twitter4j.Twitter;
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
		return requestAccessToken(activity.twitter, verifier[0]);
	}

	/**
	 * Trades the verifier for an access token; null when there is no verifier or the trade failed.
	 */
	static AccessToken requestAccessToken(Twitter twitter, String verifier) {
		if (verifier == null) {
			return null;
		}
		try {
			// twitter4j keeps the request token from TwitterLoginTask.requestAuthorizationUrl
			return twitter.getOAuthAccessToken(verifier);
		}
		catch (TwitterException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(AccessToken token) {
		activity.oauthWebView.stopLoading();
		activity.oauthWebView.setVisibility(View.GONE);
		if (token == null) {
			activity.infoDialog.setMessage("Twitter authorization failed!");
			activity.infoDialog.show();
			return;
		}
		activity.accessToken = token;
		AlbumActivity.saveTwitterAccessToken(token);
		new TwitterUserLoader(activity).execute();
	}
}
