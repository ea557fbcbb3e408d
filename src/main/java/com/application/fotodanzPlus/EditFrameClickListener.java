package com.application.fotodanzPlus;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.application.common.AppPaths;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts editing a frame.
 */
final class EditFrameClickListener implements DialogInterface.OnClickListener {
	
	// the variables 
	final AlbumActivity albumActivity;
	
	
	EditFrameClickListener(AlbumActivity act) {
		albumActivity = act;
	}
	
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {	        	
		// store current frame as reference image frame
		String frameRefPath = AppPaths.workDir + "FrameRef.png";
	    File frameRefFile = new File(frameRefPath);
	    Bitmap frameRefBitmap = null;
	    // Without a current player the bitmap stays null, compress throws, and the catch sends
	    // FrameRefPath as null.
	    if(AlbumActivity.currentPlayer != null) {
	    	frameRefBitmap = AlbumActivity.currentPlayer.getBaseBitmap();
	    }
	    // The stream is closed whether compress succeeds or throws, so the editor reads a whole file.
	    try (FileOutputStream frameRefStream = new FileOutputStream(frameRefFile)) {
		    // PNG is lossless, so the quality value 90 has no effect.
		    frameRefBitmap.compress(Bitmap.CompressFormat.PNG, 90, frameRefStream);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	frameRefPath = null;
	    }
	    Intent editIntent = new Intent();
	    editIntent.setClass(albumActivity.appContext, EditActivity.class);
	    editIntent.putExtra("EditAnimationPath", AppPaths.animationsDir + AlbumActivity.animationFiles.get(AlbumActivity.currentIndex));
	    /*
	     * Store here frame of reference for editing
	     */
	    editIntent.putExtra("FrameRefPath", frameRefPath);
	    editIntent.putExtra("AnimationIndex", AlbumActivity.currentIndex);
	    albumActivity.startActivity(editIntent);
	    // The album activity finishes once the editor is started; EditActivity receives the
	    // animation path and index.
	    albumActivity.finish();        	
	}
}
