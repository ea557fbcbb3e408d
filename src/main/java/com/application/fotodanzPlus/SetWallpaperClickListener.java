/*
 * Makes the album's current animation the live wallpaper. It writes the animation's full path to a
 * PlayerWallpaperService file in the work directory. If the wallpaper service is already running,
 * it broadcasts the path to the service and shows a toast. Otherwise it opens the system live
 * wallpaper picker with PlayerWallpaperService preselected.
 */
package com.application.fotodanzPlus;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.application.common.AppPaths;
import com.application.common.PlayerWallpaperService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Sets a live wallpaper
 */
final class SetWallpaperClickListener implements DialogInterface.OnClickListener {
	
	// the variables
	final AlbumActivity albumActivity;
	
	
	SetWallpaperClickListener(AlbumActivity act) {
		albumActivity = act;
	}
	
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String animationPath = AppPaths.animationsDir + AlbumActivity.animationFiles.get(AlbumActivity.currentIndex);
    	File preferencesFile = new File(AppPaths.workDir + "PlayerWallpaperService");
    	FileWriter preferencesWriter;
    	// write down animation path for wallpaper service
		try {
			// The file is overwritten each time and holds only that one path. An IOException is
			// just logged, and the broadcast or picker step still follows.
			preferencesWriter = new FileWriter(preferencesFile);
			preferencesWriter.write(animationPath);
			preferencesWriter.flush();
			preferencesWriter.close();			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	if(AlbumActivity.isWallpaperServiceRunning(albumActivity)) {
    		Intent wallpaperIntent = new Intent("com.application.fotodanz.SET_WALLPAPER_ANIMATION");
    		wallpaperIntent.putExtra("AnimationPath", animationPath);
    		albumActivity.sendBroadcast(wallpaperIntent);
			try {
				// The 500 ms sleep holds the thread that handles the dialog click before the toast
				// is shown.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		Toast toast = Toast.makeText(albumActivity.getApplicationContext(), 
					  "The live wallpaper was set succesfully", Toast.LENGTH_SHORT);
    		// The activity's toastYOffset sets how far below the top edge the toast appears.
    		toast.setGravity(Gravity.TOP, 0, albumActivity.toastYOffset);
    		toast.show();        			
    	} else {
    		// let the user pick the live wallpaper
    		Intent pickerIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
    		// This extra names the component the picker should preselect, so the user only has to
    		// confirm it.
    		pickerIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(albumActivity, PlayerWallpaperService.class));
    		albumActivity.startActivity(pickerIntent);    		
		}    	
	}
}
