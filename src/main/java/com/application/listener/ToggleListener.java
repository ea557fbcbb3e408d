/*
 * Callbacks for a toggle switching off or on, each given the affected View.
 */
package com.application.listener;

import android.view.View;

public interface ToggleListener {
    void onToggleOff(View view);

    void onToggleOn(View view);
}
