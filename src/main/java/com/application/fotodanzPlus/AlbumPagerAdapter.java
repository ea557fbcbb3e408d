package com.application.fotodanzPlus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.application.widgets.AnimationPlayer;

/**
 * An adapter designed to update the animation pager.
 */
public final class AlbumPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Default constructor.
	 * @param fm the fragment manager.
	 */
	public AlbumPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	

	/*
	 * Callback for a removed page: releases its player.
	 */
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		// Players are keyed by page position; the player is recycled and its view and map entry
		// dropped before the superclass call.
		AnimationPlayer player = AlbumActivity.playerMap.get(position);
		if(null != player) {
			player.recycle();
			container.removeView(player);
			AlbumActivity.playerMap.remove(position);
		}
		super.destroyItem(container, position, object);
	}


	/*
	 * Callback for a new page instantiation.
	 */
	@Override
	public final Fragment getItem(int position) {
		// Each position gets a new fragment carrying only its index.
		return AlbumPageFragment.newInstance(position);
	}

	
	/*
	 * A page past the end of the list, whose animation was deleted, is dropped from the pager.
	 */
	@Override
	public final int getItemPosition(Object object) {
		return ((AlbumPageFragment) object).pageIndex < getCount() ? POSITION_UNCHANGED : POSITION_NONE;
	}


	/*
	 * Returns the count of animations in the folder. 
	 */
	@Override
	public final int getCount() {
		// A null file list counts as zero pages.
		return AlbumActivity.animationFiles != null ? AlbumActivity.animationFiles.size() : 0;
	}

}
