package com.application.fotodanzPlus;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Handles the authorization callbacks of the OAuth flow.
 */
final class OAuthWebViewClient extends WebViewClient {
	
	/** The callback URL handed to Twitter with the request token. */
	static final String CALLBACK_URL = "http://www.app.example";

	// the variables
	final AlbumActivity albumActivity;

	
	OAuthWebViewClient(AlbumActivity act) {
		albumActivity = act;
	}
	
	
	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		// This URL prefix ends the OAuth flow: the verifier goes to the task and super is skipped.
		// A missing oauth_verifier parameter is passed on as null.
		if (url.startsWith("http://www.app.example")) {
			// Get the 'oauth_verifier' query parameter value
			String oauthTokenVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
			// launch task to get access token
			new TwitterAccessTokenTask(albumActivity).execute(oauthTokenVerifier);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
	 */
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	

}
