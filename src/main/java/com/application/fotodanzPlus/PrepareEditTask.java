package com.application.fotodanzPlus;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.common.AppPaths;
import com.application.common.FrameBuffer;
import com.application.common.ImageManager;
import com.application.common.PlayMode;

/**
* This class implements an asynchronous task that
* initiates native function calls for preparing an animation
* for edit. The task shows a progress dialog during the 
* preparation and sets up the edit state on completion.
*/
final class PrepareEditTask extends AsyncTask<Void, Void, Integer> {
	/** 
	 * The Outer class scope
	 */
	final EditActivity activity;
	/** Progress dialog for animation */
	private ProgressDialog progressDialog;
	
	/**
	 * The constructor
	 * @param editactivity The outer class scope
	 */
	PrepareEditTask(EditActivity editactivity) {
		activity = editactivity;
	}
	
	/**
	 * Prepares the animation at the edit animation path
	 * 
	 * @return Integer The number of frames, zero or less on failure 
	 */
	protected Integer doInBackground(Void... aparams) 
    {
		return ImageManager.prepareAnimationForEdit(activity.m_EditFileName);
    }

	/**
	 * The callback on completion of the preparation. Sets up
	 * the frames and the player or reports the error
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
    protected void onPostExecute(Integer result) 
    {
        // result must not be null, because unboxing a null throws.
        int frames = result.intValue();
        
        if (frames > 0)
        {
	        activity.m_FrameCount = frames;
	        
	        EditActivity.applyFrameCount(activity);

	        // This is the last valid frame index, so 12 frames give a range of 0 to 11.
	        activity.m_FrameEnd = frames - 1;
	         
	        EditActivity.applyFrameRange(activity);

	    	activity.m_AnimationMode = PlayMode.MODE_FORWARD;
	        
	        //Initialize the animation buffer 
	        if (activity.m_Frame == null)
	        {
				// The buffer is built only once and then reused. Later preparations keep its size,
				// and it always starts at 0,0. Only entries 2 and 3 are used, so a 480 by 800
				// result gives 384000 pixels.
				int[] dimensions = new int[4];
				ImageManager.getDisplayProperties(dimensions);

	        	activity.m_Frame = new FrameBuffer();
		    	activity.m_Frame.left = 0;
		    	activity.m_Frame.top = 0;
		    	activity.m_Frame.width = dimensions[2];
		    	activity.m_Frame.height = dimensions[3];
		    	activity.m_Frame.pixels = new int[activity.m_Frame.width * 
		    	                                    activity.m_Frame.height];
	        }
	        activity.m_FrameWidth = activity.m_Frame.width;
	        activity.m_FrameHeight = activity.m_Frame.height;
	        
	        //Calculate new frame delay
	        if (activity.m_AnimationPlayer != null)
	        {
				// The source is pointed at the edit folder before the delay is read. With no
				// player, frameDelay keeps its previous value.
				activity.m_AnimationPlayer.load(AppPaths.basePath + "edit");
				activity.m_FrameDelay = activity.m_AnimationPlayer.getFrameDelay();
	        }
	        
	        //Clear the edit view to show the change
	        //in animation
	        activity.m_EditView.clearFrame();
	        
	        EditActivity.refreshControls(activity);

	        EditActivity.updateEditControls(activity);

	        EditActivity.onEditPrepared(activity);
        }
        else
        {
        	Toast toast = Toast.makeText(activity.getApplicationContext(), 
        						"There was an error during Edit preparation !", 
								Toast.LENGTH_SHORT);
			// The toast view is taken as a LinearLayout whose first child is the text. Any other
			// layout, or none (text toasts from SDK 30 on), is logged, and the text stays uncentered.
			try
			{
				((TextView)((LinearLayout) toast.getView())
						.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
			}
			catch (ClassCastException | NullPointerException ex)
			{
				Log.w("EditActivity", ex.getMessage());
			}
        	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        	toast.show();
        }
        
        // Dismissed on both the success and the failure path.
        progressDialog.dismiss();
        progressDialog = null;

        super.onPostExecute(result);
    }
    
    /**
     * The callback on calling the AsyncTask.execute() method
     * The progress dialog shown here. The dialog is dismissed 
     * when the preparation is complete 
     * @see android.os.AsyncTask#onPreExecute()
     */
    protected void onPreExecute() 
    {
        super.onPreExecute();
        progressDialog = new ProgressDialog(EditActivity.appContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
	    // Not cancelable, so Back does not close it while preparation runs.
	    progressDialog.setCancelable(false);
        progressDialog.setMessage("Preparing animation for Edit...");
        progressDialog.show();
    }
}
