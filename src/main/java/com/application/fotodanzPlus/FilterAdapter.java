/*
 * Feeds the legacy filter wheel from the activity's parallel name and icon arrays. It passes both
 * the phone and tablet item layouts, along with the activity's largeTablet flag, to the base
 * adapter.
 */
package com.application.fotodanzPlus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

final class FilterAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
	final PreviewActivity activity;

	protected FilterAdapter(PreviewActivity a, Context context) {
		super(context, R.layout.adapter_filter, R.layout.adapter_filter_tablet, a.largeTablet);
		activity = a;
		setItemTextResource(R.id.Filter_Txt_ItemText);
	}

	/**
	 * The base adapter builds or reuses the row and sets its text, then the icon at the same index
	 * is set. legacyFilterIcons needs an entry for every index below legacyFilterNames.length,
	 * since that length is the row count.
	 */
	@Override
	public final View getItem(int index, View view, ViewGroup parent) {
		View nview = super.getItem(index, view, parent);
		ImageView imv = (ImageView) nview.findViewById(R.id.Filter_Img_ItemImage);
		imv.setImageResource(activity.legacyFilterIcons[index]);

		return nview;
	}

	@Override
	public final int getItemsCount() {
		return activity.legacyFilterNames.length;
	}

	@Override
	protected final CharSequence getItemText(int index) {
		return activity.legacyFilterNames[index];
	}
}
