package com.application.fotodanzPlus;

import android.view.Gravity;
import android.widget.Toast;

/* 
 * The class implements a runnable that turns panning off
 * and notifies the user
 */
final class PanningOffRunnable implements Runnable {
	/** Outer class scope */
	final EditView view;

	/**
	 * @param editview The EditView reference
	 */
	PanningOffRunnable(EditView editview) {
		view = editview;
	}

	/**
	 * Once m_bPanning is false, onScroll draws points again instead of panning.
	 */
	public final void run() {
		view.m_bPanning = false;
		Toast toast  = Toast.makeText(view.m_Context, 
				"Panning is OFF !", Toast.LENGTH_SHORT);
		// Placed 100 from the top, like the panning-on toast.
		toast.setGravity(Gravity.TOP,
		 	 0, 100);
		toast.show();
	}
	
}
