/*
 * Spinner adapter for AccountEntry items. The closed spinner uses the platform's simple item
 * layout, which shows each entry's toString, the account name. Each row of the open list is built
 * from the account_entry layout with the account's name, label and icon. The inflater and
 * resources come from the login activity.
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

final class LoginAccountAdapter extends ArrayAdapter<AccountEntry> {
	
	// the variables
	final UserLoginActivity loginActivity;
	

	public LoginAccountAdapter(UserLoginActivity parent, Context context, ArrayList<AccountEntry> objects) {
		super(context, android.R.layout.simple_spinner_item, objects);
		loginActivity = parent;
	    // getDropDownView below inflates account_entry itself, so this setting matters only where
	    // the base class builds drop-down rows.
	    setDropDownViewResource(R.layout.account_entry);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		// reuse views                
		if (convertView == null) {                    
			LayoutInflater inflater = loginActivity.getLayoutInflater();                    
			// A recycled row is reused as is; only a new one is inflated, and its three child
			// views are found and refilled on every call.
			convertView = inflater.inflate(R.layout.account_entry, parent, false);            
		}
		TextView tvFirstLine  = (TextView) convertView.findViewById(R.id.firstAccountLine);
		TextView tvSecondLine = (TextView) convertView.findViewById(R.id.secondAccountLine);
		ImageView imageView  = (ImageView) convertView.findViewById(R.id.accountIcon);
		AccountEntry userAccount = this.getItem(position);
		tvFirstLine.setText(userAccount.getAccountName());
		tvSecondLine.setText(userAccount.getAccountLabel());
		// fall back to a generic icon
		Drawable icon = userAccount.getAccountIcon();
		// An AccountEntry built with a null description returns from its constructor before an
		// icon is set, so such entries reach this branch and get the search icon.
		if(null == icon) {
			icon = loginActivity.getResources().getDrawable(android.R.drawable.ic_menu_search);
		}
		imageView.setImageDrawable(icon);
		return convertView;	    
	}
	

}
