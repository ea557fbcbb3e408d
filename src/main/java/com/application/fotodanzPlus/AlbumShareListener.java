package com.application.fotodanzPlus;

import android.content.Intent;

import com.application.common.HelpDialog;
import com.application.listener.CompletionListener;

/*
* This class implements the completion listener that opens the
* user login for registration or displays the share help 
*/
final class AlbumShareListener implements CompletionListener 
{
	/** The album activity scope */
	final AlbumActivity activity;

	/**
	 * Constructor
	 * @param anActivity The album activity instance
	 */
	AlbumShareListener(AlbumActivity anActivity)
	{
		activity = anActivity;
	}
	
	/*
	 * (non-Javadoc)
	 * Opens the user login for registration when pending,
	 * otherwise shows the help on sharing animated GIFs
	 * 
	 * @see com.application.listener.CompletionListener
	 * #onComplete()
	 */
    @Override
    public final void onComplete() 
    {
    	// While help is pending, the user goes to login first. The share help shows only when
    	// nothing is pending.
    	if (activity.genericHelpPending)
		{
			Intent launchIntent = new Intent();
	    	launchIntent.setClass(activity, UserLoginActivity.class);
	    	launchIntent.putExtra("ShowRegisterLater", false);
	    	// The same 11 goes both in the extra and as the request code.
	    	launchIntent.putExtra("RequestCode", 11);
	    	activity.startActivityForResult(launchIntent, 
	    			11);
		}
		else {
			HelpDialog helpDialog = new HelpDialog();
			helpDialog.show(activity, R.string.help_share_anim_gifs, 
					0);
		}
    }
	
}
