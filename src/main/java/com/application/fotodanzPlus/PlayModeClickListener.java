/*
 * A loop button state other than 0, 1 or 2 leaves both the drawable and animationMode untouched,
 * but the player is still stopped, given the current mode and restarted as usual.
 */
package com.application.fotodanzPlus;

import android.util.Log;
import android.view.View;

import com.application.common.PlayMode;

/**
 * Loop-mode button handler. Reads the loop button's state, shows the
 * matching drawable, switches {@link PreviewActivity#animationMode}
 * (with a toast on an actual change) and pushes the mode to the player.
 */
final class PlayModeClickListener implements View.OnClickListener {
    /**
     * Supplies the loop button, toast, player, paused flag and animationMode; the mode written
     * here is what a later save renders with.
     */
    final PreviewActivity activity;

    PlayModeClickListener(PreviewActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        // The state is read once and compared only against 0, 1 and 2.
        int cbs = activity.loopButton.getState();
        try {
            switch (cbs) {
                case 0:
                    activity.loopButton.setImageResource(R.drawable.fwd_btn_dn);
                    // The toast and log run only when the mode actually changes; pressing on a
                    // matching mode still sets the pressed drawable.
                    if (activity.animationMode != PlayMode.MODE_FORWARD) {
                        activity.toast.setText("Forward Looping is ON");
                        activity.toast.show();
                        activity.animationMode = PlayMode.MODE_FORWARD;
                        Log.e("ButtonState", "0");
                    }
                    break;
                case 1:
                    activity.loopButton.setImageResource(R.drawable.yo_btn_dn);
                    if (activity.animationMode != PlayMode.MODE_YOYO) {
                        activity.toast.setText("Yo-Yo Looping is ON");
                        activity.toast.show();
                        activity.animationMode = PlayMode.MODE_YOYO;
                        Log.e("ButtonState", "1");
                    }
                    break;
                case 2:
                    activity.loopButton.setImageResource(R.drawable.rev_btn_dn);
                    if (activity.animationMode != PlayMode.MODE_BACKWARD) {
                        activity.toast.setText("Reverse Looping is ON");
                        activity.toast.show();
                        activity.animationMode = PlayMode.MODE_BACKWARD;
                        Log.e("ButtonState", "2");
                    }
                    break;
            }

            // Stop the player
            activity.animationPlayer.stop();

            // Set the new mode on the player
            activity.animationPlayer.setPlayMode(activity.animationMode);

            // Restart playback unless paused
            if (!activity.paused) {
                // Skipped while paused, so a paused player stays stopped but already holds the new
                // mode.
                activity.animationPlayer.restart();
            }
        } catch (Exception ex) {
            // Any exception from the button or player calls is swallowed. getStackTrace only reads
            // the trace, so nothing is logged, and any drawable or mode already set stays as it
            // is.
            ex.getStackTrace();
        }
    }
}
