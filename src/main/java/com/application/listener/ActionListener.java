/*
 * Callback interface whose single no-argument method, onAction, reports an action.
 */
package com.application.listener;

public interface ActionListener {
    void onAction();
}
