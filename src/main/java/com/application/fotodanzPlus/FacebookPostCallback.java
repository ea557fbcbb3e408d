/*
 * Graph request callback that, on an error response, logs the message and sets the task's result
 * to null so FacebookPostTask reports failure; a successful response changes nothing.
 */
package com.application.fotodanzPlus;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

final class FacebookPostCallback implements GraphRequest.Callback {
	
	final FacebookPostTask task;
	
	FacebookPostCallback(FacebookPostTask task) {
		this.task = task;
	}
	
	@Override
	public final void onCompleted(GraphResponse response) {
		
		FacebookRequestError error = response.getError();
		
		if (error != null) {
			Log.i("RESPONSE:",error.getErrorMessage());
			task.result = null;
		}		
	}
}
