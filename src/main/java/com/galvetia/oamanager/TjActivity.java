/*
 * Shows two swipeable pages for one project, progress and load, under a tab strip. onCreate reads
 * projectId from the intent before calling initView, because the adapter passes it to every page
 * it builds. The left top-bar button closes the screen and the right one does nothing.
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
 * 
 * @ClassName: TjActivity
 * @Description: 进度与负载页面
 */
public class TjActivity extends BaseFragmentActivity {

    private Topbar topbarTj;
    private ViewPager pagerTj;
    private ViewPagerTab tabTj;
    /**
     * -1 marks that no project was supplied; it is passed to both fragments unchanged.
     */
    private int projectId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tj);
		projectId = getIntent().getIntExtra("projectId", -1);
		initView();
	}

    private void initView() {
        topbarTj = (Topbar) findViewById(R.id.topbar_tj);
        pagerTj = (ViewPager) findViewById(R.id.vp_tj);
        tabTj = (ViewPagerTab) findViewById(R.id.tab_tj);

        topbarTj.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
            
            @Override
            public void rightClick() {
               
            }
            
            @Override
            public void leftClick() {
                finish();
            }
        });
        
        // A state pager adapter builds fragments on demand through getItem and may discard and
        // recreate them. Each time, a page gets projectId and its own code, "1" or "2", through
        // the constructor.
        pagerTj.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            
            @Override
            public int getCount() {
                return 2;
            }
            
            @Override
            public Fragment getItem(int arg0) {
                Fragment fragment = null;
                // Positions other than 0 and 1 would return null, but getCount limits the pager to
                // these two.
                if (arg0 == 0) {
                    fragment = new FragmentJd(projectId,"1");
                } else if (arg0 == 1) {
                    fragment = new FragmentFz(projectId, "2");
                }
                return fragment;
            }
            
            // Page titles for positions 0 and 1; any other position yields null.
            @Override
            public CharSequence getPageTitle(int position) {
                String title = null;
                if (position == 0) {
                    title = "进度";
                } else if (position == 1) {
                    title = "负载";
                } 
                return title;
            }
            
        });
        
        
        tabTj.setDividerColorResource(R.color.expandable_line);
        tabTj.setDividerWidth(2);
        tabTj.setDividerPadding(28);
        tabTj.setIndicatorHeight(8);  
        tabTj.setIndicatorColorResource(R.color.base_color_A);
        tabTj.setTextColorResource(R.color.base_color_A);
        tabTj.setViewPager(pagerTj);
    }
}
