package com.application.fotodanzPlus;

import android.accounts.AuthenticatorDescription;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Just a wrapper for composing the account's data.
 */
final class AccountEntry {

	// the variables
	final UserLoginActivity loginActivity;
	private String accountName;
	private String accountType;
	private CharSequence accountLabel;
	private Drawable accountIcon;
	
	
	/**
	 * A null description keeps only the name; type, label and icon stay null, so the adapter shows
	 * a blank second line and its fallback icon.
	 */
	public AccountEntry(UserLoginActivity context, String name, AuthenticatorDescription description) {
		loginActivity = context;
		accountName = name;
		// check
		if(description != null) {
			accountType = description.type;
		} else {
			return;
		}
		// get the package
		String packageName = description.packageName;
		// get the package manager
		PackageManager pm = context.getPackageManager();
	    // initialize label:
		if (0 != description.labelId) {
			// A nonzero label id that resolves to nothing is rejected with an exception instead of
			// showing an empty label.
			accountLabel = pm.getText(packageName, description.labelId, null);
			if (null == accountLabel) {
				throw new IllegalArgumentException("LabelID provided, but label not found");
			}
		} else {
			// Label id 0 means no label, so the second line stays blank.
			accountLabel = "";
		}
		// initialize Icon:
        if (0 != description.iconId) {
            Drawable icon = pm.getDrawable(packageName, description.iconId, null);
            if (null == icon) {
                throw new IllegalArgumentException("IconID provided, but drawable not found");
            } else {
                accountIcon = icon;
            }
        } else {
            // Provide a generic icon
        	accountIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        }
		
	}
	
	/**
	 * Return the name of the account.
	 * @return the name
	 */
	public final String getAccountName() {
		return accountName;
	}
	
	/**
	 * Return the label.
	 * @return the string label.
	 */
	public final CharSequence getAccountLabel() {
		return accountLabel;
	}
	
	/**
	 * Return the icon 
	 * @return the icon.
	 */
	public final Drawable getAccountIcon() {
		return accountIcon;
	}
	
	
	@Override
	public final String toString() {
		// The spinner's closed view shows this name.
		return accountName;
	}
	
}
