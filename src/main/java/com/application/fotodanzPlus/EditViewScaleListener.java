package com.application.fotodanzPlus;

import android.view.ScaleGestureDetector;

/**
 * This class detects a scale gesture starting from the twin finger touch and the 
 * new scale is applied to the frame displayed in the Edit view.
 */
final class EditViewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	/** Outer class scope */
	final EditView view;

	/**
	 * @param editview The EditView reference
	 */
	EditViewScaleListener(EditView editview) {
		view = editview;
	}

	public final void onScaleEnd(ScaleGestureDetector scalegesturedetector) {
	}

	/**
	 * Spans are compared in 20 px steps. 201 and 219 both give 10 and are ignored, while 219 and
	 * 235 give 10 and 11 and are applied.
	 */
	public final boolean onScale(ScaleGestureDetector scalegesturedetector) {
        //Ignore span changes smaller than 20 pixels
        if ((int)(scalegesturedetector.getCurrentSpan()/20) ==
        		(int)(scalegesturedetector.getPreviousSpan()/20))
        	return false;
        
        float fMaximumFactor = 4.0f;
    	// Denser screens boost more. At 400 dpi and zoom 1, a factor of 1.1 becomes
    	// 1.21, and the boost shrinks with zoom squared.
    	float fAccelerator = view.m_Density / 4000.0f;

    	float fScaleBoost = scalegesturedetector.getScaleFactor();

    	//Ensure that the scaling completes faster using a slight boost factor
        if (fScaleBoost > 1)
        	fScaleBoost = fScaleBoost * (fAccelerator / 
        			(view.m_fZoom * view.m_fZoom) + 1);
        else
            //Slow down a bit if the user wants to shrink the display
        	fScaleBoost = fScaleBoost / (fAccelerator / 
        			(view.m_fZoom * view.m_fZoom) + 1);
        
        // Kept between 1 and 4, so zoom 3.5 times 1.21 is capped at 4.
        float fScaleFactor = Math.max(1, 
        		Math.min(view.m_fZoom * fScaleBoost, fMaximumFactor));

        float fRSP_x = scalegesturedetector.getFocusX(); 
        float fRSP_y = scalegesturedetector.getFocusY();

        // Keeps the focus point fixed. Focus 400 at scale 1 and factor 2 gives an offset of 200,
        // and the added 0.5 rounds positive values.
        view.m_OffsetX = (int) (fRSP_x * ((1 - 1f/fScaleFactor) / view.m_fScale) + 0.5f);
        view.m_OffsetY = (int) (fRSP_y * ((1 - 1f/fScaleFactor) / view.m_fScale) + 0.5f);
        
        //Change the animation player position as per the new centre
		if (view.m_AnimationPlayer != null)
			view.m_AnimationPlayer.setZoom(fRSP_x, fRSP_y, fScaleFactor);
		
        view.m_fZoom = fScaleFactor; //Save state for the next scaling 
		view.invalidate();
		
		return true;
	}

	public final boolean onScaleBegin(ScaleGestureDetector scalegesturedetector) {
		// Must return true, or onScale is not called for this gesture.
		return true;
	}
}
