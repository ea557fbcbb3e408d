/*
 * Spinner adapter for RegistrationAccountEntry items on the registration screen. The closed
 * spinner uses the platform's simple item layout, showing each entry's toString, the account name.
 * Every row of the open list is built from the account_entry layout with name, label and icon. The
 * inflater and resources come from the registration activity.
 */
package com.application.fotodanzPlus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

final class RegistrationAccountAdapter extends ArrayAdapter<RegistrationAccountEntry> {
	
	// the variables
	final UserRegistrationActivity registrationActivity;
	

	public RegistrationAccountAdapter(UserRegistrationActivity parent, Context context, ArrayList<RegistrationAccountEntry> objects) {
		super(context, android.R.layout.simple_spinner_item, objects);
		registrationActivity = parent;
	    // The drop-down rows are inflated by getDropDownView below, so this value matters only
	    // where the base class makes drop-down views itself.
	    setDropDownViewResource(R.layout.account_entry);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		// reuse views                
		if (convertView == null) {                    
			LayoutInflater inflater = registrationActivity.getLayoutInflater();                    
			// Rows passed back for reuse skip inflation; the child views are still looked up and
			// refilled on each call, so no old content remains.
			convertView = inflater.inflate(R.layout.account_entry, parent, false);            
		}
		TextView tvFirstLine  = (TextView) convertView.findViewById(R.id.firstAccountLine);
		TextView tvSecondLine = (TextView) convertView.findViewById(R.id.secondAccountLine);
		ImageView imageView  = (ImageView) convertView.findViewById(R.id.accountIcon);
		RegistrationAccountEntry userAccount = this.getItem(position);
		tvFirstLine.setText(userAccount.getAccountName());
		tvSecondLine.setText(userAccount.getAccountLabel());
		// fall back to a generic icon
		Drawable icon = userAccount.getAccountIcon();
		// A RegistrationAccountEntry made with a null description returns early in its constructor
		// with no icon, so it gets the generic search icon here instead of an empty image.
		if(null == icon) {
			icon = registrationActivity.getResources().getDrawable(android.R.drawable.ic_menu_search);
		}
		imageView.setImageDrawable(icon);
		return convertView;	    
	}

}
