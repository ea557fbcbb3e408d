/*
 * Listens to the fade animation that AnimateEditTask starts on the edit view; when the fade ends,
 * it clears the view's shown frame if the view still exists, then cancels the animation.
 */
package com.application.fotodanzPlus;

import android.view.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {
	/**
	 * The outer class scope
	 */
	final AnimateEditTask task;
	
	/**
	 * Constructor
	 * @param animateedittask The outer class scope
	 */
	AnimationEndListener(AnimateEditTask animateedittask) {
		task = animateedittask;
	}
	
	public final void onAnimationStart(Animation animation) {}

	public final void onAnimationEnd(Animation animation) {
		if (task.activity.m_EditView != null)
			task.activity.m_EditView.clearFrame();
		
		animation.cancel();
	}

	public final void onAnimationRepeat(Animation animation) {}

}
