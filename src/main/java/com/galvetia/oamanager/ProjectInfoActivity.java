/*
 * Shows one project's details in five swipeable tabs, each a ProjectInfoFragment built from the
 * projectId in the launching intent and a type code. Every onResume hides the popup panels, reads
 * credit_line from the shared Constant.homeJsonObject and calls getProjectInfo1. That response
 * sets process_id, flag and projectState, and decides whether the pause, settings and topbar right
 * actions work. stopProject sends projectState to the server and flips it on success. Both
 * requests treat error "0" as success and "2" as a session taken over elsewhere, which clears
 * stored prefs and returns to LoginActivity.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.ui.ViewPagerTab;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目详情
 */
public class ProjectInfoActivity extends BaseFragmentActivity {

	private Topbar topbarProjectInfo;
	private ViewPager pagerProjectinfo;
	private ViewPagerTab tabProjectinfo;
	private LinearLayout llProjectinfoAll;//更多
	private LinearLayout llProjectinfoFive;//五个选项
	private LinearLayout llProjectinfoTwo;//两个选项
	private View viewProjectinfoBig;//背景页
	private LinearLayout llProjectinfoOne;//编辑任务
	private LinearLayout llProjectinfoMore;
	private LinearLayout llProjectinfoStop;//项目暂停
	private LinearLayout llProjectinfoSet;//项目设置
	private LinearLayout llProjectinfoTj;//项目统计
	private LinearLayout llProjectinfoJl;
	private LinearLayout llProjectinfoXmjl;
	/**
	 * Read from the home JSON body in onResume; a value of "1" lets a user who is not the
	 * project's person_id still operate the project. It stays null if homeJsonObject is null or
	 * the key is missing.
	 */
	private String credit_line;
	
	/**
	 * -1 is the default when the intent has no "projectId" extra; it is still sent in requests and
	 * passed to every fragment and launched screen.
	 */
	private int projectId = -1;//项目ID
	/**
	 * After each successful load this holds only "1" or "2"; stopProject sends it as status1 and
	 * flips it when the server reports success.
	 */
	private String projectState = "1";//项目状态
	private String title = "";
	private JSONObject projectInfoObject;//项目信息
	/**
	 * Value "0" makes the topbar right button open the two-option panel; any other value goes
	 * straight to WriteTaskActivity.
	 */
	private String process_id = "";
	
	/**
	 * True only when the last load granted operate rights; passed to XmjlActivity as the "flag"
	 * extra.
	 */
	private boolean flag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_info);
		
		projectId = getIntent().getIntExtra("projectId", -1);
		title = getIntent().getStringExtra("title");
		// initView must run after setContentView, because every findViewById there looks in that
		// layout.
		initView();
	}
	
	/**
	 * 页面初始化
	 */
	private void initView() {
		topbarProjectInfo = (Topbar) findViewById(R.id.topbar_projectinfo);
		pagerProjectinfo = (ViewPager) findViewById(R.id.vp_projectinfo);
		tabProjectinfo = (ViewPagerTab) findViewById(R.id.tab_projectinfo);
		llProjectinfoAll = (LinearLayout) findViewById(R.id.ll_projectinfo_all);
		llProjectinfoFive = (LinearLayout) findViewById(R.id.ll_projectinfo_five);
		llProjectinfoTwo = (LinearLayout) findViewById(R.id.ll_projectinfo_two);
		viewProjectinfoBig = findViewById(R.id.view_projectinfo_big);
		llProjectinfoOne = (LinearLayout) findViewById(R.id.ll_projectinfo_one);
		llProjectinfoMore = (LinearLayout) findViewById(R.id.ll_projectinfo_more);
		llProjectinfoStop = (LinearLayout) findViewById(R.id.ll_projectinfo_stop);
		llProjectinfoSet = (LinearLayout) findViewById(R.id.ll_projectinfo_set);
		llProjectinfoTj = (LinearLayout) findViewById(R.id.ll_projectinfo_tj);
		llProjectinfoJl= (LinearLayout) findViewById(R.id.ll_projectinfo_jl);
		llProjectinfoXmjl= (LinearLayout) findViewById(R.id.ll_projectinfo_xmjl);
		//设置监听
		llProjectinfoAll.setOnClickListener(new AllClikListener());
		// The stop and settings rows get no listener here; getProjectInfo1 attaches them once
		// rights are known, so until the first response they do nothing.
		viewProjectinfoBig.setOnClickListener(new BigClikListener());
		llProjectinfoOne.setOnClickListener(new OneClikListener());
		llProjectinfoMore.setOnClickListener(new MoreClikListener());
		llProjectinfoTj.setOnClickListener(new TjClikListener());
		llProjectinfoJl.setOnClickListener(new JlClikListener());
		llProjectinfoXmjl.setOnClickListener(new XmjlClikListener());
		
		// Titles longer than five characters are cut; e.g. a seven-character title shows its first
		// five characters plus "...".
		if (title.length() > 5) {
			topbarProjectInfo.setTitle(title.substring(0, 5) + "...");
		} else {
			topbarProjectInfo.setTitle(title);
		}
		
		// The state pager adapter creates fragments on demand through getItem and may drop
		// off-screen ones, so getItem must be able to rebuild any page.
		pagerProjectinfo.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public Fragment getItem(int position) {
				ProjectInfoFragment fragment = null;
				// Positions do not map to equal type codes: positions 0, 1, 2, 3, 4 give types 0,
				// 1, 4, 3, 5, so the third tab (position 2) loads type 4. Other positions would
				// return null, but getCount keeps them within 0–4.
				if (position == 0) {
					fragment = new ProjectInfoFragment(0, projectId);
				} else if (position == 1) {
					fragment = new ProjectInfoFragment(1, projectId);
				} else if (position == 2) {
					fragment = new ProjectInfoFragment(4, projectId);
				} else if (position == 3) {
					fragment = new ProjectInfoFragment(3, projectId);
				} else if (position == 4) {
					fragment = new ProjectInfoFragment(5, projectId);
				}
				return fragment;
			}
			
			@Override
			public int getCount() {
				// Must match the number of branches in getItem and getPageTitle.
				return 5;
			}
			
			// Titles are ordered by the same positions as getItem, so reordering one means
			// reordering both.
			public CharSequence getPageTitle(int position) {
				String title = null;
				if (position == 0) {
					title = "草稿";
				} else if (position == 1) {
					title = "执行中";
				} else if (position == 2) {
					title = "待验收";
				} else if (position == 3) {
					title = "已中止";
				} else if (position == 4) {
					title = "已完成";
				}
				return title;
			}
		});
		
		
		
		tabProjectinfo.setDividerColorResource(R.color.expandable_line);
		tabProjectinfo.setDividerWidth(2);
		tabProjectinfo.setDividerPadding(28);
		tabProjectinfo.setIndicatorHeight(8);
		tabProjectinfo.setIndicatorColorResource(R.color.base_color_A);
		tabProjectinfo.setTextColorResource(R.color.base_color_A);
		// Called after the adapter is set so the tab strip can read the page count and titles.
		tabProjectinfo.setViewPager(pagerProjectinfo);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume resets the overlay and both panels, e.g. when returning from a screen
		// opened while a panel was visible.
		viewProjectinfoBig.setVisibility(View.GONE);
		llProjectinfoFive.setVisibility(View.GONE);
		llProjectinfoTwo.setVisibility(View.GONE);
		
		
		// If homeJsonObject is null, credit_line keeps its previous value; JSON errors are only
		// logged.
		if (Constant.homeJsonObject != null) {
			try {
				credit_line = Constant.homeJsonObject.getJSONObject("body")
						.getString("credit_line");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		// Reloading on each resume lets rights and state reflect changes made in screens opened
		// from here.
		getProjectInfo1();
	}
	
	
	/**
	 * 项目暂停 开始
	 */
	private void stopProject() {
		// The progress dialog is shown before the request; both callbacks close it.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "start_pause");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// The arguments JSON is built by string concatenation from the int projectId and the
		// "1"/"2" state, so neither needs escaping.
		loginPara.put("arguments", "{\"project_id1\":\"" + projectId + "\",\"status1\":\"" + projectState + "\"}");
		
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/project_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(ProjectInfoActivity.this, "网路错误");
				closeDialog();
			}
			
			public void onSuccess(Object t) {
				closeDialog();
				System.out.println(t.toString());
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					String error = jsonObject.getString("error");
					System.out.println(error);
					if (error.equals("0")) {
						// A sent state of "2" becomes "1" after success, and a sent "1" becomes
						// "2", so the next tap sends the opposite value.
						if (projectState.equals("2")) {
							ToastUtils.show(ProjectInfoActivity.this, "项目已暂停");
							projectState = "1";
						}else {
							ToastUtils.show(ProjectInfoActivity.this, "项目已开始");
							projectState = "2";
						}
						
						// Only the five-option panel and overlay are closed; the two-option panel
						// is left as it was.
						llProjectinfoFive.setVisibility(View.GONE);
						viewProjectinfoBig.setVisibility(View.GONE);
					}else if(error.equals("2")){
						Intent intent = new Intent(ProjectInfoActivity.this,LoginActivity.class);
						// NEW_TASK with CLEAR_TASK drops this task's stack so Back cannot return
						// here; prefs are cleared after the login screen is started.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						
						PrefUtils.clear(ProjectInfoActivity.this);
						ToastUtils.show(ProjectInfoActivity.this, "您的账号已在别处登录,请重新登录");
					}else {
						ToastUtils.show(ProjectInfoActivity.this, "服务器响应失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	
	
	/**
	 * 获取项目内容
	 */
	private void getProjectInfo1() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "select_task");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Type "0" is sent with the project id; only body.project_detail is read from the reply.
		loginPara.put("arguments", "{\"project_id\":\"" + projectId + "\",\"type\":\"0\"}");
		
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/project_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(ProjectInfoActivity.this, "网路错误");
				closeDialog();
			}

			public void onSuccess(Object t) {
				closeDialog();
				System.out.println(t.toString());
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					String error = jsonObject.getString("error");
					if (error.equals("0")) {
						JSONObject body = jsonObject.getJSONObject("body");
						projectInfoObject = body.getJSONObject("project_detail");
						final String person_id = projectInfoObject.getString("person_id");
						process_id = projectInfoObject.getString("process_id");
						
						// 项目负责人或 credit_line 为 "1" 的用户可以操作项目
						if (PrefUtils.getString("userId", "", ProjectInfoActivity.this).equals(person_id)) {
							topbarProjectInfo.setImageVisbility();
							//按钮可以点击
							llProjectinfoStop.setOnClickListener(new StopClikListener());
							llProjectinfoSet.setOnClickListener(new SetClikListener());
							
							flag = true;
							topbarProjectInfo.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
								
								@Override
								public void rightClick() {
									// process_id is read when the button is clicked, so a later
									// reload changes what the button does.
									if (process_id.equals("0")) {
										llProjectinfoTwo.setVisibility(View.VISIBLE);
										viewProjectinfoBig.setVisibility(View.VISIBLE);
									} else {
										Intent intent = new Intent(ProjectInfoActivity.this,WriteTaskActivity.class);
										intent.putExtra("isCaoGao", 2);
										intent.putExtra("projectId", projectId);
										startActivity(intent);
									}
								}
								
								@Override
								public void leftClick() {
									finish();
								}
							});
						}else if ("1".equals(credit_line)) {
							//按钮可以点击
							topbarProjectInfo.setImageVisbility();
							llProjectinfoStop.setOnClickListener(new StopClikListener());
							llProjectinfoSet.setOnClickListener(new SetClikListener());
							
							flag = true;
							topbarProjectInfo.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
								
								@Override
								public void rightClick() {
									if (process_id.equals("0")) {
										llProjectinfoTwo.setVisibility(View.VISIBLE);
										viewProjectinfoBig.setVisibility(View.VISIBLE);
									} else {
										Intent intent = new Intent(ProjectInfoActivity.this,WriteTaskActivity.class);
										intent.putExtra("isCaoGao", 2);
										intent.putExtra("projectId", projectId);
										startActivity(intent);
									}
								}
								
								@Override
								public void leftClick() {
									finish();
								}
							});
						}
						else {
							// Users without rights get a hidden topbar image, a toast from the
							// stop and settings rows, and a right click that does nothing.
							topbarProjectInfo.setImageGone();
							llProjectinfoStop.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ToastUtils.show(ProjectInfoActivity.this, "没有操作权限");
								}
							});
							llProjectinfoSet.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ToastUtils.show(ProjectInfoActivity.this, "没有操作权限");
								}
							});
							
							flag = false;
							topbarProjectInfo.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
								@Override
								public void rightClick() {
								}
								@Override
								public void leftClick() {
									finish();
								}
							});
						}
						

						// Any status other than "2" is stored as "1"; e.g. "3" becomes "1".
						projectState = projectInfoObject.getString("status");
						if (projectState.equals("2")) {
							projectState = "2";
						}else {
							projectState = "1";
						}
					} else if(error.equals("2")){
						Intent intent = new Intent(ProjectInfoActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						
						PrefUtils.clear(ProjectInfoActivity.this);
						ToastUtils.show(ProjectInfoActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(ProjectInfoActivity.this, "项目信息获取失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}
	
	/**
	 * Opens the five-option panel with the overlay behind it; tapping the overlay closes both
	 * panels through BigClikListener.
	 */
	private class AllClikListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			llProjectinfoFive.setVisibility(View.VISIBLE);
			viewProjectinfoBig.setVisibility(View.VISIBLE);
		}}
		private class BigClikListener implements View.OnClickListener{
			
			@Override
			public void onClick(View v) {
				llProjectinfoFive.setVisibility(View.GONE);
				llProjectinfoTwo.setVisibility(View.GONE);
				viewProjectinfoBig.setVisibility(View.GONE);
			}}

				/**
				 * Sends the same isCaoGao value 2 as the topbar right action when process_id is
				 * not "0".
				 */
				private class OneClikListener implements View.OnClickListener{
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProjectInfoActivity.this,WriteTaskActivity.class);
					intent.putExtra("isCaoGao", 2);
					intent.putExtra("projectId", projectId);
					startActivity(intent);
				}}
private class MoreClikListener implements View.OnClickListener{
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ProjectInfoActivity.this,LcListActivity.class);
						intent.putExtra("projectId", projectId);
						startActivity(intent);
					}}
				/**
				 * Attached only when getProjectInfo1 grants operate rights.
				 */
				private class StopClikListener implements View.OnClickListener{
				
				@Override
				public void onClick(View v) {
					stopProject();
				}}
		private class SetClikListener implements View.OnClickListener{
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProjectInfoActivity.this, WriteProjectActivity.class);
				intent.putExtra("projectId", projectId);
				startActivity(intent);
			}}
private class TjClikListener implements View.OnClickListener{
				
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProjectInfoActivity.this, TjActivity.class);
				intent.putExtra("projectId", projectId);
				startActivity(intent);
			}}
		private class JlClikListener implements View.OnClickListener{
			
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ProjectInfoActivity.this, DoJlActivity.class);
			intent.putExtra("projectId", projectId);
			startActivity(intent);
		}}

		/**
		 * flag is read at click time, so it reflects the most recent load.
		 */
		private class XmjlClikListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ProjectInfoActivity.this, XmjlActivity.class);
			intent.putExtra("projectId", projectId);
			intent.putExtra("flag", flag);
			startActivity(intent);
		}}
}
