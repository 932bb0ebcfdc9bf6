/*
 * Sets a list's layout height to the sum of its row heights plus dividers, so that it shows every
 * row inside a ScrollView.
 */
package com.galvetia.oamanager.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 列表嵌套在ScrollView里时,按所有行的高度设置列表高度
 */
public class Utility {

	public static void setListViewHeight(ExpandableListView listView) {
		// getAdapter 包含所有组和已展开的子项
		setHeight(listView, listView.getAdapter());
	}

	/**
	 * 有数据时按行高设置列表高度
	 */
	public static void setListViewHeight(ListView listView, ListAdapter adapter) {
		// An empty adapter leaves the list's previous height unchanged.
		if (adapter.getCount() > 0) {
			setHeight(listView, adapter);
		}
	}

	private static void setHeight(ListView listView, ListAdapter adapter) {
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			// Every row is built fresh without reuse, so the cost grows with the row count.
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
			// natural height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		if (count > 0) {
			// Dividers sit only between rows: 3 rows of 40px with a 2px divider give 120 + 4 =
			// 124.
			totalHeight += listView.getDividerHeight() * (count - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}

}
