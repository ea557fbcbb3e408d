package com.application.fotodanzPlus;

/** Direction of the last swipe step over the pager, as set by AlbumActivity.onTouch. */
final class PageScrollDirection {
	static final int NONE = 0;
	static final int LEFT = 1;
	static final int RIGHT = 2;
}
