package com.application.fotodanzPlus;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * ScaleCallback that attaches the file at the activity's scaledGifPath to its shareIntent as
 * EXTRA_STREAM and starts that intent; both must be set before onDone runs.
 */
final class ShareFileAction implements ScaleCallback { 
	
	final AlbumActivity activity;
	
	public ShareFileAction(AlbumActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onDone() {
		/* A GIF file was created successfully 
		 * Let's share it!
		 */  
		activity.shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(activity.scaledGifPath)));
		
		activity.startActivity(activity.shareIntent);
	}
}
