/*
 * Makes the expandable list measure itself at full content height, so every group and expanded
 * child is laid out and the list never scrolls on its own inside a scrolling parent.
 */
package com.galvetia.oamanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 显示全部高度的ExpandableListView,用在ScrollView里面。
 */
public class CustomExpandableListView extends ExpandableListView {

	public CustomExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度给到最大,展开的子项都量出来
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 fits the 30 bits MeasureSpec keeps for size, since its top two
		// bits hold the mode; AT_MOST lets the list stop at its content height.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
