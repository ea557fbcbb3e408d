/*
 * Decodes an animated image file into per-frame pixel buffers held in an ImageStorage, then steps
 * through the frames on a Timer and draws the current frame onto a Canvas scaled to fit the view.
 * load() tries the APNG decoder first and falls back to GIF. It copies every frame into storage,
 * computes a fit-to-view scale and centring offsets from the first frame, and then calls
 * startPlayback(). startPlayback() schedules one of three timer tasks according to the play mode,
 * and those tasks receive this player. draw() reads the shared currentFrame, startFrame and
 * endFrame to paint the first frame as a backdrop with the current frame over it. playerState is
 * an integer code: load sets 1 or -1, startPlayback moves 1, 5 or 6 to 2, stopPlayback moves 2 or
 * 5 to 6, reset sets 4 and release sets 7.
 */
package com.application.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main class for play animation
 * 
 */
public final class WallpaperPlayer {
	/**
	 * View size in pixels, fixed at construction; load() fits the first frame into it.
	 */
	private int viewWidth;
	private int viewHeight;

	/**
	 * firstFrame keeps frame 0's full pixels and placement and is drawn under every other frame;
	 * scaledFrame is one reusable buffer, sized like the first frame, into which draw() copies any
	 * later frame.
	 */
	private FrameBuffer firstFrame;
	private FrameBuffer scaledFrame;
	private int frameCount;
	private int frameDelay;
	private ImageStorage imageStorage;
	private Paint paint = null;

	private String guid;
	private String build;

	/**
	 * scale maps frame pixels to view pixels; offsetX and offsetY are centring margins already
	 * divided by scale, so they are in frame pixels like everything else draw() passes to the
	 * scaled canvas.
	 */
	private float scale;
	private float zoom = 1.0f;
	private float offsetX;
	private float offsetY;
	private float scaledWidth;
	private float scaledHeight;
	private int columnOffset = 0;
	private int rowOffset = 0;

	/**
	 * Inclusive frame range; draw() paints nothing when currentFrame falls outside it. These are
	 * package-private, and the timer tasks get this player in their constructors.
	 */
	int startFrame;
	int endFrame;
	int currentFrame;

	private int pendingFrames;
	private Timer playbackTimer;
	private ForwardTask forwardTask;
	private YoyoTask yoyoTask;
	private BackwardTask backwardTask;
	Handler handler;

	/**
	 * 0 - gif; 1 - apng
	 */
	private int decoderType = 0;

	/** The player state. */
	int playerState;

	boolean active = false;
	boolean busy;

	private PlayMode playMode = PlayMode.MODE_FORWARD;
	/**
	 * True while load() runs; every return path of load() sets it back to false.
	 */
	private AtomicBoolean decoding;
	private boolean keepStorage;

	/**
	 * Constructor.
	 * 
	 * @param handler the handler
	 */
	public WallpaperPlayer(Handler handler, int viewWidth, int viewHeight) {
		this.handler = handler;

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		synchronized (this) {
			decoding = new AtomicBoolean();
			decoding.set(false);
			zoom = 1f;
			reset();
			imageStorage = new ImageStorage();
		}
	}

	/**
	 * Gets the frame delay.
	 * 
	 * @return the frame delay
	 */
	public final int getFrameDelay() {
		return frameDelay;
	}

	/**
	 * Load animation.
	 * 
	 * @param filePathName the file path name
	 * 
	 * @return true, if successful
	 */
	public final boolean load(String filePathName) {
		GenericDecoder decoder;

		// The playback of the animation loaded before ends here, so startPlayback() below makes
		// the only timer.
		stopPlayback();
		decoding.set(true);
		// Storage is null after a failed load or after release(), so it is recreated here.
		if (imageStorage != null) {
			imageStorage.clear();
		} else {
			imageStorage = new ImageStorage();
		}

		decoder = new APNGDecoder();
		decoder.init();
		// decoderType records which decoder opened the file: 1 for APNG, 0 for GIF.
		if (decoder.open(filePathName)) {
			decoderType = 1;
		} else {
			decoder.destroy();
			// APNG decoder not succeed, try to use gif decoder
			decoder = new GIFDecoder();
			decoder.init();
			if (decoder.open(filePathName)) {
				decoderType = 0;
			} else {
				// Both decoders failed, so can't play this file
				decoder.destroy();
				decoding.set(false);
				frameCount = 0;
				firstFrame = null;
				scaledFrame = null;
				imageStorage = null;
				playerState = -1;
				return false;
			}
		}

		frameCount = decoder.getFramesCount();
		guid = decoder.getGUID();
		build = decoder.getBuild();
		// Storage is sized for all frames before any frame is decoded into it.
		if (!imageStorage.alloc(frameCount)) {
			Log.e("WallpaperPlayer", "Not enough memory for allocate the image storage");
			decoder.destroy();
			decoding.set(false);
			return false;
		}

		// props receives left, top, width and height, in that order, as the copy into firstFrame
		// shows.
		int[] props = new int[4];
		decoder.getFrameProps(0, props);
		firstFrame = new FrameBuffer();
		if (firstFrame != null) {
			firstFrame.left = props[0];
			firstFrame.top = props[1];
			firstFrame.width = props[2];
			firstFrame.height = props[3];
			firstFrame.pixels = new int[firstFrame.width * firstFrame.height];
		}
		if (firstFrame == null || firstFrame.width == 0 || firstFrame.height == 0) {
			// The first frame is bad, so can not render file
			decoder.destroy();
			decoding.set(false);
			frameCount = 0;
			firstFrame = null;
			scaledFrame = null;
			imageStorage = null;
			playerState = -1;
			return false;
		}

		// Frame delays are in milliseconds, because frameDelay is later passed as the Timer
		// period. A delay of 0 becomes 66, any delay from 1 to 19 becomes 20, and larger delays
		// are kept.
		frameDelay = decoder.getDelayTime();
		if (frameDelay == 0) {
			frameDelay = 66;
		} else if (frameDelay < 20) {
			frameDelay = 20;
		}

		startFrame = 0;
		endFrame = frameCount - 1;
		currentFrame = startFrame;

		synchronized (this) {
			if (firstFrame.height != 0 && firstFrame.width != 0) {
				int scaledHeight, scaledWidth;

				// Compares aspect ratios by cross-multiplication. For a 1080x1920 view and a
				// 400x300 frame, dw = 324000 - 768000 < 0, so the width fits: scaledHeight = 810
				// and offsetY = 555. Then scale = 2.7, offsetY becomes about 205.6 frame pixels,
				// and the view spans 400x711 frame pixels.
				int dw = (viewWidth * firstFrame.height) - (viewHeight * firstFrame.width);
				if (dw >= 0) {
					scaledHeight = viewHeight;
					scaledWidth = (viewHeight * firstFrame.width) / firstFrame.height;
					offsetX = ((viewWidth - scaledWidth) / 2);
					offsetY = 0;
				} else if (dw < 0) {
					scaledWidth = viewWidth;
					scaledHeight = (viewWidth * firstFrame.height) / firstFrame.width;
					offsetX = 0;
					offsetY = ((viewHeight - scaledHeight) / 2);
				} else {
					scaledHeight = 0;
					scaledWidth = viewWidth;
					offsetX = 0;
					offsetY = 0;
				}
				scale = (float)scaledWidth / firstFrame.width;
				offsetX = offsetX / scale;
				offsetY = offsetY / scale;

				// These assign the fields; the locals of the same name above shadow them.
				this.scaledWidth = viewWidth / scale;
				this.scaledHeight = viewHeight / scale;
			} else {
				scale = 1f;
				offsetX = 0;
				offsetY = 0;
			}
		}

		// The decoder writes each frame into the storage's shared memory, and addShared() then
		// stores it with its props. Frame 0 is also copied into firstFrame.pixels. The shared
		// memory is destroyed afterwards, whether or not decoding threw.
		decoder.initSharedMemory(imageStorage.createSharedMemory());

		try {
			decoder.fillFrameShared(0);
			imageStorage.addShared(props[0], props[1], props[2], props[3]);
			imageStorage.getBuffer(0, firstFrame.pixels);
			for (int i = 1; i < frameCount; i++) {
				decoder.getFrameProps(i, props);
				decoder.fillFrameShared(i);
				imageStorage.addShared(props[0], props[1], props[2], props[3]);
			}
			decoder.destroy();
			playerState = 1;

			// A fresh load drops any zoom or pan, and it sizes the reusable draw buffer to the
			// first frame.
			columnOffset = 0;
			rowOffset = 0;
			zoom = 1f;
			scaledFrame = null;
			scaledFrame = new FrameBuffer();
			scaledFrame.width = firstFrame.width;
			scaledFrame.height = firstFrame.height;
			scaledFrame.pixels = new int[scaledFrame.width * scaledFrame.height];

		} catch (Exception exc) {
			Log.e("WallpaperPlayer", String.valueOf(exc.getMessage()));
			// A failed decode is reported as such, and startPlayback() below does not start it.
			decoder.destroy();
			playerState = -1;
		}
		imageStorage.destroySharedMemory();

		startPlayback();
		decoding.set(false);

		return playerState != -1;
	}

	/**
	 * Start playback.
	 */
	public final void startPlayback() {
		synchronized (this) {
			// Only states 1, 5 and 6 start a new Timer, so a load that ended with -1 plays
			// nothing. The first tick runs at once, then one tick every frameDelay ms.
			switch (playerState) {
				case 1:
				case 5:
				case 6:
					busy = true;
					synchronized (this) {
						busy = false;
						switch (playMode) {
							case MODE_FORWARD:
								forwardTask = new ForwardTask(this);
								playbackTimer = new Timer();
								playbackTimer.schedule(forwardTask, 0, frameDelay);
								break;
							case MODE_YOYO:
								yoyoTask = new YoyoTask(this);
								playbackTimer = new Timer();
								playbackTimer.schedule(yoyoTask, 0, frameDelay);
								break;
							case MODE_BACKWARD:
								backwardTask = new BackwardTask(this);
								playbackTimer = new Timer();
								playbackTimer.schedule(backwardTask, 0, frameDelay);
								break;
						}
					}
					playerState = 2;
					break;
			}
		}
	}

	/**
	 * Stop playback.
	 */
	public final void stopPlayback() {
		// Acts only while playing (2) or in state 5. It cancels the timer and whichever task is
		// set, rewinds to frame 0, and leaves state 6 so that startPlayback() can restart.
		switch (playerState) {
			case 2:
			case 5:
				synchronized (this) {
					if (forwardTask != null) {
						playbackTimer.cancel();
						playbackTimer.cancel();
						forwardTask.cancel();
						forwardTask.cancel();
						forwardTask = null;
					}
					if (yoyoTask != null) {
						playbackTimer.cancel();
						playbackTimer.cancel();
						yoyoTask.cancel();
						yoyoTask.cancel();
						yoyoTask = null;
					}
					if (backwardTask != null) {
						playbackTimer.cancel();
						playbackTimer.cancel();
						backwardTask.cancel();
						backwardTask.cancel();
						backwardTask = null;
					}
				}
				currentFrame = 0;
				playerState = 6;
				break;
		}
	}

	/**
	 * Reset.
	 */
	private void reset() {
		// Returns to idle state 4 in forward mode with one frame in range. It cancels and drops
		// the timer and any task, but it leaves firstFrame and imageStorage to release().
		scaledFrame = null;

		startFrame = 0;
		endFrame = 0;
		currentFrame = startFrame;

		keepStorage = false;

		playMode = PlayMode.MODE_FORWARD;

		if (playbackTimer != null) {
			playbackTimer.cancel();
			playbackTimer.purge();
			playbackTimer = null;
		}
		if (forwardTask != null) {
			forwardTask.cancel();
			forwardTask = null;
		}
		if (yoyoTask != null) {
			yoyoTask.cancel();
			yoyoTask = null;
		}
		if (backwardTask != null) {
			backwardTask.cancel();
			backwardTask = null;
		}
		playerState = 4;
		pendingFrames = 0;
		busy = false;
		paint = null;
		frameCount = 0;

		zoom = 1.0f;
		columnOffset = 0;
		rowOffset = 0;
	}

	/**
	 * Release.
	 */
	public final void release() {
		// After this, imageStorage is null, so a later load() creates a new one.
		synchronized (this) {
			stopPlayback();
			reset();
			firstFrame = null;
			if (imageStorage != null) {
				if (!keepStorage) {
					imageStorage.delete();
				}
				imageStorage = null;
			}
			playerState = 7;
		}
	}

	/**
	 * Draw.
	 * 
	 * @param canvas the canvas
	 */
	public final void draw(Canvas canvas) {
		// The canvas is scaled by scale * zoom, so every coordinate below is in frame pixels.
		if (firstFrame != null && currentFrame >= startFrame && currentFrame <= endFrame) {

			try {
				canvas.scale(scale * zoom, scale * zoom);
				FrameBuffer frame;
				int offsetByRows, offsetByCols;
				int drawWidth, drawHeight;
				int[] props = new int[4];
				int frameLeft, frameTop, frameWidth, frameHeight;

				// A later frame only covers its own rectangle, so frame 0 is painted first as the
				// backdrop and the stored frame is painted over it at its left and top.
				if (currentFrame != 0) {
					offsetByRows = rowOffset * firstFrame.width;
					offsetByCols = columnOffset;

					drawWidth = Math.max(2, (int)(firstFrame.width / zoom + 0.5f));
					drawHeight = Math.max(2, (int)(firstFrame.height / zoom + 0.5f));

					canvas.drawBitmap(firstFrame.pixels, offsetByRows + offsetByCols, firstFrame.width,
						offsetX / zoom, offsetY / zoom, drawWidth, drawHeight, true, paint);

					imageStorage.getProperties(currentFrame, props);
					frameLeft = props[0];
					frameTop = props[1];
					frameWidth = props[2];
					frameHeight = props[3];

					if (frameWidth == 0 || frameHeight == 0) {
						return;
					}

					imageStorage.getBuffer(currentFrame, scaledFrame.pixels);
					frame = scaledFrame;
				} else {
					frame = firstFrame;
					frameLeft = frame.left;
					frameTop = frame.top;
					frameWidth = frame.width;
					frameHeight = frame.height;
				}

				// The source index starts at rowOffset * width + columnOffset. The draw size is
				// rounded and never below 2: width 400 at zoom 1.5 gives (int)(266.67 + 0.5) =
				// 267.
				offsetByRows = rowOffset * frameWidth;
				offsetByCols = columnOffset;
				offsetByRows += offsetByCols;

				drawWidth = Math.max(2, (int)(frameWidth / zoom + 0.5f));
				drawHeight = Math.max(2, (int)(frameHeight / zoom + 0.5f));

				canvas.drawBitmap(frame.pixels, offsetByRows, frameWidth, (offsetX + frameLeft)
						/ zoom, (offsetY + frameTop) / zoom, drawWidth, drawHeight, true, paint);
				busy = false;

			} catch (Exception ignored) {
			}
		}
	}
}
