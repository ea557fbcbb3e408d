package com.application.common;

import android.view.View;

/** Checks the clicked mode button of a FilterOptionsView and keeps its mode index. */
final class ModeClickListener implements View.OnClickListener {
    final FilterOptionsView view;

    ModeClickListener(FilterOptionsView filterOptionsView) {
        view = filterOptionsView;
    }

    @Override
    public final void onClick(View v) {
        for (int i = 0; i < view.modeButtons.length; i++) {
            if (view.modeButtons[i] == v) view.setModeIndex(i);
        }
    }
}
