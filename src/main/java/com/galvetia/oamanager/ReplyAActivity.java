/*
 * Hosts three swipeable tabs of received approvals: pending, handled and forwarded. Each tab is a
 * separate fragment, and ViewPagerTab draws the titles and the indicator for the pager.
 * FragmentStatePagerAdapter creates fragments as pages are reached and can destroy those off
 * screen, so each fragment has to reload its own data.
 */
package com.galvetia.oamanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.ui.ViewPagerTab;

/**
 * 收到的审批(董事长的审批页,部门经理从"我收到的"进来)
 * 
 */
public class ReplyAActivity extends BaseFragmentActivity {

	private Topbar topbarReplya;
	private ViewPager pager;
	private ViewPagerTab mTabView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_reply_a);
		topbarReplya = (Topbar) this.findViewById(R.id.topbar_replya);

		topbarReplya.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			@Override
			public void leftClick() {
				ReplyAActivity.this.finish();
			}
		});

		pager = (ViewPager) findViewById(R.id.vp_replya);
		pager.setAdapter(new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public int getCount() {
				// Must match the positions handled in getItem and getPageTitle; any other position
				// would return a null fragment and a null title.
				return 3;
			}

			@Override
			public Fragment getItem(int position) {
				// fragment 对象
				Fragment fragment = null;
				// 以下逻辑对应 viewpager 的每一页: status 1 待处理、2 已处理、3 部门经理转董事长的
				if (position == 0) {
					// A new fragment is made on each call; the adapter calls getItem only when it
					// has no instance for that position.
					fragment = new FragmentNoreply();
				} else if (position == 1) {
					fragment = new FragmentOkReply();
				} else if (position == 2) {
					fragment = new FragmentOther();
				}
				return fragment;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				String title = null;
				if (position == 0) {
					title = "未处理";
				} else if (position == 1) {
					title = "已处理";
				} else if (position == 2) {
					title = "转交";
				}
				return title;
			}
		});

		mTabView = (ViewPagerTab) findViewById(R.id.tab_layout);
		mTabView.setDividerColorResource(R.color.expandable_line);
		mTabView.setDividerWidth(2);
		mTabView.setDividerPadding(28);
		mTabView.setIndicatorHeight(8);
		mTabView.setIndicatorColorResource(R.color.base_color_A);
		mTabView.setTextColorResource(R.color.base_color_A);
		// Bound after the pager has its adapter, so the tab strip has three titled pages to show.
		mTabView.setViewPager(pager);
	}

}
