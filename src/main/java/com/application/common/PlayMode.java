package com.application.common;

/**
 * How an animation loops. The order is fixed: the ordinal goes to the native code and to the
 * three-state loop button.
 */
public enum PlayMode {
    MODE_FORWARD, MODE_YOYO, MODE_BACKWARD
}
