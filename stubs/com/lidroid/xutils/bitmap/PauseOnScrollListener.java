// Plain stand-in for xUtils' PauseOnScrollListener: a scroll listener that does nothing (BitmapUtils here has no
// loading to pause).
package com.lidroid.xutils.bitmap;

import android.widget.AbsListView;

import com.lidroid.xutils.BitmapUtils;

public class PauseOnScrollListener implements AbsListView.OnScrollListener {

	public PauseOnScrollListener(BitmapUtils bitmapUtils, boolean pauseOnScroll, boolean pauseOnFling) {
	}

	/**
	 * xUtils pauses BitmapUtils loading here on scroll or fling, as the two flags allow, and
	 * resumes it when scrolling stops.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
