/*
 * Groups four consecutive fixed int constants under one-letter names for lookup by other code.
 */
package android.support.v7.e;

public final class h {
    public static final int a = 2130903098;
    public static final int b = 2130903099;
    public static final int c = 2130903100;
    public static final int d = 2130903101;
}
