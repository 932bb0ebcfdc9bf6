/*
 * Toggles a TextView between its full line count and four lines on the next global layout pass,
 * and flips the label of a companion TextView that acts as the toggle button.
 */
package com.galvetia.oamanager.entity;

import android.annotation.SuppressLint;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class GetTextLine implements ViewTreeObserver.OnGlobalLayoutListener {

	TextView textTaskinfoContent;
	TextView textTaskinfoAll;

	public GetTextLine(TextView textTaskinfoContent, TextView textTaskinfoAll) {
		this.textTaskinfoContent = textTaskinfoContent;
		this.textTaskinfoAll = textTaskinfoAll;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		// 只在第一次布局后切换一次展开/收起状态
		ViewTreeObserver obs = textTaskinfoContent.getViewTreeObserver();
		// The listener removes itself first so it toggles once per registration; otherwise the
		// relayout that setLines triggers would fire it again and flip the state back.
		obs.removeGlobalOnLayoutListener(GetTextLine.this);
		System.out.println("textView.getLineCount()=="+textTaskinfoContent.getLineCount());
		int textLine = textTaskinfoContent.getLineCount();
		String btn = textTaskinfoAll.getText().toString().trim();
		// If the label matches neither string, neither view changes.
		if ("全部".equals(btn)) {
			textTaskinfoContent.setLines(textLine);
			textTaskinfoAll.setText("收起");
		} else if ("收起".equals(btn)) {
			textTaskinfoContent.setLines(4);
			textTaskinfoAll.setText("全部");
		}
		
	}

}
