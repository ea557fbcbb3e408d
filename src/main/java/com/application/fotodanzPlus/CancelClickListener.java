/*
 * Keeps the login activity passed at construction and hands it to a static helper on every click;
 * the clicked view itself is never looked at.
 */
package com.application.fotodanzPlus;

import android.view.View;

/**
 * Cancel-login click handler; delegates to
 * {@link UserLoginActivity#cancelLogin}.
 */
final class CancelClickListener implements View.OnClickListener {
    final UserLoginActivity activity;

    CancelClickListener(UserLoginActivity a){
        activity = a;
    }

    public final void onClick(View v){
        UserLoginActivity.cancelLogin(activity);
    }
}
