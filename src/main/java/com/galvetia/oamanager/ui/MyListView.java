/*
 * Measures every row of the list at once, giving the list its full content height so that a
 * scrolling parent does all the scrolling.
 */
package com.galvetia.oamanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 显示全部行的ListView,用在ScrollView里面,自己不滚动。
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度给到最大,所有行都量出来
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// The same shifted maximum as the expandable variant, so the size stays inside
		// MeasureSpec's 30-bit size field.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
