/*
 * The employee's approval page: a two-tab pager of their own sent approvals, split into not yet
 * approved and approved, with the top bar's right button opening the screen that picks a new
 * approval's type. Each tab is a fragment created on demand by FragmentStatePagerAdapter, and
 * ViewPagerTab draws the titles for the pager.
 */
package com.galvetia.oamanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.ui.ViewPagerTab;
import com.galvetia.oamanager.util.IntentUtils;

/**
 * 员工的审批:我发出的审批,右上角新建
 * 
 */
public class ReplyCActivity extends BaseFragmentActivity {

	private Topbar topbarReplyc;
	private ViewPager pager;
	private ViewPagerTab mTabView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_reply_c);
		topbarReplyc = (Topbar) this.findViewById(R.id.topbar_replyc);

		topbarReplyc.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {// 新建审批
				IntentUtils.startActivity(ReplyCActivity.this, RepleTypeActivity.class);
			}

			@Override
			public void leftClick() {
				ReplyCActivity.this.finish();
			}
		});

		pager = (ViewPager) findViewById(R.id.vp_replyc);
		pager.setAdapter(new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public int getCount() {
				// Must match the positions handled in getItem and getPageTitle; any other position
				// yields a null fragment and a null title.
				return 2;
			}

			@Override
			public Fragment getItem(int position) {
				// fragment 对象
				Fragment fragment = null;
				// 以下逻辑对应 viewpager 的每一页
				if (position == 0) {
					// Pages are created only when the pager first reaches them, and can be created
					// again after being destroyed off screen.
					fragment = new FragmentNoreplyB();
				} else if (position == 1) {
					fragment = new FragmentOkReplyB();
				}
				return fragment;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				String title = null;
				if (position == 0) {
					title = "未审批";
				} else if (position == 1) {
					title = "已审批";
				}
				return title;
			}
		});

		mTabView = (ViewPagerTab) findViewById(R.id.tab_layout_replyc);
		mTabView.setDividerColorResource(R.color.expandable_line);
		mTabView.setDividerWidth(2);
		mTabView.setDividerPadding(28);
		mTabView.setIndicatorHeight(8);
		mTabView.setIndicatorColorResource(R.color.base_color_A);
		mTabView.setTextColorResource(R.color.base_color_A);
		// Bound after the adapter is set, using the same divider and indicator styling as the
		// manager's received-approvals page.
		mTabView.setViewPager(pager);
	}

}
