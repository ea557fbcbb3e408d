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
	private EditViewGestureListener(EditView editview) {
		view = editview;
	}

	/**
	 * The byte argument is unused and only tells the constructors apart.
	 */
	EditViewGestureListener(EditView editview, byte unused) {
		this(editview);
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
		iLeft = view.clipLeft + 1 + view.offsetX;
		// The bounds sit one pixel inside the clip rectangle, and the left and top bounds shift
		// with the pan offset. iClipLeft holds the right bound here.
		iClipLeft = view.clipRight - 1;
		iClipTop = view.clipTop + 1 + view.offsetY;
		iClipBottom = view.clipBottom - 1;
		
		//Cancel the pending panning-off task while panning
		if (view.autoRedraw)
			view.handler.removeCallbacks(view.redrawTask);

		// The touch is divided by both scales and then offset. For example, x 300 with scale 1.5,
		// displayScale 2 and offset 10 gives 110, which is then clamped.
		nPointX = (short) (com.application.fotodanzPlus.EditView
				.clamp(iLeft, (short) (motionevent.getX() 
						/ view.scale / view.displayScale + view.offsetX), 
						iClipLeft - 1));
		nPointY = (short) (com.application.fotodanzPlus.EditView
				.clamp(iClipTop, (short) (motionevent.getY() 
						/ view.scale / view.displayScale + view.offsetY), 
						iClipBottom - 1));
		
		// From here the variables hold the point and the clip width and height. A point within
		// pointIncrement of a side in x, or within stepSize in y, snaps to that edge.
		iLeft = nPointX;
		iClipTop = nPointY;
		iClipLeft = view.clipRight - view.clipLeft;
		iClipBottom = view.clipBottom - view.clipTop;
		
		//Encroaching on the forbidden zone
		if (nPointX < view.pointIncrement)
			iLeft = view.clipLeft + 1 + view.offsetX;
		else if (nPointX > (iClipLeft - view.pointIncrement))
			iLeft = view.clipRight - 1;

		//Encroaching on the forbidden zone
		if (nPointY < view.stepSize)
			iClipTop = view.clipTop + 1 + view.offsetY;
		else if (nPointY > (iClipBottom - view.stepSize))
			iClipTop = view.clipBottom - 1;
		
		// clipLeft is divided by displayScale before it is subtracted, so with clipLeft 40 and
		// displayScale 2, x 110 is stored as 90.
		view.pointsX[0] = (short) (iLeft - view.clipLeft / view.displayScale);
		view.pointsY[0] = (short) (iClipTop - view.clipTop / view.displayScale);
	
		view.currentPath = null;
		
		//Make the current drawn path part of the canvas
		//It now shows as a path
		view.currentPath = new Path();
		// Every gesture starts a new path at point 0, and onScroll extends it with lineTo.
		view.currentPath.moveTo(view.pointsX[0],
				view.pointsY[0]);
		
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
		int j;
		int touchX;
		Region region;
		boolean flag;
	    touchX = (int) (motionevent.getX() / view.scale /
	    		view.displayScale) + view.offsetX;
	    j = (int) (motionevent.getY() / view.scale /
	    		view.displayScale) + view.offsetY;
		RectF rect = new RectF();
		region = new Region();
		// Stays true only if no selection contains the tap.
		flag = true;
		for (i = view.selectionCount - 1; i >= 0; i--)
		{
			Path path = (Path) view.paths.get(i);
			path.computeBounds(rect, true);
			// The path becomes a region clipped to its bounds, so contains() tests the filled
			// area.
			region.setPath(path, new Region((int) rect.left, (int) rect.top,
					(int) rect.right, (int) rect.bottom));
			// Every selection that contains the tap is removed, not just the first.
			if (region.contains(touchX, j))
			{
				flag = false;
				view.selectionsX.remove(i);
				view.selectionsY.remove(i);
				view.paths.remove(i);
				view.selectionCount--;
			}
		}

		//Couldn't find any region that has the touch point in it.
		//So remove the latest region if any in the list.
		if (flag && view.selectionCount > 0)
		{
			// selectionCount is decremented first so that it indexes the newest entry.
			view.selectionCount--;
			view.selectionsX.remove(view.selectionCount);
			view.selectionsY.remove(view.selectionCount);
			view.paths.remove(view.selectionCount);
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
		if (view.autoRedraw && view.displayScale > 1.0f)
		{
			//Ignore redraw if the difference of movements is less than
			//five pixels 
			if (((int)(fDiffX / 5) != 0) || ((int)(fDiffY / 5) != 0))
			{
				//Cancel the pending panning-off task
				view.handler.removeCallbacks(view.redrawTask);

				// Moves under 5 px on both axes were dropped above because the division truncates,
				// so 4.9 gives 0. Past that, the scroll distance is added in frame units, with a
				// floor of 0.
				iLeft = (int) ((int) (Math.max(0, (int) (fDiffX / view.scale
						/ view.displayScale + view.offsetX))));
				iClipTop = (int) ((int) (Math.max(0, (int) (fDiffY / view.scale
						/ view.displayScale + view.offsetY))));
				iClipLeft = view.clipRight - view.clipLeft;
				iClipBottom = view.clipBottom - view.clipTop;
				// The cap keeps the visible window inside the frame, so a width of 800 at
				// displayScale 2 allows at most 400.
				view.offsetX = Math.min(iLeft, (int) (iClipLeft * (1 - 1f/view.displayScale)));
				view.offsetY = Math.min(iClipTop, (int) (iClipBottom * (1 - 1f/view.displayScale)));
				Log.i("EditView", 
						String.format("fDiffX = %.2f, fDiffY = %.2f", fDiffX, fDiffY));
				//Change the animation player position as per the new centre
				if (view.animationPlayer != null)
					view.animationPlayer.setOffset(view.offsetX,
							view.offsetY);

				view.invalidate();
			}
			// No points are drawn while panning.
			return true;
		}
		
		//Only single finger strokes add points, up to six selections
		if ((moveEvent.getPointerCount() != 1) || 
				(view.selectionCount >= 6))
			return true;

        // Scroll deltas build up in touchStart until they pass 4 frame pixels. Deltas of 3 and 4
        // at both scales 1 give 5, which adds a point.
        if (Math.sqrt(Math.pow((view.touchStartX + fDiffX) / 
        		view.scale / view.displayScale, 2) + 
        		Math.pow((view.touchStartY + fDiffY) / 
        				view.scale / view.displayScale, 2)) > 4.0)
		{
			//Extreme points to ensure the drawing is within edit 
			//view boundaries
			iLeft = view.clipLeft + 1 + view.offsetX;
			iClipLeft = view.clipRight - 1;
			iClipTop = view.clipTop + 1 + view.offsetY;
			iClipBottom = view.clipBottom - 1;
	
			nPointX = (short) (com.application.fotodanzPlus.EditView
					.clamp(iLeft, (short) (moveEvent.getX() 
							/ view.scale / view.displayScale) + 
							view.offsetX, iClipLeft - 1));
			nPointY = (short) (com.application.fotodanzPlus.EditView.
					clamp(iClipTop, (short) (moveEvent.getY() / 
							view.scale / view.displayScale) + 
							view.offsetY, iClipBottom - 1));
	
			iLeft = nPointX;
			iClipTop = nPointY;
			iClipLeft = view.clipRight - view.clipLeft;
			iClipBottom = view.clipBottom - view.clipTop;
			
			//Encroaching on the forbidden zone
			if (nPointX < view.pointIncrement)
				iLeft = view.clipLeft + 1 + view.offsetX;
			else if (nPointX > (iClipLeft - view.pointIncrement))
				iLeft = view.clipRight - 1;
	
			//Encroaching on the forbidden zone
			if (nPointY < view.stepSize)
				iClipTop = view.clipTop + 1 + view.offsetY;
			else if (nPointY > (iClipBottom - view.stepSize))
				iClipTop = view.clipBottom - 1;
	
			// pointCount only grows here, so the points arrays must hold every point added.
			// currentPath comes from onDown.
			view.pointsX[view.pointCount] = (short) (iLeft - 
					view.clipLeft / view.displayScale);
			view.pointsY[view.pointCount] = (short) (iClipTop - 
					view.clipTop / view.displayScale);
			
			//Now add the points to the canvas
			view.currentPath.lineTo(view.pointsX[view.pointCount],
									  view.pointsY[view.pointCount]);
			view.pointCount++;
			view.invalidate();
		    
			// Reset so the next point needs a new move of more than 4 pixels.
			view.touchStartX = 0;
			view.touchStartY = 0;
		}
		else {
			//Save distance moved so far for next check
			view.touchStartX += fDiffX;
			view.touchStartY += fDiffY;
		}

		return true;
	}

	/**
	 * Implements the long press logic. Used to turn pan mode on
	 */
	public final void onLongPress(MotionEvent motionevent) {
		// Panning is only turned on when zoomed in. At displayScale 1, a long press changes
		// nothing here.
		if (view.displayScale > 1)
		{
			view.autoRedraw = true;
			Toast toast  = Toast.makeText(view.context, 
					"Panning is ON !", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP,
						 	 0, 100);
			toast.show();			
		}
		
		super.onLongPress(motionevent);
	}

	public final boolean onSingleTapUp(MotionEvent motionevent) {
		boolean flag;
		flag = super.onSingleTapUp(motionevent);
		return flag;
	}
}
