/*
 * Posts the activity's share title, message and short link to the user's feed through a blocking
 * Graph request, then shows a success toast or the failure dialog and resumes the current player.
 * The result field starts as "ok" and is set to null either by a thrown exception or by
 * FacebookPostCallback on an error response.
 */
package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

final class FacebookPostTask extends AsyncTask<Object, String, String> {
	
	final AlbumActivity activity;
	
	FacebookPostTask(AlbumActivity activity) {
		this.activity = activity;
	}
	
	String result = "ok";
	
	@Override
	protected String doInBackground(Object... params) {		
		
		return publishFeed();
	}

	@Override
	protected void onPostExecute(String result) {		
		
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		
		if (result != null) {
			Toast toast = Toast.makeText(activity.getApplicationContext(), "You message is shared on Facebook!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, activity.toastYOffset);
			toast.show();
		}
		else {
			activity.infoDialog.setMessage("Facebook posting failed!");
			activity.infoDialog.show();
		}
		
		if (AlbumActivity.currentPlayer != null) {
			AlbumActivity.currentPlayer.play();
		}
	}
	
	@Override
	protected void onPreExecute() {
		// Only the dialog message is set here; this task never shows the dialog itself.
		if (activity.progressDialog != null) {
			activity.progressDialog.setMessage("Sharing on Facebook...");
		}
	}
	
	
	
	private String publishFeed() {
		
		Bundle params = new Bundle();
		
		params.putString("name", activity.shareTitle);
		params.putString("message", activity.shareMessage);        
		params.putString("link", activity.shortUrl);
		
		try
		{	
			Log.i("PERMISSIONS:",AccessToken.getCurrentAccessToken().getPermissions().toString());
			
			// A missing current access token makes the call above throw, which the catch turns
			// into a null result.
			new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, new FacebookPostCallback(this)).executeAndWait();
		}
		catch(Exception e) {
			e.printStackTrace();
			result = null;
		} 
		
		return result;
	}
}
