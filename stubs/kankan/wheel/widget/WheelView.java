// Stand-in for the WheelView of the android-wheel library (kankan.wheel.widget), by the names that
// the app calls; a() prepares the wheel for its items.
// A vertical picker: it shows the current item between its neighbours; dragging or tapping a
// neighbour turns it, and the scrolling listeners hear when turning starts and when it stops.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
    private static final int VISIBLE_ITEMS = 3;
    private AbstractWheelTextAdapter adapter;
    private final ArrayList<OnWheelScrollListener> listeners = new ArrayList<OnWheelScrollListener>();
    private int current;
    private int startIndex;
    private float startY;
    private boolean turning;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Prepares the wheel for its items. */
    public void a() {
        removeAllViews();
    }

    public void setViewAdapter(AbstractWheelTextAdapter wheelAdapter) {
        adapter = wheelAdapter;
        showItems();
    }

    /** Moves to item index without notifying the listeners. */
    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) return;
        current = index;
        showItems();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        listeners.add(listener);
    }

    /** The current item. */
    public int getCurrentItem() {
        return current;
    }

    private void showItems() {
        removeAllViews();
        if (adapter == null || adapter.getItemsCount() == 0) return;
        for (int i = current - VISIBLE_ITEMS / 2; i <= current + VISIBLE_ITEMS / 2; i++) {
            // Past the ends an invisible copy of the end item keeps the rows the same height.
            View item = adapter.getItem(Math.max(0, Math.min(adapter.getItemsCount() - 1, i)), null, this);
            if (i < 0 || i >= adapter.getItemsCount()) item.setVisibility(INVISIBLE);
            item.setAlpha(i == current ? 1f : 0.4f);
            if (i == current) item.setBackgroundColor(Color.argb(64, 255, 255, 255));
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void turnTo(int index) {
        index = Math.max(0, Math.min(adapter.getItemsCount() - 1, index));
        if (index != current) {
            current = index;
            showItems();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() == 0) return false;
        int itemHeight = Math.max(1, getHeight() / VISIBLE_ITEMS);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                startIndex = current;
                turning = false;
                for (OnWheelScrollListener listener : listeners) listener.onScrollingStarted(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((startY - event.getY()) / itemHeight);
                if (steps != 0) turning = true;
                turnTo(startIndex + steps);
                return true;
            case MotionEvent.ACTION_UP:
                // A tap on a neighbour turns the wheel to it.
                if (!turning) turnTo(current + (int) (event.getY() / itemHeight) - VISIBLE_ITEMS / 2);
                for (OnWheelScrollListener listener : listeners) listener.onScrollingFinished(this);
                return true;
            case MotionEvent.ACTION_CANCEL:
                for (OnWheelScrollListener listener : listeners) listener.onScrollingFinished(this);
                return true;
        }
        return true;
    }
}
