package com.application.common;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Album page change effect: the page coming in grows and fades in over the one going out. */
public final class AlbumPageTransformer implements ViewPager.PageTransformer {

	@Override
	public final void transformPage(View page, float position) {
		// position is -1 for the page left of the screen, 0 for the shown one, 1 for the right.
		if (position <= 0 || position >= 1) {
			page.setAlpha(position <= -1 || position >= 1 ? 0 : 1);
			page.setTranslationX(0);
			page.setScaleX(1);
			page.setScaleY(1);
		} else {
			float scale = 0.75f + 0.25f * (1 - position);
			page.setAlpha(1 - position);
			page.setTranslationX(-position * page.getWidth());
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
