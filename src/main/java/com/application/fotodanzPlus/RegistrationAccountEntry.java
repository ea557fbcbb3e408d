package com.application.fotodanzPlus;

import android.accounts.AuthenticatorDescription;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Just a wrapper for composing the account's data.
 */
final class RegistrationAccountEntry {

	// the variables
	final UserRegistrationActivity registrationActivity;
	private String accountName;
	private String accountType;
	private CharSequence accountLabel;
	private Drawable accountIcon;
	
	
	/**
	 * With a null description only the name is kept; type, label and icon stay null, and the
	 * adapter substitutes an icon.
	 */
	public RegistrationAccountEntry(UserRegistrationActivity context, String name, AuthenticatorDescription description) {
		registrationActivity = context;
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
			// PackageManager returns null for an id it cannot resolve, so a nonzero id without a
			// label is rejected.
			accountLabel = pm.getText(packageName, description.labelId, null);
			if (null == accountLabel) {
				throw new IllegalArgumentException("LabelID provided, but label not found");
			}
		} else {
			accountLabel = "";
		}
		// initialize Icon:
        if (0 != description.iconId) {
            // Same rule for icons: a nonzero id must resolve, while id 0 falls back to the system
            // default app icon.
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
		// Used as the spinner's closed-view text.
		return accountName;
	}
	
}
