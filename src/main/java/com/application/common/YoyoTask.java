package com.application.common;

import java.util.TimerTask;

/** Timer tick of yo-yo wallpaper playback: forward to the last frame, then backward to the first. */
final class YoyoTask extends TimerTask {
	final WallpaperPlayer player;
	private boolean backward = false;

	YoyoTask(WallpaperPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// A tick is skipped while the previous frame has not been drawn yet; draw() clears busy.
		if (!player.busy && player.endFrame > player.startFrame) {
			if (player.currentFrame >= player.endFrame) {
				backward = true;
			} else if (player.currentFrame <= player.startFrame) {
				backward = false;
			}
			player.currentFrame += backward ? -1 : 1;
			player.busy = true;
			player.handler.sendEmptyMessage(PlayerWallpaperService.MSG_DRAW_FRAME);
		}
	}
}
