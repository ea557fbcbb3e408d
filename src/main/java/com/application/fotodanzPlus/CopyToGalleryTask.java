/*
 * Copies one file into the public Pictures directory on a background thread and asks the media
 * scanner to index the copy. onPreExecute shows the progress dialog and pauses the current player.
 * copyFile does the work and sets copied, and onPostExecute reads that flag to decide whether to
 * show the failure toast.
 */
package com.application.fotodanzPlus;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

final class CopyToGalleryTask extends AsyncTask<Void, Void, Void> {

	final AlbumActivity activity;
	String sourcePath = null;
	boolean copied = false;
	
	public CopyToGalleryTask(AlbumActivity activity, String path) {
		this.activity = activity;
		this.sourcePath = path;
	}
	
	@Override
	protected Void doInBackground(Void... voids) {
		// Copy file to the external media storage
		return copyFile();
	}
	
	@Override
	protected void onPreExecute() {
		if (activity.progressDialog != null) {
			activity.progressDialog.setMessage("Copying Animation to Gallery...");
			
			// The player is paused only when this task is the one that opens the dialog; a dialog
			// already showing leaves it playing.
			if (!activity.progressDialog.isShowing()) {
				
				activity.progressDialog.show();
				
				if (AlbumActivity.currentPlayer != null) {
					AlbumActivity.currentPlayer.pause();
				}
			}
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {	
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		
		// The player is resumed whether or not this task paused it.
		if (AlbumActivity.currentPlayer != null) {
			AlbumActivity.currentPlayer.play();
		}

		if (!copied) {
			Toast.makeText(activity.getApplicationContext(), "Copy to Gallery failed!", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	 /**
	  * Always returns null; success is reported only through the copied field.
	  */
	 private Void copyFile() {
		 
		 File src = new File(sourcePath);
		 File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES); 
		 dir.mkdirs();

		 // The copy takes the source's file name, so it replaces an earlier copy with the same name.
		 File dst = new File(dir.getAbsolutePath() + "/" + src.getName());
		   
         // Waits one second before opening the files; an interrupt is only logged and the copy
         // goes ahead.
         try { java.lang.Thread.sleep (1000); } catch (InterruptedException e1) { e1.printStackTrace(); }
          
         // Copy errors are logged and reported in onPostExecute; the streams close either way.
         try (FileInputStream fis = new FileInputStream(src);
              FileOutputStream fos = new FileOutputStream(dst)) {
			FileChannel inChannel = fis.getChannel();             
			FileChannel outChannel = fos.getChannel();             
			// A single transferTo call copies the whole source, from offset zero through its
			// current size.
			inChannel.transferTo(0, inChannel.size(), outChannel);             
         }
         catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
         }
         catch (IOException e) {
			e.printStackTrace();
			return null;
         }            
         copied = true;

         // The scan request is sent only for a finished copy.
         Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
         intent.setData(Uri.fromFile(dst));
         
         activity.sendBroadcast(intent);
		 
		 return null;
	 }
}
