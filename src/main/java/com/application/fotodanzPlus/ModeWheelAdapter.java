package com.application.fotodanzPlus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter for the filter modes. The count and each label come from modeNames, and no
 * per-item image is set.
 */
final class ModeWheelAdapter extends kankan.wheel.widget.a.b {
	final PreviewActivity activity;

	protected ModeWheelAdapter(PreviewActivity a, Context context) {
		super(context, R.layout.adapter_filter_mode, R.layout.adapter_filter_mode_tablet, a.largeTablet);
		activity = a;
		b(R.id.Mode_Txt_ItemText);
	}

	@Override
	public final View a(int index, View view, ViewGroup parent) {
		return super.a(index, view, parent);
	}

	@Override
	public final int a() {
		return activity.modeNames.length;
	}

	@Override
	protected final CharSequence a(int index) {
		return activity.modeNames[index];
	}
}
