/*
 * Keeps the login activity passed at construction and hands it to a static helper on each click;
 * the view argument is unused.
 */
package com.application.fotodanzPlus;

import android.view.View;

/**
 * Signup-button click handler; delegates to
 * {@link UserLoginActivity#startSignup}.
 */
final class SignupClickListener implements View.OnClickListener {
    final UserLoginActivity activity;

    SignupClickListener(UserLoginActivity a) {
        activity = a;
    }

    public final void onClick(View v) {
        UserLoginActivity.startSignup(activity);
    }
}
