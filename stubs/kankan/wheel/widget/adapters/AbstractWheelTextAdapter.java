// Stand-in for the text item adapter of the android-wheel library (kankan.wheel.widget.adapters),
// by the names that the app calls; its constructor takes a tablet item layout besides the item layout.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private final int itemLayout;
    private int itemTextId;

    /** Items are inflated from itemLayout, or from tabletItemLayout when useTablet is set. */
    protected AbstractWheelTextAdapter(Context context, int itemLayout, int tabletItemLayout, boolean useTablet) {
        this.context = context;
        this.itemLayout = useTablet ? tabletItemLayout : itemLayout;
    }

    /** Sets the id of the TextView in the item layout that shows the item's text. */
    protected void setItemTextResource(int textViewResId) {
        itemTextId = textViewResId;
    }

    /** Returns the view of item index, reusing convertView when given. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(itemLayout, parent, false);
        View text = itemTextId != 0 ? view.findViewById(itemTextId) : view;
        if (text instanceof TextView) ((TextView) text).setText(getItemText(index));
        return view;
    }

    /** The number of items. */
    public abstract int getItemsCount();

    /** The text of item index. */
    protected abstract CharSequence getItemText(int index);
}
