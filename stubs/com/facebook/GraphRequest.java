// Stands in for the Facebook SDK (GraphRequest, by the names the app calls): no network; a request made
// with a valid token keeps what it was given in `kept` and answers without error.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	/** The requests answered so far, each as { token, path, method, parameters }. */
	public static final List<Object[]> kept = new ArrayList<Object[]>();

	private final AccessToken token;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private final Callback callback;

	public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		this.token = token;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = method;
		this.callback = callback;
	}

	/** Answers, and runs the callback, before it returns. */
	public GraphResponse executeAndWait() {
		GraphResponse response;
		if (token == null || token.isExpired()) {
			response = new GraphResponse(new FacebookRequestError("An active access token must be used."));
		} else {
			synchronized (kept) {
				kept.add(new Object[] { token.getToken(), graphPath, method, new Bundle(parameters) });
			}
			response = new GraphResponse(null);
		}
		if (callback != null) {
			callback.onCompleted(response);
		}
		return response;
	}
}
