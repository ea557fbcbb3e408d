/*
 * Mirrors FilterAdapter for the premium arrays: the row count comes from premiumFilterNames, and
 * each row pairs the name and icon that share one index.
 */
package com.application.fotodanzPlus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Wheel adapter for the premium filter set, showing each filter's
 * icon and name.
 */
final class FilterPreviewAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
	final PreviewActivity activity;

	/**
	 * Uses the same item layouts and text id as the legacy filter wheel, so both wheels look alike
	 * and find their views by the same ids.
	 */
	protected FilterPreviewAdapter(PreviewActivity a, Context context) {
		super(context, R.layout.adapter_filter, R.layout.adapter_filter_tablet, a.largeTablet);
		activity = a;
		setItemTextResource(R.id.Filter_Txt_ItemText);
	}

	/**
	 * Assumes premiumFilterIcons is at least as long as premiumFilterNames; a shorter icon array
	 * would throw on the last rows.
	 */
	@Override
	public final View getItem(int index, View view, ViewGroup parent) {
		View nview = super.getItem(index, view, parent);
		ImageView imv = (ImageView) nview.findViewById(R.id.Filter_Img_ItemImage);
		imv.setImageResource(activity.premiumFilterIcons[index]);

		return nview;
	}

	@Override
	public final int getItemsCount() {
		return activity.premiumFilterNames.length;
	}

	@Override
	protected final CharSequence getItemText(int index) {
		return activity.premiumFilterNames[index];
	}

}
