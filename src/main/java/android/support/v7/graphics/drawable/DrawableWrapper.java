/*
 * Wraps one Drawable and forwards drawing, bounds, state, level, alpha, filter, tint and hotspot
 * calls to it, so the pair acts as a single drawable. The constructor registers the wrapper as the
 * inner drawable's callback, so its invalidate and schedule requests go out through the wrapper's
 * own callback. Bounds and level reach the inner drawable through Drawable's onBoundsChange and
 * onLevelChange hooks rather than through overrides of setBounds and setLevel.
 */
package android.support.v7.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

public class DrawableWrapper extends Drawable implements Drawable.Callback {
    /**
     * Most methods dereference this without a check, so wrapping null makes those calls throw
     * NullPointerException.
     */
    private Drawable mDrawable;

    public DrawableWrapper(Drawable drawable) {
        if (this.mDrawable != null) {
            this.mDrawable.setCallback(null);
        }
        this.mDrawable = drawable;
        if (this.mDrawable != null) {
            // Registering this wrapper is what routes the inner drawable's requests to
            // invalidateDrawable and the schedule methods below.
            this.mDrawable.setCallback(this);
        }
    }

    public void draw(Canvas canvas) {
        this.mDrawable.draw(canvas);
    }

    /**
     * Drawable.setBounds calls this after the wrapper's bounds change, so the inner drawable
     * always draws in the same rectangle.
     */
    protected void onBoundsChange(Rect rect) {
        this.mDrawable.setBounds(rect);
    }

    public void setChangingConfigurations(int i) {
        this.mDrawable.setChangingConfigurations(i);
    }

    public int getChangingConfigurations() {
        return this.mDrawable.getChangingConfigurations();
    }

    public void setDither(boolean z) {
        this.mDrawable.setDither(z);
    }

    public void setFilterBitmap(boolean z) {
        this.mDrawable.setFilterBitmap(z);
    }

    public void setAlpha(int i) {
        this.mDrawable.setAlpha(i);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.mDrawable.setColorFilter(colorFilter);
    }

    public boolean isStateful() {
        return this.mDrawable.isStateful();
    }

    /**
     * Returns the inner drawable's answer, which tells the caller whether the new state needs a
     * redraw.
     */
    public boolean setState(int[] iArr) {
        return this.mDrawable.setState(iArr);
    }

    public int[] getState() {
        return this.mDrawable.getState();
    }

    public void jumpToCurrentState() {
        android.support.v4.graphics.drawable.DrawableCompat.jumpToCurrentState(this.mDrawable);
    }

    /**
     * Returns the inner drawable's getCurrent result, so for a plain inner drawable the answer is
     * that drawable rather than the wrapper.
     */
    public Drawable getCurrent() {
        return this.mDrawable.getCurrent();
    }

    /**
     * The wrapper's own visibility is updated first. Because || short-circuits, the inner drawable
     * is called only when super reports no change.
     */
    public boolean setVisible(boolean z, boolean z2) {
        return super.setVisible(z, z2) || this.mDrawable.setVisible(z, z2);
    }

    public int getOpacity() {
        return this.mDrawable.getOpacity();
    }

    public Region getTransparentRegion() {
        return this.mDrawable.getTransparentRegion();
    }

    public int getIntrinsicWidth() {
        return this.mDrawable.getIntrinsicWidth();
    }

    public int getIntrinsicHeight() {
        return this.mDrawable.getIntrinsicHeight();
    }

    public int getMinimumWidth() {
        return this.mDrawable.getMinimumWidth();
    }

    public int getMinimumHeight() {
        return this.mDrawable.getMinimumHeight();
    }

    public boolean getPadding(Rect rect) {
        return this.mDrawable.getPadding(rect);
    }

    /**
     * The drawable argument is ignored: any invalidation from the inner drawable becomes an
     * invalidation of the wrapper, which then reaches the wrapper's own callback.
     */
    public void invalidateDrawable(Drawable drawable) {
        invalidateSelf();
    }

    /**
     * Re-posts the runnable under the wrapper's name, so whoever holds the wrapper's callback
     * schedules it for the wrapper.
     */
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long j) {
        scheduleSelf(runnable, j);
    }

    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        unscheduleSelf(runnable);
    }

    /**
     * Drawable.setLevel calls this, and the returned value tells setLevel whether a redraw is
     * needed.
     */
    protected boolean onLevelChange(int i) {
        return this.mDrawable.setLevel(i);
    }

    /**
     * Auto-mirroring, tint and hotspot calls go through the support library's DrawableCompat
     * helper instead of calling the inner drawable directly.
     */
    public void setAutoMirrored(boolean z) {
        android.support.v4.graphics.drawable.DrawableCompat.setAutoMirrored(this.mDrawable, z);
    }

    public boolean isAutoMirrored() {
        return android.support.v4.graphics.drawable.DrawableCompat.isAutoMirrored(this.mDrawable);
    }

    public void setTint(int i) {
        android.support.v4.graphics.drawable.DrawableCompat.setTint(this.mDrawable, i);
    }

    public void setTintList(ColorStateList colorStateList) {
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(this.mDrawable, colorStateList);
    }

    public void setTintMode(PorterDuff.Mode mode) {
        android.support.v4.graphics.drawable.DrawableCompat.setTintMode(this.mDrawable, mode);
    }

    public void setHotspot(float f, float f2) {
        android.support.v4.graphics.drawable.DrawableCompat.setHotspot(this.mDrawable, f, f2);
    }

    public void setHotspotBounds(int i, int i2, int i3, int i4) {
        android.support.v4.graphics.drawable.DrawableCompat.setHotspotBounds(this.mDrawable, i, i2, i3, i4);
    }

    /**
     * Returns the same inner instance that every forwarding call uses, so changes made to it show
     * through the wrapper.
     */
    public final Drawable getWrappedDrawable() {
        return this.mDrawable;
    }
}
