package com.application.fotodanzPlus;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.common.ImageManager;
import com.application.common.MotionRegion;

/**
* This class implements an asynchronous task that
* initiates native function calls for anti-shake from a captured 
* set of images. The task updates the progress dialog during 
* motion estimation. On completion, the task triggers the 
* animation task.
*/
final class AntiShakeTask extends AsyncTask<Void, Integer, Bitmap> {
	/** 
	 * The Outer class scope
	 */
	final EditActivity activity;
	/**
	 * Set to null when too much motion is found.
	 */
	MotionRegion motionRegion = null;
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground finishes.
	 */
	boolean isSteady = false;
	
	/**
	 * The constructor
	 * @param editactivity The outer class scope
	 */
	AntiShakeTask(EditActivity editactivity) {
		activity = editactivity;
	}
	
	/**
	 * Detects the amount of motion between the images
	 * that come from the camera
	 * @return null
	 */
    private Bitmap detectMotion()
    {
		//Settle time
    	this.publishProgress(0);
    	// Progress 0 first makes onProgressUpdate call onMotionDetectionStart on the UI thread.
    	// The 100 ms pause follows it.
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	
		//Motion detection
		if (!activity.m_bCanceled)
		{
			// Estimation still runs with a false argument when anti-shake is not required or the
			// light is low, and its result still sets isSteady.
			isSteady = ImageManager.estimateMotionFrames(activity.m_bAntiShake && 
					activity.m_FrameBrightnessOk);
		}
		
		return null;
    }
	
	/*
	* AsyncTask methods and thread overrides
	*/
    @Override
	protected Bitmap doInBackground(Void... aparams) {
		return this.detectMotion();
	}
	
	/**
	 * The callback to update the state of the anti-shake task
	 * when motion estimation is complete or aborted. The progress
	 * dialog is dismissed here. Unless canceled, the animation 
	 * task is started shortly after.
	 */
    protected void onPostExecute(Bitmap v) 
    {
    	// onPreExecute set this true, and it is cleared once the task ends.
    	activity.m_AnimationReady = false;
    
        if (activity.m_AntiShakeDialog != null)
        {
        	activity.m_AntiShakeDialog.dismiss();
        }

        // A cancel skips both the motion warning and the animation, and leaves the editor.
        if (!activity.m_bCanceled)
		{
			if (!this.isSteady)
			{
				Toast toast = Toast.makeText(activity.getApplicationContext(), 
						"Too much motion detected.\nAnti-shake is NOT applied.", 
						Toast.LENGTH_LONG);
				try
				{
					((TextView)((LinearLayout) toast.getView())
							.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
				}
				catch (ClassCastException | NullPointerException ex)
				{
					Log.w("EditActivity", ex.getMessage());
				}

				// Uses the same top position, messageY, as the warnings in onPreExecute.
				toast.setGravity(Gravity.TOP, 0, activity.m_MessageY);
				toast.show();
				
			    // Canceled after 2000 ms, which is shorter than LENGTH_LONG.
			    Handler handler = new Handler();
				handler.postDelayed(new MotionToastCanceller(this, toast), 2000);
				
				motionRegion = null;
			}
		    
			//Start animation
    		if (!activity.m_bCanceled)
			{
			    // Handler() binds to the current looper. onPostExecute runs on the UI thread, so
			    // AnimateEditTask is executed there, as AsyncTask requires.
			    Handler handler = new Handler();
				handler.postDelayed(new StartAnimateTaskRunnable(this), 50);
			}
		}
		else
			EditActivity.onEditCancelled(activity);
    }
    
	/**
	 * The callback to update the progress bar for motion detection
	 * while it is under progress; called from detectMotion() thread
	 */
	protected void onProgressUpdate(Integer[] progress)
	{
		int progressCounter = progress[0].intValue(); 
	    
		// 0 is the start signal from detectMotion. Any other value moves the bar forward by that
		// amount.
		if (progressCounter != 0)
	    {
			if (activity.m_AntiShakeDialog != null)
			{
				// The first nonzero step switches the spinner to a determinate bar.
				if (activity.m_AntiShakeDialog.isIndeterminate())
					activity.m_AntiShakeDialog.setIndeterminate(false);
				activity.m_AntiShakeDialog.incrementProgressBy(progressCounter);
			}
	    }
	    else
	    {
	    	EditActivity.onMotionDetectionStart(activity);
	    }
	}
    
    /**
     * The callback on calling the AsyncTask.execute() method
     * Sets the animation ready flag and warns the user when
     * anti-shake cannot be applied.
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    protected void onPreExecute() 
    {
		// Set before the background work starts and cleared in onPostExecute.
		activity.m_AnimationReady = true;

		// If anti-shake is not required, the motion message wins even when the light is also low.
		// If both checks pass, message stays null and no toast is shown.
		String message = null;
		if (!activity.m_bAntiShake)
			message = "Too much motion detected.\nAnti-shake is NOT applied.";
		else
		{
			if (!activity.m_FrameBrightnessOk)
				message = "Light level too low.\nAnti-shake is NOT applied.";
		}
		
		if (!activity.m_bAntiShake || !activity.m_FrameBrightnessOk)
		{
			Toast toast = Toast.makeText(activity.getApplicationContext(), 
					message, Toast.LENGTH_LONG);
			try
			{
				((TextView)((LinearLayout) toast.getView())
						.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
			}
			catch (ClassCastException | NullPointerException ex)
			{
				Log.w("EditActivity", ex.getMessage());
			}

			toast.setGravity(Gravity.TOP, 0, activity.m_MessageY);
			toast.show();
			
		    Handler handler = new Handler();
			handler.postDelayed(new LightLevelToastCanceller(this, toast), 2000);
		}
        super.onPreExecute();
    }
}
