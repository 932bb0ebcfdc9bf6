/*
 * List view for comments that inherits MyListView's full-height measuring, so it shows every row
 * without scrolling.
 */
package com.galvetia.oamanager.util;

import android.content.Context;
import android.util.AttributeSet;

import com.galvetia.oamanager.ui.MyListView;

/**
 * 评论列表,不滚动,高度为全部内容
 */
public class CommentListView extends MyListView {

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
