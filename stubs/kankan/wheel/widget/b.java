// Stand-in for the scrolling listener of the android-wheel library (kankan.wheel.widget),
// under the short names that the app calls: a(WheelView) when a wheel settles on an item,
// lockKeys() when the user starts turning it.
package kankan.wheel.widget;

public interface b {
    /** The wheel stopped on a new item; read it with {@link WheelView#e()}. */
    void a(WheelView wheel);

    /** The user started turning a wheel. */
    void lockKeys();
}
