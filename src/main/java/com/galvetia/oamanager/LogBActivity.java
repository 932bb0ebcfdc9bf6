/*
 * Shows a department manager's log page: how many staff wrote a log today, drawn as a percentage
 * ring with counts, and the manager's own logs in a list with pull-to-refresh and paging. onResume
 * starts both requests. getMyList builds or updates the list, and getStaffState fills the summary
 * text and ring. Paging state lives in num: 0 means the first page, which replaces the list; any
 * other value is the blog_id of the last loaded log, and the new page is appended. The page also
 * points LogActivity's static llLog and rlLog at its own views, so tapping an image in the adapter
 * and the back button switch between the list and the large image here.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galvetia.oamanager.adapter.LogLvAdapter;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CirclePercentView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.IntentUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.TimeUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 部门经理的日志页:今天员工写日志的情况(点进去看员工日志)和自己的日志
 * 
 */
public class LogBActivity extends BaseActivity implements ViewSwitcher.ViewFactory {

	private Topbar topbarLogb;
	private LinearLayout llShowb;
	private CirclePercentView circleLogbNum;
	private TextView textLogbPer;
	private XListView xlistLogb;
	/**
	 * Created on the first successful list response; whether it is null decides between building
	 * the list and updating it.
	 */
	private LogLvAdapter adapter;
	/**
	 * Holds the blog_list array from the first response, which is the array the adapter shows;
	 * later pages are cleared from or appended to this same instance rather than replacing it.
	 */
	private JSONArray blogList;// 适配器里的日志数组
	/**
	 * Sent as begin_id: 0 asks for the newest page, and any other value is the blog_id of the last
	 * log already shown.
	 */
	private int num = 0;// 向后台请求页标

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_b);
		initView();
	}

	private void initView() {
		topbarLogb = (Topbar) findViewById(R.id.topbar_logb);
		topbarLogb.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {// 写日志
				IntentUtils.startActivity(LogBActivity.this, WriteLogActivity.class);
			}

			@Override
			public void leftClick() {// 返回
				finish();
			}
		});

		llShowb = (LinearLayout) findViewById(R.id.ll_showb);
		llShowb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {// 员工的日志
				IntentUtils.startActivity(LogBActivity.this, LogBManageActivity.class);
			}
		});
		circleLogbNum = (CirclePercentView) findViewById(R.id.circle_logb_num);
		textLogbPer = (TextView) findViewById(R.id.text_logb_per);

		xlistLogb = (XListView) findViewById(R.id.xlist_logb);
		// Both gestures end in getMyList; refresh resets num and load-more advances it, and the
		// success handler uses num to choose between replacing and appending.
		xlistLogb.setPullLoadEnable(true);// 上拉加载
		xlistLogb.setPullRefreshEnable(true);// 下拉刷新
		xlistLogb.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {// 下拉刷新
				// Setting num to 0 makes the success handler empty blogList before appending, so a
				// refresh replaces the list instead of duplicating it.
				num = 0;
				getMyList();
			}

			@Override
			public void onLoadMore() {// 上拉加载
				try {
					// With nothing loaded there is no last blog_id to page from, so only the
					// footer animation is ended.
					if (blogList == null || blogList.length() == 0) {
						xlistLogb.stopLoadMore();
					} else {
						// For example, if the last shown log has blog_id "57", the next request
						// sends begin_id 57. A non-numeric id throws, the exception is logged, and
						// no request is sent.
						num = Integer.parseInt(blogList.getJSONObject(blogList.length() - 1).getString("blog_id"));// 最后一条的blog_id作为后台返回条件
						getMyList();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// LogLvAdapter只在Constant.flag为true时给imageswitcher1设置工厂,新页面要设一次
		Constant.flag = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// LogLvAdapter点图片时切换LogActivity的这两个布局,指向本页的列表和大图
		LogActivity.llLog = (RelativeLayout) findViewById(R.id.ll_show_all);
		// Reassigned on every resume rather than once, so these statics refer to this page's views
		// whenever it is in front; onBackPressed reads them.
		LogActivity.rlLog = (LinearLayout) findViewById(R.id.rl_log);
		// Reloads from the first page each time the page comes back, for example after writing a
		// log, and refreshes the staff summary too.
		num = 0;
		getMyList();
		getStaffState();
	}

	@Override
	public void onBackPressed() {
		// 看大图时先回到列表
		if (LogActivity.rlLog.getVisibility() == View.VISIBLE) {
			// Swapping both visibilities means the next back press finds rlLog hidden and falls
			// through to super, which closes the page.
			LogActivity.rlLog.setVisibility(View.GONE);
			LogActivity.llLog.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * imageswitcher1的图片
	 */
	@Override
	public View makeView() {
		// Called by the image switcher for each view it needs: a full-size black ImageView that
		// scales the picture to fit while keeping its aspect ratio.
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	/**
	 * 我的日志
	 */
	private void getMyList() {
		// Both callbacks call closeDialog, so the spinner is dismissed whether the request fails
		// or succeeds.
		showDialog();

		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Built by hand as a JSON string; num is an int, so no escaping is needed. For example,
		// num 0 gives {"begin_id":"0"}.
		loginPara.put("arguments", "{\"begin_id\":\"" + num + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa-server.example/interface_app/blog_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(LogBActivity.this, "网路错误");
				closeDialog();
				xlistLogb.stopLoadMore();
				xlistLogb.stopRefresh();
			}

			@Override
			public void onSuccess(Object t) {
				closeDialog();
				try {
					JSONObject result = new JSONObject(t.toString());
					// Error "0" is success, "2" means the account was signed in elsewhere and
					// leads back to login, and any other code only shows a failure toast.
					if (result.getString("error").equals("0")) {
						JSONArray list = result.getJSONObject("body").getJSONArray("blog_list");
						if (adapter == null) {
							// 适配器只在构造时取blog_list,之后都在这个数组上增删
							adapter = new LogLvAdapter(LogBActivity.this, result);
							blogList = list;
							xlistLogb.setAdapter(adapter);
						} else {
							if (num == 0) {
								// Removes from the end toward index 0, so each removal leaves the
								// indices still to be removed unchanged.
								for (int i = blogList.length() - 1; i >= 0; i--) {
									blogList.remove(i);
								}
							}
							// Appends the new page; after a refresh this rebuilds the list, and on
							// load-more it extends it, for example 10 loaded plus 10 new gives 20
							// rows.
							for (int i = 0; i < list.length(); i++) {
								blogList.put(list.getJSONObject(i));
							}
							adapter.notifyDataSetChanged();
						}
						xlistLogb.stopLoadMore();
						xlistLogb.stopRefresh();
					} else if (result.getString("error").equals("2")) {
						Intent intent = new Intent(LogBActivity.this, LoginActivity.class);
						// Clearing the task leaves no earlier screen to return to; finish does not
						// stop this method, so the preferences are still cleared and the toast
						// still shows.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(LogBActivity.this);
						ToastUtils.show(LogBActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(LogBActivity.this, "日志获取失败");
						xlistLogb.stopLoadMore();
						xlistLogb.stopRefresh();
					}
					System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	/**
	 * 今天部门员工写日志的人数和还没看的员工日志
	 */
	private void getStaffState() {
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "is_received");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Today's date as yyyy-MM-dd is the only argument, so the summary covers that single day.
		String date = TimeUtils.getNowTime(0, "yyyy-MM-dd");
		loginPara.put("arguments", "{\"date\":\"" + date + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://api.oa-office.example/interface_app/blog_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Only a toast is shown: this request opens no dialog and no list animation, so
				// there is nothing else to stop.
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(LogBActivity.this, "网络错误");
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						JSONArray users = jsonObject.getJSONObject("body").getJSONArray("users");
						// is_blog不为"0"的员工今天有日志(员工列表里标红点), is_todo为"1"的还有日志没看
						int count = 0;
						// Both counters are filled in one pass over users, and their total is the
						// number of users in the department.
						int unread = 0;
						for (int i = 0; i < users.length(); i++) {
							if (!users.getJSONObject(i).getString("is_blog").equals("0")) {
								count++;
							}
							if (users.getJSONObject(i).getString("is_todo").equals("1")) {
								unread++;
							}
						}
						// For example, 3 of 8 staff with a log and 2 unread gives "已写3/8  未阅2".
						textLogbPer.setText("已写" + count + "/" + users.length() + "  未阅" + unread);
						if (users.length() > 0) {
							// Integer division rounds down: 3 * 100 / 8 gives 37. The length check
							// avoids dividing by zero when the department is empty.
							circleLogbNum.setPercent(count * 100 / users.length());
						} else {
							circleLogbNum.setPercent(0);
						}
					} else if (jsonObject.getString("error").equals("2")) {
						Intent intent = new Intent(LogBActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(LogBActivity.this);
						ToastUtils.show(LogBActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(LogBActivity.this, "获取数据失败");
					}
					System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
