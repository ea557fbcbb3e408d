/*
 * Groups two fixed int constants under one-letter names so other code can refer to them by field.
 */
package android.support.v7.e;

public final class g {
    public static final int a = 2131034112;
    public static final int b = 2131034113;
}
