package com.application.fotodanzPlus;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.application.common.AppPaths;
import com.application.common.ImageManager;

import java.util.UUID;

/**
* This class implements an asynchronous task that
* initiates native function calls for animation from a prepared 
* animation in the edit folder. The task shows a progress 
* dialog during animation generation and plays the animation 
* on its completion.
*/
final class AnimateEditTask extends AsyncTask<Void, Void, Void> {
	/** 
	 * The Outer class scope
	 */
	final EditActivity activity;
	/** Progress dialog for animation */
	private CancellableProgressDialog progressDialog = null;
	
	/**
	 * The constructor
	 * @param editactivity The outer class scope
	 */
	AnimateEditTask(EditActivity editactivity) {
		activity = editactivity;
	}
	
	/**
	 * Generates the animation in the edit folder unless
	 * the processing was canceled
	 * @return null
	 */
    private Void processAnimation()
    {
		// This is checked once, before generation starts. A cancel during generation is only seen
		// in onPostExecute.
		if (activity.m_bCanceled)
			return null;
				
    	String to = AppPaths.basePath + "edit";
    	// A random UUID gives each generated animation a distinct file name.
    	String filename = UUID.randomUUID().toString();
		String ver = fotodanzApplication.getVersionName();
		
		// This stays null if the package lookup fails, and generation still runs with that null.
		String sourceDir = null;
		try {
			sourceDir = activity.getPackageManager().getApplicationInfo(activity
					.getPackageName(), 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
			
		ImageManager.generateAnimation(to, filename, ver, sourceDir,
				new int[1], 1, 2, 0, null, activity.m_AnimationMode.ordinal(), 
				activity.m_FrameDelay, true, false);
 
    	return null;
    }
	
    /*
     * (non-Javadoc)
     * Overrides the method to call the native function
     * on a separate thread
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
	@Override
    protected Void doInBackground(Void... params) 
    {
        return this.processAnimation();
    }
	
	/**
	 * The callback on completion of the animation generation.
	 * Starts the animation unless canceled and dismisses the 
	 * progress dialog
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
    protected void onPostExecute(Void v) 
    {
        // Playback starts only if the user did not cancel. The dialog is dismissed either way.
        if (!activity.m_bCanceled)
        {
			Animation fadeoutanimation = AnimationUtils.loadAnimation(activity, R.anim.fading);
			fadeoutanimation.setAnimationListener(new AnimationEndListener(this));
			activity.m_EditView.startAnimation(fadeoutanimation);

			// With no player, only the fade runs.
			if (activity.m_AnimationPlayer != null)
			{
				//Start animation
	    		activity.m_AnimationPlayer.load(AppPaths.basePath + "edit");
				activity.m_AnimationPlayer.setPlayMode(activity.m_AnimationMode);
				activity.m_AnimationPlayer.setRange(activity.m_FrameStart, activity.m_FrameEnd);
				activity.m_AnimationPlayer.setFrameDelay(activity.m_FrameDelay);
			}
       }

		// Reset here so the next task does not start out canceled.
		activity.m_bCanceled = false;
        // Any exception from dismissing is only logged, so the controls below are still refreshed.
        try
		{
			progressDialog.dismiss();
		}
		catch (Exception ex)
		{
			Log.e("EditActivity", ex.getMessage());
		}
        progressDialog = null;

        EditActivity.refreshControls(activity);
    }
    
    /**
     * The callback on calling the AsyncTask.execute() method
     * The progress dialog shown here. The dialog is dismissed 
     * when animation is complete or terminated by the user 
     * @see android.os.AsyncTask#onPreExecute()
     */
    protected void onPreExecute() 
    {
    	// Made on the UI thread before doInBackground runs. onPostExecute dismisses it and relies
    	// on it being set.
    	progressDialog = new CancellableProgressDialog(activity, EditActivity.appContext,
    		"Animating... Almost there...");
    	progressDialog.show();
    }
    
}
