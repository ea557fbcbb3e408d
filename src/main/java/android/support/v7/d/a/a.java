package android.support.v7.d.a;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

/**
 * Drawable wrapper that forwards drawing, state, size and tint calls to the drawable given at
 * construction. If constructed with null, every delegating method throws NullPointerException.
 */
public class a extends Drawable implements Drawable.Callback {
    private Drawable a_3;

    public a(Drawable drawable) {
        if (this.a_3 != null) {
            this.a_3.setCallback(null);
        }
        this.a_3 = drawable;
        if (this.a_3 != null) {
            // Registering this as callback routes the wrapped drawable's invalidate and schedule
            // requests through the three callback methods below.
            this.a_3.setCallback(this);
        }
    }

    public void draw(Canvas canvas) {
        this.a_3.draw(canvas);
    }

    /**
     * Keeps the wrapped drawable's bounds equal to this wrapper's bounds on every change.
     */
    protected void onBoundsChange(Rect rect) {
        this.a_3.setBounds(rect);
    }

    public void setChangingConfigurations(int i) {
        this.a_3.setChangingConfigurations(i);
    }

    public int getChangingConfigurations() {
        return this.a_3.getChangingConfigurations();
    }

    public void setDither(boolean z) {
        this.a_3.setDither(z);
    }

    public void setFilterBitmap(boolean z) {
        this.a_3.setFilterBitmap(z);
    }

    public void setAlpha(int i) {
        this.a_3.setAlpha(i);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.a_3.setColorFilter(colorFilter);
    }

    public boolean isStateful() {
        return this.a_3.isStateful();
    }

    public boolean setState(int[] iArr) {
        return this.a_3.setState(iArr);
    }

    public int[] getState() {
        return this.a_3.getState();
    }

    public void jumpToCurrentState() {
        android.support.v4.graphics.drawable.DrawableCompat.jumpToCurrentState(this.a_3);
    }

    public Drawable getCurrent() {
        return this.a_3.getCurrent();
    }

    public boolean setVisible(boolean z, boolean z2) {
        return super.setVisible(z, z2) || this.a_3.setVisible(z, z2);
    }

    public int getOpacity() {
        return this.a_3.getOpacity();
    }

    public Region getTransparentRegion() {
        return this.a_3.getTransparentRegion();
    }

    public int getIntrinsicWidth() {
        return this.a_3.getIntrinsicWidth();
    }

    public int getIntrinsicHeight() {
        return this.a_3.getIntrinsicHeight();
    }

    public int getMinimumWidth() {
        return this.a_3.getMinimumWidth();
    }

    public int getMinimumHeight() {
        return this.a_3.getMinimumHeight();
    }

    public boolean getPadding(Rect rect) {
        return this.a_3.getPadding(rect);
    }

    /**
     * The argument is ignored and the request is re-issued as coming from this wrapper, so its own
     * callback sees it.
     */
    public void invalidateDrawable(Drawable drawable) {
        invalidateSelf();
    }

    public void scheduleDrawable(Drawable drawable, Runnable runnable, long j) {
        scheduleSelf(runnable, j);
    }

    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        unscheduleSelf(runnable);
    }

    /**
     * Returning the wrapped drawable's result means a redraw is requested only when its level
     * change mattered.
     */
    protected boolean onLevelChange(int i) {
        return this.a_3.setLevel(i);
    }

    public void setAutoMirrored(boolean z) {
        android.support.v4.graphics.drawable.DrawableCompat.setAutoMirrored(this.a_3, z);
    }

    public boolean isAutoMirrored() {
        return android.support.v4.graphics.drawable.DrawableCompat.isAutoMirrored(this.a_3);
    }

    public void setTint(int i) {
        android.support.v4.graphics.drawable.DrawableCompat.setTint(this.a_3, i);
    }

    public void setTintList(ColorStateList colorStateList) {
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(this.a_3, colorStateList);
    }

    public void setTintMode(PorterDuff.Mode mode) {
        android.support.v4.graphics.drawable.DrawableCompat.setTintMode(this.a_3, mode);
    }

    public void setHotspot(float f, float f2) {
        android.support.v4.graphics.drawable.DrawableCompat.setHotspot(this.a_3, f, f2);
    }

    public void setHotspotBounds(int i, int i2, int i3, int i4) {
        android.support.v4.graphics.drawable.DrawableCompat.setHotspotBounds(this.a_3, i, i2, i3, i4);
    }

    /**
     * Gives access to the wrapped drawable itself.
     */
    public final Drawable a() {
        return this.a_3;
    }
}
