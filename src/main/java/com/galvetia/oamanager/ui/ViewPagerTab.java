/*
 * Tab strip for a ViewPager. setViewPager builds one TextView per adapter page inside a horizontal
 * LinearLayout and registers PageListener. While the user swipes, PageListener stores the page
 * position and swipe fraction in currentPosition and currentOffset, scrolls the strip and
 * invalidates it. onDraw then reads that shared state and the tabs' laid-out edges to paint the
 * sliding indicator and the dividers. The colour setters and size setters only change fields and
 * request a redraw. The one exception is the text colour, which is also pushed into the tabs that
 * already exist.
 */
package com.galvetia.oamanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager的标签栏:标题取自PagerAdapter.getPageTitle,点标签切换页面,
 * 当前标签下面画指示条(跟着页面滑动),标签之间画分隔线。标签少时平分宽度,多时可横向滚动。
 * 宽度、高度、间距的setter都以像素为单位。
 */
public class ViewPagerTab extends HorizontalScrollView {

	/**
	 * Holds only tab TextViews; onDraw and setTextColorResource index into it and cast its
	 * children, relying on that.
	 */
	private LinearLayout tabsContainer;
	private ViewPager pager;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Index of the left of the two pages visible during a swipe, taken from onPageScrolled.
	 */
	private int currentPosition = 0;
	/**
	 * Fraction in [0, 1) that the swipe has moved from currentPosition toward the next page.
	 */
	private float currentOffset = 0f;

	private int dividerColor = Color.parseColor("#e5e5e5");
	private int dividerWidth = 1;
	private int dividerPadding = 12;
	private int indicatorHeight = 8;
	private int indicatorColor = Color.parseColor("#5842c3");
	private int textColor = Color.parseColor("#666666");

	public ViewPagerTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the container to the strip's width when the tabs are narrower, so their
		// weights can share out the width evenly.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// ViewGroups skip onDraw by default; without this the indicator and dividers would never
		// be painted.
		setWillNotDraw(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 绑定ViewPager,按它的adapter生成标签。
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Each call adds a further listener to the pager.
		pager.addOnPageChangeListener(new PageListener());
		// Starts the indicator on the pager's current page instead of tab 0.
		currentPosition = pager.getCurrentItem();
		currentOffset = 0f;

		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		// 12dp horizontal padding converted to pixels for the current screen density.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < count; i++) {
			// Copied into a final local so that each click listener keeps its own index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setTextColor(textColor);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewPagerTab.this.pager.setCurrentItem(position);
				}
			});
			// Width WRAP_CONTENT with weight 1: when the tabs fit, leftover width is split
			// equally; when they don't, each tab keeps its text width and the strip scrolls.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		// With no tabs getChildAt would return null, so nothing is drawn.
		if (count == 0) {
			return;
		}
		int height = getHeight();

		// 指示条:滑动时从当前标签向下一个标签过渡
		View current = tabsContainer.getChildAt(currentPosition);
		float left = current.getLeft();
		float right = current.getRight();
		// Moves both edges linearly toward the next tab. Example: current spans 0–100, next spans
		// 100–250, offset 0.5 gives left 50 and right 175. On the last tab there is no next tab to
		// slide toward.
		if (currentOffset > 0f && currentPosition < count - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left += currentOffset * (next.getLeft() - left);
			right += currentOffset * (next.getRight() - right);
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);

		// 标签之间的分隔线
		paint.setColor(dividerColor);
		// count − 1 dividers, each centred on a tab's right edge. With width 1 it spans right−0.5
		// to right+0.5, inset by dividerPadding from top and bottom.
		for (int i = 0; i < count - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawRect(tab.getRight() - dividerWidth / 2f, dividerPadding, tab.getRight() + dividerWidth / 2f,
					height - dividerPadding, paint);
		}
	}

	/**
	 * 滚动标签栏,让当前标签在中间。
	 */
	private void scrollToTab(int position, float offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		// Centres the tab, shifted by the swipe fraction of its width. Example: tab left 300, tab
		// width 100, strip width 400, offset 0 gives 300 − 150 = 150, which puts the tab at
		// 150–250. HorizontalScrollView clamps values outside its scroll range.
		scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Called repeatedly during a swipe; together with invalidate it drives the indicator
			// animation in onDraw.
			currentPosition = position;
			currentOffset = positionOffset;
			scrollToTab(position, positionOffset);
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	public void setDividerColorResource(int resId) {
		// Resolves the colour resource once; later changes to the resource are not picked up.
		dividerColor = getResources().getColor(resId);
		invalidate();
	}

	public void setDividerWidth(int dividerWidth) {
		this.dividerWidth = dividerWidth;
		invalidate();
	}

	public void setDividerPadding(int dividerPadding) {
		this.dividerPadding = dividerPadding;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeight) {
		this.indicatorHeight = indicatorHeight;
		invalidate();
	}

	public void setIndicatorColorResource(int resId) {
		indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setTextColorResource(int resId) {
		// Stored for tabs built by later setViewPager calls and also applied to the current tabs.
		textColor = getResources().getColor(resId);
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(textColor);
		}
	}
}
