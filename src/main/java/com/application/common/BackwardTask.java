package com.application.common;

import java.util.TimerTask;

/** Timer tick of backward wallpaper playback: the previous frame, then back to the last. */
final class BackwardTask extends TimerTask {
	final WallpaperPlayer player;

	BackwardTask(WallpaperPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// A tick is skipped while the previous frame has not been drawn yet; draw() clears busy.
		if (!player.busy) {
			player.currentFrame = (player.currentFrame <= player.startFrame) ? player.endFrame : player.currentFrame - 1;
			player.busy = true;
			player.handler.sendEmptyMessage(PlayerWallpaperService.MSG_DRAW_FRAME);
		}
	}
}
