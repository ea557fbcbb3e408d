/*
 * Groups two fixed int constants under one-letter names so other code can refer to them by field.
 */
package android.support.v7.e;

public final class d {
    public static final int a = 2130837816;
    public static final int b = 2130837833;
}
