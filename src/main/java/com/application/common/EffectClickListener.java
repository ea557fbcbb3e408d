package com.application.common;

import android.view.View;

/** Checks the clicked effect button of a FilterOptionsView and keeps its effect index. */
final class EffectClickListener implements View.OnClickListener {
    final FilterOptionsView view;

    EffectClickListener(FilterOptionsView filterOptionsView) {
        view = filterOptionsView;
    }

    @Override
    public final void onClick(View v) {
        // Button order bw, cool, normal, sepia, warm; effect index 0 normal, 1 bw, 2 warm, 3 cool, 4 sepia.
        final int[] effectOfButton = {1, 3, 0, 4, 2};
        for (int i = 0; i < view.effectButtons.length; i++) {
            if (view.effectButtons[i] == v) view.setEffectIndex(effectOfButton[i]);
        }
    }
}
