/*
 * Carries two short arrays and an int error value; ImageManager.generateAnimation takes an array
 * of these.
 */
package com.application.common;

public class MotionRegion {
    public short[] dataX = null;
    public short[] dataY = null;
    public int err = 0;
}
