/*
 * Forwards spinner picks to the login activity's static helper, passing only the activity captured
 * at construction.
 */
package com.application.fotodanzPlus;

import android.view.View;
import android.widget.AdapterView;

/**
 * Account-selection spinner listener; delegates to
 * {@link UserLoginActivity#onAccountSelected}.
 */
final class LoginSpinnerListener implements AdapterView.OnItemSelectedListener {
    final UserLoginActivity activity;
    LoginSpinnerListener(UserLoginActivity a) {
        activity = a;
    }
    /**
     * Position and id are not passed on, so the helper receives nothing about which entry was
     * picked.
     */
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        UserLoginActivity.onAccountSelected(activity);
    }
    /**
     * Clearing the selection triggers nothing.
     */
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
