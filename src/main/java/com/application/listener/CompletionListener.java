/*
 * Adds an onComplete callback to the methods inherited from HelpDialogListener.
 */
package com.application.listener;

public interface CompletionListener extends HelpDialogListener {
    void onComplete();
}
