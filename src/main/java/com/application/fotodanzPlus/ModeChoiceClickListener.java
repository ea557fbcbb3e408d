package com.application.fotodanzPlus;

import android.content.DialogInterface;
import android.content.Intent;

/*
* This class implements a click listener that returns to capture
* or opens the album with the current animation
*/
final class ModeChoiceClickListener implements DialogInterface.OnClickListener {
	/** 
	 * The outer class scope
	 */
	final EditActivity activity;
	
	/**
	 * The constructor
	 * @param editactivity The outer class instance
	 */
	ModeChoiceClickListener(EditActivity editactivity) {
		activity = editactivity;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		// Any source mode other than Capture opens the album instead.
		if ("Capture".equals(activity.m_SourceMode))
			EditActivity.restartCapture(activity);
		else {
			Intent intent = new Intent();
			intent.setClass(EditActivity.appContext, AlbumActivity.class);
			// The album receives the index of the animation being edited.
			intent.putExtra("AnimationIndex", activity.m_AnimationIndex);
			activity.startActivity(intent);
			// Finishing keeps Back from returning to the editor.
			activity.finish();
		}
	}
}
