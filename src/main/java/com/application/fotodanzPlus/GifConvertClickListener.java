package com.application.fotodanzPlus;

import android.content.DialogInterface;

import com.application.common.AppPaths;

import java.io.File;

final class GifConvertClickListener implements DialogInterface.OnClickListener{
	
	final AlbumActivity albumActivity;
	
	
	GifConvertClickListener(AlbumActivity act) {
		albumActivity = act;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {    	
	    String newPath;
		// obtain animation path
		String animationPath = AlbumActivity.animationFiles.get(AlbumActivity.currentIndex);
		// obtain path for gif animation
		int extensionIndex = animationPath.indexOf("gif", animationPath.length() - 3);
		if(extensionIndex == -1) {
			StringBuilder gifPath = new StringBuilder(AppPaths.workDir + animationPath);
			// Swaps the last three characters: workDir + "clip.mp4" becomes workDir + "clip.gif".
			// The GIF lives under workDir, the source under animationsDir.
			gifPath.replace(gifPath.length() - 3, gifPath.length(), "gif");		
			// check if gif file is available 
			File gifFile = new File(gifPath.toString());
			if(!gifFile.exists()) {
				newPath = gifPath.toString();
				// launch task to generate this animation in background
				ConvertApngTask convertTask = new ConvertApngTask(albumActivity, 
																	newPath,
																	AppPaths.animationsDir + animationPath, 
																	new CopyToGalleryAction(albumActivity, gifPath.toString()));
				// Conversion runs in the background; CopyToGalleryAction receives the same workDir
				// path.
				convertTask.execute();
			} else {
				// simply use the available gif path
				albumActivity.shareFilePath = gifPath.toString();
				new CopyToGalleryTask(albumActivity, albumActivity.shareFilePath).execute();
			}
		} else {
			// already a gif: share it directly
			albumActivity.shareFilePath = AppPaths.animationsDir + animationPath;
			new CopyToGalleryTask(albumActivity, albumActivity.shareFilePath).execute();
		}
	}	

}
