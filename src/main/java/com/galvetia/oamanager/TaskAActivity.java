package com.galvetia.oamanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.ui.ViewPagerTab;
import com.galvetia.oamanager.util.IntentUtils;

public class TaskAActivity extends BaseFragmentActivity{
	private ViewPagerTab mTabView;
	private ViewPager pager;
	private int userId;
	private Topbar topbarTaska;
	private Topbar topbarTaska1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_a);
		userId=this.getIntent().getIntExtra("userId", -1);
		topbarTaska=(Topbar)findViewById(R.id.topbar_taska);
		topbarTaska1=(Topbar)findViewById(R.id.topbar_taska1);
		if(userId==0){
			topbarTaska1.setVisibility(View.VISIBLE);
			topbarTaska.setVisibility(View.GONE);
    		topbarTaska1.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
				
				@Override
				public void rightClick() {
					
				}
				
				@Override
				public void leftClick() {
					finish();
				}
			});
		}else{
			topbarTaska.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
				
				@Override
				public void rightClick() {
					IntentUtils.startActivity(TaskAActivity.this, WriteTaskActivity.class);
				}
				
				@Override
				public void leftClick() {
					TaskAActivity.this.finish();
				}
			});
		}
		
		pager = (ViewPager) findViewById(R.id.vp_taska);
		if(userId==3){
			pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

				@Override
				public int getCount() {
					return 3;
				}

				@Override
				public Fragment getItem(int arg0) {
					Fragment fragment = null;
					if (arg0 == 0) {
						fragment = new MySendTaskFragment("3", 0, "我发出的");
					} else if (arg0 == 1) {
						fragment = new MySendTaskFragment("3", 1, "部门发出的");
					}else if (arg0 == 2) {
						fragment = new FragmentCaoGao();
					}
					return fragment;
				}

				@Override
				public CharSequence getPageTitle(int position) {
					String title = null;
					if (position == 0) {
						title = "我发出的";
					} else if (position == 1) {
						title = "部门发出的";
					}else if (position == 2) {
						title = "草稿";
					}
					return title;
				}

			});
		} else if(userId==1){
			pager.setAdapter(new FragmentStatePagerAdapter(
					getSupportFragmentManager()) {

				@Override
				public int getCount() {
					return 5;
				}

				@Override
				public Fragment getItem(int arg0) {
					Fragment fragment = null;
					if (arg0 == 0) {
						fragment = new MySendTaskFragment("1", 0, "未完成1");
					} else if (arg0 == 1) {
						fragment = new MySendTaskFragment("1", 1, "已完成");
					}else if (arg0 == 2) {
						fragment = new MySendTaskFragment("100", 0, "已发布");
					}else if (arg0 == 3) {
						fragment = new FragmentCaoGao();
					}else if (arg0 == 4) {
						fragment = new FragmentCaoSong();
					}
					return fragment;
				}

				@Override
				public CharSequence getPageTitle(int position) {
					String title = null;
					if (position == 0) {
						title = "未完成";
					} else if (position == 1) {
						title = "已完成";
					}else if (position == 2) {
						title = "已发布";
					}else if (position == 3) {
						title = "草稿";
					}else if (position == 4) {
						title = "抄送";
					}
					return title;
				}

			});
		} else if(userId==0){
			pager.setAdapter(new FragmentStatePagerAdapter(
					getSupportFragmentManager()) {

				@Override
				public int getCount() {
					return 2;
				}

				@Override
				public Fragment getItem(int arg0) {
					Fragment fragment = null;
					if (arg0 == 0) {
						fragment = new MySendTaskFragment("0", 0, "未完成");
					} else if (arg0 == 1) {
						fragment = new MySendTaskFragment("0", 1, "已完成");
					}
					return fragment;
				}

				@Override
				public CharSequence getPageTitle(int position) {
					String title = null;
					if (position == 0) {
						title = "未完成";
					} else if (position == 1) {
						title = "已完成";
					}
					return title;
				}
			});
		}
		
		mTabView = (ViewPagerTab) findViewById(R.id.tab_layout);
		mTabView.setDividerColorResource(R.color.expandable_line);
		mTabView.setDividerWidth(2);
		mTabView.setDividerPadding(28);
		mTabView.setIndicatorHeight(8);
		mTabView.setIndicatorColorResource(R.color.base_color_A);
		mTabView.setTextColorResource(R.color.base_color_A);
		mTabView.setViewPager(pager);
		
	}
	
}
