package com.application.fotodanzPlus;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

/*
 * The class handles different types of user touches on the 
 * canvas and populates the points in the canvas
 */
final class EditViewGestureListener extends GestureDetector.SimpleOnGestureListener {
	/** Outer class scope */
	final EditView view;

	/**
	 * Constructor
	 * @param editview The EditView reference
	 */
	EditViewGestureListener(EditView editview) {
		view = editview;
	}

	/**
	 * Initializes points on gesture start point
	 */
	public final boolean onDown(MotionEvent motionevent) {
		int iLeft;
		int iClipLeft;
		int iClipTop;
		int iClipBottom;
    	short nPointX;
    	short nPointY;
    	
		//Extreme points to ensure the drawing is within edit 
		//view boundaries
		iLeft = view.m_ClipLeft + 1 + view.m_OffsetX;
		// The bounds sit one pixel inside the clip rectangle, and the left and top bounds shift
		// with the pan offset. iClipLeft holds the right bound here.
		iClipLeft = view.m_ClipRight - 1;
		iClipTop = view.m_ClipTop + 1 + view.m_OffsetY;
		iClipBottom = view.m_ClipBottom - 1;
		
		//Cancel the pending panning-off task while panning
		if (view.m_bPanning)
			view.m_Handler.removeCallbacks(view.m_PanningOffTask);

		// The touch is divided by both scales and then offset. For example, x 300 with scale 1.5,
		// zoom 2 and offset 10 gives 110, which is then clamped.
		nPointX = (short) (com.application.fotodanzPlus.EditView
				.clamp(iLeft, (short) (motionevent.getX() 
						/ view.m_fScale / view.m_fZoom + view.m_OffsetX), 
						iClipLeft - 1));
		nPointY = (short) (com.application.fotodanzPlus.EditView
				.clamp(iClipTop, (short) (motionevent.getY() 
						/ view.m_fScale / view.m_fZoom + view.m_OffsetY), 
						iClipBottom - 1));
		
		// From here the variables hold the point and the clip width and height. A point within
		// pointIncrement of a side in x, or within stepSize in y, snaps to that edge.
		iLeft = nPointX;
		iClipTop = nPointY;
		iClipLeft = view.m_ClipRight - view.m_ClipLeft;
		iClipBottom = view.m_ClipBottom - view.m_ClipTop;
		
		//Encroaching on the forbidden zone
		if (nPointX - view.m_ClipLeft < view.m_PointIncrement)
			iLeft = view.m_ClipLeft + 1 + view.m_OffsetX;
		else if (nPointX - view.m_ClipLeft > (iClipLeft - view.m_PointIncrement))
			iLeft = view.m_ClipRight - 1;

		//Encroaching on the forbidden zone
		if (nPointY - view.m_ClipTop < view.m_StepSize)
			iClipTop = view.m_ClipTop + 1 + view.m_OffsetY;
		else if (nPointY - view.m_ClipTop > (iClipBottom - view.m_StepSize))
			iClipTop = view.m_ClipBottom - 1;
		
		// clipLeft is divided by zoom before it is subtracted, so with clipLeft 40 and
		// zoom 2, x 110 is stored as 90.
		view.m_PointsX[0] = (short) (iLeft - view.m_ClipLeft / view.m_fZoom);
		view.m_PointsY[0] = (short) (iClipTop - view.m_ClipTop / view.m_fZoom);
	
		view.m_Path = null;
		
		//Make the current drawn path part of the canvas
		//It now shows as a path
		view.m_Path = new Path();
		// Every gesture starts a new path at point 0, and onScroll extends it with lineTo.
		view.m_Path.moveTo(view.m_PointsX[0],
				view.m_PointsY[0]);
		
		return true;
	}

	/**
	 * Erases the selection line if the double tap was detected inside the
	 * area occupied by the line
	 */
	public final boolean onDoubleTap(MotionEvent motionevent) {
		// Walks the selections from newest to oldest so that removing index i keeps the lower
		// indices valid.
		int i;
		int touchY;
		int touchX;
		Region region;
		boolean noneHit;
	    touchX = (int) (motionevent.getX() / view.m_fScale /
	    		view.m_fZoom) + view.m_OffsetX - (int) (view.m_ClipLeft / view.m_fZoom);
	    touchY = (int) (motionevent.getY() / view.m_fScale /
	    		view.m_fZoom) + view.m_OffsetY - (int) (view.m_ClipTop / view.m_fZoom);
		RectF rect = new RectF();
		region = new Region();
		// Stays true only if no selection contains the tap.
		noneHit = true;
		for (i = view.m_SelectionCount - 1; i >= 0; i--)
		{
			Path path = view.m_Paths.get(i);
			path.computeBounds(rect, true);
			// The path becomes a region clipped to its bounds, so contains() tests the filled
			// area.
			region.setPath(path, new Region((int) rect.left, (int) rect.top,
					(int) rect.right, (int) rect.bottom));
			// Every selection that contains the tap is removed, not just the first.
			if (region.contains(touchX, touchY))
			{
				noneHit = false;
				view.m_SelectionsX.remove(i);
				view.m_SelectionsY.remove(i);
				view.m_Paths.remove(i);
				view.m_SelectionCount--;
			}
		}

		//Couldn't find any region that has the touch point in it.
		//So remove the latest region if any in the list.
		if (noneHit && view.m_SelectionCount > 0)
		{
			// selectionCount is decremented first so that it indexes the newest entry.
			view.m_SelectionCount--;
			view.m_SelectionsX.remove(view.m_SelectionCount);
			view.m_SelectionsY.remove(view.m_SelectionCount);
			view.m_Paths.remove(view.m_SelectionCount);
		}

		view.invalidate();
		
		return true;
	}

	public final boolean onScroll(MotionEvent downEvent, 
			MotionEvent moveEvent, float fDiffX, float fDiffY) {
		// While panning a zoomed frame, this moves the view. Otherwise it adds stroke points to
		// the current path.
		int nPointX;
		int nPointY;
		int iLeft;
		int iClipLeft;
		int iClipTop;
		int iClipBottom;
		
		//While panning a zoomed frame, scrolling moves the
		//visible part of the frame
		if (view.m_bPanning && view.m_fZoom > 1.0f)
		{
			//Ignore redraw if the difference of movements is less than
			//five pixels 
			if (((int)(fDiffX / 5) != 0) || ((int)(fDiffY / 5) != 0))
			{
				//Cancel the pending panning-off task
				view.m_Handler.removeCallbacks(view.m_PanningOffTask);

				// Moves under 5 px on both axes were dropped above because the division truncates,
				// so 4.9 gives 0. Past that, the scroll distance is added in frame units, with a
				// floor of 0.
				iLeft = Math.max(0, (int) (fDiffX / view.m_fScale
						/ view.m_fZoom + view.m_OffsetX));
				iClipTop = Math.max(0, (int) (fDiffY / view.m_fScale
						/ view.m_fZoom + view.m_OffsetY));
				iClipLeft = view.m_ClipRight - view.m_ClipLeft;
				iClipBottom = view.m_ClipBottom - view.m_ClipTop;
				// The cap keeps the visible window inside the frame, so a width of 800 at
				// zoom 2 allows at most 400.
				view.m_OffsetX = Math.min(iLeft, (int) (iClipLeft * (1 - 1f/view.m_fZoom)));
				view.m_OffsetY = Math.min(iClipTop, (int) (iClipBottom * (1 - 1f/view.m_fZoom)));
				Log.i("EditView", 
						String.format("fDiffX = %.2f, fDiffY = %.2f", fDiffX, fDiffY));
				//Change the animation player position as per the new centre
				if (view.m_AnimationPlayer != null)
					view.m_AnimationPlayer.setPan(view.m_OffsetX,
							view.m_OffsetY);

				view.invalidate();
			}
			// No points are drawn while panning.
			return true;
		}
		
		//Only single finger strokes add points, up to six selections
		if ((moveEvent.getPointerCount() != 1) || 
				(view.m_SelectionCount >= 6))
			return true;

        // Scroll deltas build up in touchStart until they pass 4 frame pixels. Deltas of 3 and 4
        // at both scales 1 give 5, which adds a point.
        if (Math.sqrt(Math.pow((view.m_fTouchStartX + fDiffX) / 
        		view.m_fScale / view.m_fZoom, 2) + 
        		Math.pow((view.m_fTouchStartY + fDiffY) / 
        				view.m_fScale / view.m_fZoom, 2)) > 4.0)
		{
			//Extreme points to ensure the drawing is within edit 
			//view boundaries
			iLeft = view.m_ClipLeft + 1 + view.m_OffsetX;
			iClipLeft = view.m_ClipRight - 1;
			iClipTop = view.m_ClipTop + 1 + view.m_OffsetY;
			iClipBottom = view.m_ClipBottom - 1;
	
			nPointX = (short) (com.application.fotodanzPlus.EditView
					.clamp(iLeft, (short) (moveEvent.getX() 
							/ view.m_fScale / view.m_fZoom) + 
							view.m_OffsetX, iClipLeft - 1));
			nPointY = (short) (com.application.fotodanzPlus.EditView.
					clamp(iClipTop, (short) (moveEvent.getY() / 
							view.m_fScale / view.m_fZoom) + 
							view.m_OffsetY, iClipBottom - 1));
	
			iLeft = nPointX;
			iClipTop = nPointY;
			iClipLeft = view.m_ClipRight - view.m_ClipLeft;
			iClipBottom = view.m_ClipBottom - view.m_ClipTop;
			
			//Encroaching on the forbidden zone
			if (nPointX - view.m_ClipLeft < view.m_PointIncrement)
				iLeft = view.m_ClipLeft + 1 + view.m_OffsetX;
			else if (nPointX - view.m_ClipLeft > (iClipLeft - view.m_PointIncrement))
				iLeft = view.m_ClipRight - 1;
	
			//Encroaching on the forbidden zone
			if (nPointY - view.m_ClipTop < view.m_StepSize)
				iClipTop = view.m_ClipTop + 1 + view.m_OffsetY;
			else if (nPointY - view.m_ClipTop > (iClipBottom - view.m_StepSize))
				iClipTop = view.m_ClipBottom - 1;
	
			// pointCount only grows here, so the points arrays must hold every point added.
			// m_Path comes from onDown.
			view.m_PointsX[view.m_PointCount] = (short) (iLeft - 
					view.m_ClipLeft / view.m_fZoom);
			view.m_PointsY[view.m_PointCount] = (short) (iClipTop - 
					view.m_ClipTop / view.m_fZoom);
			
			//Now add the points to the canvas
			view.m_Path.lineTo(view.m_PointsX[view.m_PointCount],
									  view.m_PointsY[view.m_PointCount]);
			view.m_PointCount++;
			view.invalidate();
		    
			// Reset so the next point needs a new move of more than 4 pixels.
			view.m_fTouchStartX = 0;
			view.m_fTouchStartY = 0;
		}
		else {
			//Save distance moved so far for next check
			view.m_fTouchStartX += fDiffX;
			view.m_fTouchStartY += fDiffY;
		}

		return true;
	}

	/**
	 * Implements the long press logic. Used to turn pan mode on
	 */
	public final void onLongPress(MotionEvent motionevent) {
		// Panning is only turned on when zoomed in. At zoom 1, a long press changes
		// nothing here.
		if (view.m_fZoom > 1)
		{
			view.m_bPanning = true;
			Toast toast  = Toast.makeText(view.m_Context, 
					"Panning is ON !", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP,
						 	 0, 100);
			toast.show();			
		}
		
		super.onLongPress(motionevent);
	}

	public final boolean onSingleTapUp(MotionEvent motionevent) {
		return super.onSingleTapUp(motionevent);
	}
}
