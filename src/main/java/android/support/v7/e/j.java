/*
 * Groups four fixed int constants under one-letter names; c holds a larger value than d.
 */
package android.support.v7.e;

public final class j {
    public static final int a = 2131296554;
    public static final int b = 2131296555;
    public static final int c = 2131296557;
    public static final int d = 2131296556;
}
