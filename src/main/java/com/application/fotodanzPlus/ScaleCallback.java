package com.application.fotodanzPlus;

/**
 * Called on the UI thread once a GIF has been converted or scaled, or directly through send()
 * when no scaling is needed.
 */
interface ScaleCallback {

	void onDone();

	default void send() {
		onDone();
	}
}
