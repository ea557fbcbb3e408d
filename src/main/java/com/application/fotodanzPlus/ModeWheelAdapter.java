/*
 * Text-only wheel adapter for the filter modes: the row count and labels come from the activity's
 * modeNames array, and no icon is set.
 */
package com.application.fotodanzPlus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class ModeWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
	final PreviewActivity activity;

	/**
	 * Uses the mode-specific phone and tablet layouts and binds each label to Mode_Txt_ItemText.
	 */
	protected ModeWheelAdapter(PreviewActivity a, Context context) {
		super(context, R.layout.adapter_filter_mode, R.layout.adapter_filter_mode_tablet, a.largeTablet);
		activity = a;
		setItemTextResource(R.id.Mode_Txt_ItemText);
	}

	/**
	 * Only delegates, so rows are built exactly as the base adapter builds them.
	 */
	@Override
	public final View getItem(int index, View view, ViewGroup parent) {
		return super.getItem(index, view, parent);
	}

	@Override
	public final int getItemsCount() {
		return activity.modeNames.length;
	}

	@Override
	protected final CharSequence getItemText(int index) {
		return activity.modeNames[index];
	}
}
