package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.view.View;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Signs in to Twitter. With a saved access token it goes straight to the user and the post form;
 * otherwise it asks for a request token and opens Twitter's authorization page in the album's
 * WebView, where OAuthWebViewClient catches the callback. The consumer key and secret come from
 * twitter4j's own configuration (twitter4j.properties or twitter4j.* system properties).
 */
final class TwitterLoginTask extends AsyncTask<String, Void, String> {

	final AlbumActivity activity;

	TwitterLoginTask(AlbumActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the authorization URL, or null when a saved token is used or the request failed.
	 */
	@Override
	protected String doInBackground(String... params) {
		activity.twitter = new TwitterFactory().getInstance();
		activity.accessToken = AlbumActivity.loadTwitterAccessToken();
		if (activity.accessToken != null) {
			activity.twitter.setOAuthAccessToken(activity.accessToken);
			return null;
		}
		return requestAuthorizationUrl(activity.twitter);
	}

	/**
	 * Asks for a request token (twitter4j keeps it for the access token) and returns the page
	 * where the user authorizes the app, or null when the request failed.
	 */
	static String requestAuthorizationUrl(Twitter twitter) {
		try {
			return twitter.getOAuthRequestToken(OAuthWebViewClient.CALLBACK_URL).getAuthorizationURL();
		}
		catch (TwitterException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			// no consumer key and secret configured
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String authorizationUrl) {
		if (activity.accessToken != null) {
			new TwitterUserLoader(activity).execute();
			return;
		}
		if (authorizationUrl != null) {
			activity.oauthWebView.setVisibility(View.VISIBLE);
			activity.oauthWebView.loadUrl(authorizationUrl);
		}
		else {
			activity.infoDialog.setMessage("Twitter authorization failed!");
			activity.infoDialog.show();
		}
	}
}
