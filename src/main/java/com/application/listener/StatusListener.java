/*
 * Callbacks for an int state change and for a status code paired with a resource string.
 */
package com.application.listener;

public interface StatusListener {
    void onStateChanged(int state);

    void onStatus(int status, String resource);
}
