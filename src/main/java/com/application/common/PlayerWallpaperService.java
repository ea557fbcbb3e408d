package com.application.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live wallpaper that plays an album animation. The album writes the animation's path into the
 * file workDir/PlayerWallpaperService and, when the wallpaper runs already, broadcasts it.
 */
public class PlayerWallpaperService extends WallpaperService {
	static final int MSG_DRAW_FRAME = 1;
	static final String ACTION_SET_ANIMATION = "com.application.fotodanz.SET_WALLPAPER_ANIMATION";

	@Override
	public Engine onCreateEngine() {
		return new PlayerEngine();
	}

	final class PlayerEngine extends Engine {
		private final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				drawFrame();
			}
		};
		private final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				load(intent.getStringExtra("AnimationPath"));
			}
		};
		// Loads and releases run one after another off the main thread.
		private final ExecutorService loader = Executors.newSingleThreadExecutor();
		private SurfaceHolder holder;
		private WallpaperPlayer player;
		private int width;
		private int height;
		private boolean visible = true;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			registerReceiver(receiver, new IntentFilter(ACTION_SET_ANIMATION));
		}

		@Override
		public void onDestroy() {
			unregisterReceiver(receiver);
			loader.execute(this::release);
			loader.shutdown();
			super.onDestroy();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
			super.onSurfaceChanged(surfaceHolder, format, w, h);
			holder = surfaceHolder;
			width = w;
			height = h;
			load(readPath());
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			loader.execute(this::release);
			holder = null;
			super.onSurfaceDestroyed(surfaceHolder);
		}

		@Override
		public void onVisibilityChanged(boolean isVisible) {
			visible = isVisible;
			synchronized (this) {
				if (player != null) {
					if (isVisible) {
						player.startPlayback();
					} else {
						player.stopPlayback();
					}
				}
			}
		}

		/** Loads the animation off the main thread into a player sized to the surface. */
		private void load(final String path) {
			if (path == null || holder == null) {
				return;
			}
			final int w = width, h = height;
			loader.execute(() -> {
				release();
				WallpaperPlayer newPlayer = new WallpaperPlayer(handler, w, h);
				synchronized (this) {
					player = newPlayer;
				}
				// load() starts playback at its end.
				if (newPlayer.load(path) && !visible) {
					newPlayer.stopPlayback();
				}
			});
		}

		private void release() {
			synchronized (this) {
				if (player != null) {
					player.release();
					player = null;
				}
			}
		}

		private void drawFrame() {
			WallpaperPlayer current = player;
			if (current == null || holder == null) {
				return;
			}
			Canvas canvas = holder.lockCanvas();
			if (canvas == null) {
				current.busy = false;
				return;
			}
			try {
				canvas.drawColor(Color.BLACK);
				// release() takes the same lock, so the frames are not freed while drawn.
				synchronized (current) {
					current.draw(canvas);
				}
			} finally {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/** The path that the album wrote last, or null. */
	static String readPath() {
		try (BufferedReader reader = new BufferedReader(new FileReader(AppPaths.workDir + "PlayerWallpaperService"))) {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
