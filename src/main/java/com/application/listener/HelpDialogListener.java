package com.application.listener;

/**
 * Called when a help dialog is closed.
 */
public interface HelpDialogListener {
    void onComplete();
}
