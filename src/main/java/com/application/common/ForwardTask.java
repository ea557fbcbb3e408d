package com.application.common;

import java.util.TimerTask;

/** Timer tick of forward wallpaper playback: the next frame, then back to the first. */
final class ForwardTask extends TimerTask {
	final WallpaperPlayer player;

	ForwardTask(WallpaperPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// A tick is skipped while the previous frame has not been drawn yet; draw() clears busy.
		if (!player.busy) {
			player.currentFrame = (player.currentFrame >= player.endFrame) ? player.startFrame : player.currentFrame + 1;
			player.busy = true;
			player.handler.sendEmptyMessage(PlayerWallpaperService.MSG_DRAW_FRAME);
		}
	}
}
