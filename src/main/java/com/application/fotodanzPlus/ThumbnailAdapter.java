/*
 * Supplies gallery thumbnails for AlbumActivity.animationFiles. Each position gets one ImageView,
 * kept in the shared thumbnailMap and returned as is on later calls. Its image comes from a JPEG
 * in the thumbnails directory named after the animation file plus ".jpg". When that JPEG is
 * missing, it is built from the animation file and saved.
 */
package com.application.fotodanzPlus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.application.common.BitmapUtils;
import com.application.common.StoragePaths;

import java.io.File;

public final class ThumbnailAdapter extends BaseAdapter {
	
	  final AlbumActivity activity;
	
	  Context context;

	  public ThumbnailAdapter(AlbumActivity activity, Context context) {
	    this.activity = activity;
		this.context = context;
	  }

	  public int getCount() {
	    return AlbumActivity.animationFiles.size();
	  }

	  public Object getItem(int position) {
	    return activity.gallery.getChildAt(position);
	  }

	  /**
	   * Every position reports the current index as its id.
	   */
	  public long getItemId(int position) {
	    return AlbumActivity.currentIndex;
	  }

	  public View getView(int position, View view, ViewGroup parent) {
		  
	    ImageView imageView = null;
	    boolean thumbExists = false;
	    
	    // The lookup and the insert of a new view happen under the map's lock, so two calls for
	    // one position don't both create a view; decoding runs after the lock is released.
	    synchronized(AlbumActivity.thumbnailMap) {
	    
		    // First check if a view for this thumbnail already exists
		    imageView = AlbumActivity.thumbnailMap.get(position);
		    
		    if (imageView != null) {
		    	// If so - return the cached view
		    	return imageView;
		    }
		    else {
		    	// Otherwise check for a cached thumbnail file
		    	File jpgFile = new File(StoragePaths.thumbnailsDir + AlbumActivity.animationFiles.get(position) + ".jpg");
		    	
		    	if (jpgFile.exists()) {
		    		thumbExists = true;
		    	}
		    	
		    	imageView = new ImageView(context);
		    	
		    	// And add a new ImageView as a target
		    	AlbumActivity.thumbnailMap.put(position, imageView); 
		    }
	    }
	    
	   	try {
		    Bitmap bitmap = null;
		    
		    if (!thumbExists) {
		    
		    	// Decode the animation file
		    	bitmap = BitmapFactory.decodeFile(StoragePaths.animationsDir + AlbumActivity.animationFiles.get(position));
		    	
		    	if (bitmap == null) {
		    		// An undecodable file gets the corrupted_animation drawable as its thumbnail,
		    		// which is then scaled and saved like any other.
		    		bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.corrupted_animation);
		    	}
		    	
		    	int sourceWidth = bitmap.getWidth();
		    	int sourceHeight = bitmap.getHeight();
		    	
		    	// Scales so the shorter side equals the gallery height: with a 120 pixel gallery
		    	// and a 480x240 source, scale is 0.5 and the thumbnail is 240x120.
		    	float scale = (float)activity.gallery.getHeight() / (float)Math.min(sourceWidth, sourceHeight);
		    	
		        Bitmap bm = Bitmap.createScaledBitmap(bitmap, (int)(sourceWidth * scale), (int)(sourceHeight * scale), false);
		        
		        bitmap.recycle();
		        bitmap = bm;
		        
		        BitmapUtils.saveAsJpeg(bitmap, (StoragePaths.thumbnailsDir + AlbumActivity.animationFiles.get(position) + ".jpg"));
		   
		    }
		    else {
		    	bitmap = BitmapFactory.decodeFile(StoragePaths.thumbnailsDir + AlbumActivity.animationFiles.get(position) + ".jpg");
		    }
		    
		    imageView.setImageBitmap(bitmap);
		    imageView.setAdjustViewBounds(true);
		    imageView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		    imageView.setPadding(activity.densityPixels, activity.densityPixels, activity.densityPixels, activity.densityPixels);
		    
		    // Because cached views return early, this highlight is set only when a view is first
		    // built: the current index gets opaque light green, others translucent white.
		    if (position != AlbumActivity.currentIndex) {
		    	imageView.setBackgroundColor(0x90FFFFFF);
		    }
		    else {
		    	imageView.setBackgroundColor(0xFF80FF80);
		    }
		}	
		
		catch(Exception e){
			// Errors are only logged; the view is still returned, without an image if the failure
			// came before setImageBitmap.
			Log.e("Album", "Error reading thumbnail");
		}

		return imageView;
	  }

}
