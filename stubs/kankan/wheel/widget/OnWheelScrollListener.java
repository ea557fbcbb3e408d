// Stand-in for the scrolling listener of the android-wheel library (kankan.wheel.widget).
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    /** The user started turning a wheel. */
    void onScrollingStarted(WheelView wheel);

    /** The wheel stopped on a new item; read it with {@link WheelView#getCurrentItem()}. */
    void onScrollingFinished(WheelView wheel);
}
