package com.application.fotodanzPlus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.application.widgets.AnimationPlayer;

/**
 * A fragment page.
 */
public final class AlbumPageFragment extends Fragment {
    
	// the variables
	int pageIndex = -1;
	

	/**
	 * Default constructor.
	 */
	public AlbumPageFragment() {
		super();
	}


	/*
	 * Reads the page index from the arguments.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pageIndex stays -1 until this runs, then takes the "index" argument, or 0 when there are
		// no arguments.
		pageIndex = this.getArguments() != null ? this.getArguments().getInt("index") : 0;
	}


	/*
	 * Creates the view for this animation
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.page_animation_player, container, false);
		// Only the first view created for an index is registered; a later view for the same index
		// leaves the existing player in the map.
		if(!AlbumActivity.playerMap.containsKey(pageIndex)) {
			AnimationPlayer player = (AnimationPlayer)view.findViewById(R.id.Album_AnimationPlayer);
			// Sized to the container's measured size, which is 0 by 0 if the container has not
			// been measured yet.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(container.getMeasuredWidth(), 
																			     container.getMeasuredHeight());
			player.setLayoutParams(params);
			AlbumActivity.playerMap.put(pageIndex, player);
			if(AlbumActivity.currentIndex == pageIndex) { 
				AlbumActivity.currentPlayer = player;
			}
		}
		return view;
	}


	/**
	 * Creates the animation for a specific index.
	 * @param index the index for this animation.
	 * @return the fragment.
	 */
	public static AlbumPageFragment newInstance(int index) {
		AlbumPageFragment fragment = new AlbumPageFragment();
		Bundle args = new Bundle();
		// This key must match the one read back into pageIndex.
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}
	
	/*
	 * Starts the current player once the page becomes visible.
	 */
	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser) {
			if(isResumed()) {
				if(AlbumActivity.currentPlayer != null) {
					// This plays AlbumActivity.currentPlayer, which may belong to a different
					// page.
					AlbumActivity.currentPlayer.play();
				}
			}
		}
	}
	
}
