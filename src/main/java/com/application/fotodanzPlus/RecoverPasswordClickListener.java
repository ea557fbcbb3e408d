/*
 * Keeps the login activity passed at construction and hands it to a static helper on each click;
 * the clicked view is ignored.
 */
package com.application.fotodanzPlus;

import android.view.View;

/**
 * Recover-password click handler; delegates to
 * {@link UserLoginActivity#recoverPassword}.
 */
final class RecoverPasswordClickListener implements View.OnClickListener {
    final UserLoginActivity activity;

    RecoverPasswordClickListener(UserLoginActivity a) {
        activity = a;
    }

    public final void onClick(View v) {
        UserLoginActivity.recoverPassword(activity);
    }
}
