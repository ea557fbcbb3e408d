/*
 * Adapts a list of ResolveInfo entries to chooser_row rows, showing each entry's label and icon as
 * loaded through the given PackageManager.
 */
package com.application.fotodanzPlus;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows ResolveInfo entries in the chooser_row layout.
 */
final class ChooserAdapter extends ArrayAdapter<ResolveInfo> {
	
	  final AlbumActivity activity;
	
	  private PackageManager packageManager=null;
	  
	  ChooserAdapter(AlbumActivity context, PackageManager pm, List<ResolveInfo> apps) {
	    super(context, R.layout.chooser_row, apps);
	    
	    this.activity = context;
	    this.packageManager=pm;
	  }
	  
	  @Override
	  public View getView(int position, View convertView,
	                      ViewGroup parent) {
	    View row=convertView;

	    // A recycled row is reused as is; a new row is inflated only when none is passed in, and
	    // it is not attached to parent.
	    if (row==null) {
	      LayoutInflater inflater=activity.getLayoutInflater();

	      row=inflater.inflate(R.layout.chooser_row, parent, false);
	    }

	    ((TextView)row.findViewById(R.id.label))
	        .setText(getItem(position).loadLabel(packageManager));
	    ((ImageView)row.findViewById(R.id.icon))
	        .setImageDrawable(getItem(position).loadIcon(packageManager));

	    // The label and icon above are loaded anew on every bind, so a reused row never keeps the
	    // previous entry's text or image.
	    return(row);
	  }
	  
}
