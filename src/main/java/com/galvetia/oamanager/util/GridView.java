/*
 * Grid that measures all of its cells at once, so it takes its full content height inside lists
 * and scroll views.
 */
package com.galvetia.oamanager.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 不滚动的GridView,高度为全部内容,可放在列表和ScrollView里
 */
public class GridView extends android.widget.GridView {

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The 30-bit maximum size with AT_MOST, so the grid stops at its content height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
