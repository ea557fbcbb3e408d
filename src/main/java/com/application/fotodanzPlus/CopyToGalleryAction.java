/*
 * A ScaleCallback that, once called, starts a CopyToGalleryTask to copy the given path into the
 * gallery.
 */
package com.application.fotodanzPlus;

final class CopyToGalleryAction implements ScaleCallback { 
	
	final AlbumActivity activity;
	String path = null;
	
	CopyToGalleryAction(AlbumActivity activity, String path) {
		this.activity = activity;
		this.path = path;
	}
	
	@Override
	public void onDone() {		
		new CopyToGalleryTask(activity, path).execute();
	}
}
