/*
 * Groups three fixed int constants under one-letter names so other code can refer to them by
 * field.
 */
package android.support.v7.e;

public final class f {
    public static final int a = 2131623941;
    public static final int b = 2131623942;
    public static final int c = 2131623943;
}
