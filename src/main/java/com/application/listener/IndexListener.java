/*
 * Callback interface that reports a chosen int index through onIndexSelected.
 */
package com.application.listener;

public interface IndexListener {
    void onIndexSelected(int index);
}
