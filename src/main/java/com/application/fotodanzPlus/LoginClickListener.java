/*
 * Keeps the login activity passed at construction and passes it to a static helper on each click;
 * the view argument is ignored.
 */
package com.application.fotodanzPlus;

import android.view.View;

/**
 * Login-button click handler; delegates to
 * {@link UserLoginActivity#attemptLogin}.
 */
final class LoginClickListener implements View.OnClickListener {
    final UserLoginActivity activity;

    LoginClickListener(UserLoginActivity a) {
        activity = a;
    }

    public final void onClick(View v) {
        UserLoginActivity.attemptLogin(activity);
    }
}
