/*
 * Shows one task's details, loaded fresh from the server on every onResume using the task_id
 * passed in the Intent. getTaskInfo replaces the shared JSON arrays and imgPool, fills the header
 * text and status, and then notifies every adapter; the adapters read those fields directly on
 * each call, so a field that is replaced without a notify leaves the lists out of step with their
 * data. The grid shows up to four images and opens a full-screen pager, and two tab labels switch
 * between the progress list and the event list. Overlay panels (the action buttons, the delete
 * dialog and the image viewer) are opened and closed only by changing view visibility.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvetia.oamanager.entity.GetLines;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.ui.MyListView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.ui.Topbar.topbarCilkListener;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.IntentUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

import me.maxwin.view.XListView.IXListViewListener;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已完成tab任务详情页面
 * 
 */
public class TaskYwcActivity extends BaseActivity implements IXListViewListener {
	/**
	 * Header views, filled from the task object only when the response's error code is "0".
	 */
	private TextView textTaskinfoName;
	private TextView textTaskinfoFb;
	private TextView textTaskinfoDo;
	private TextView textTaskinfoStates;
	private TextView textTaskinfoStart;
	private TextView textTaskinfoEnd;
	private TextView textTaskinfoContent;
	/**
	 * Sub-task list; its row taps look up ids in childTask by row position.
	 */
	private MyListView mlistChild;
	private MyChildAdpter childAdpter;
	/**
	 * The progress list and the event list share one area, and the two tab labels decide which of
	 * them is visible.
	 */
	private MyListView myListProgress;
	private MyListView mylistDt;
	private MyProgressAdpter progressAdpter;
	private MyDtAdpter myDtAdpter;
	private GridView gvTaskinfoImage;
	/**
	 * Buttons inside the dialog that the three-dot header opens.
	 */
	private TextView textTaskinfoCancel;
	private TextView textTaskinfoDel;
	private TextView textTaskinfoJstask;
	private TextView textTaskinfoJjtask;
	private TextView textTaskinfoAll;
	private View viewMatch;
	/**
	 * Action panel shown over the grey viewMatch mask; the two are always shown or hidden
	 * together.
	 */
	private LinearLayout llFive;
	private LinearLayout llStop;
	private LinearLayout llStart;
	private LinearLayout llAddpro;
	private LinearLayout llSqStop;
	private LinearLayout llAddTime;
	private LinearLayout llFinish;
	private LinearLayout llJjanjs;
	private View viewDialog;
	private RelativeLayout rlDialog;
	private RelativeLayout rlTaskinfoHead;
	private TextView textTaskPre;
	private TextView textTaskinfoPro;
	private TextView textTaskinfoDt;
	private View viewTaskinfoLine1;
	private View viewTaskinfoLine2;
	private View viewTaskinfoDt;
	private LinearLayout llTaskPro;
	// 任务id
	private String task_id;
	// 返回的json对象(每个界面各有一份,打开子任务的界面不会覆盖)
	public JSONObject infoResule;
	// 整个task任务的对象
	public JSONObject task;
	// 子任务的数组
	public JSONArray subTaskList= null;
	// 进度列表
	public JSONArray taskLogList= null;
	// 动态列表
	public JSONArray taskEventList = null;
	// 图片数组
	public JSONArray pics = null;
	// 存放图片的list
	private ArrayList<String> imgPool = new ArrayList<String>();
	/**
	 * Loads the grid thumbnails and pager pages from the URLs in imgPool; it is created in
	 * onCreate, before any adapter can bind a row.
	 */
	private BitmapUtils bitmapUtils;
	/**
	 * Loads event avatars, with a drawable used when an avatar URL cannot be shown.
	 */
	private MyBitmapUtils bitmapUtils2 = new MyBitmapUtils();
	// 日志日志
	private RelativeLayout llLog;
	// 头部标题
	private Topbar topbarLog;
	// 图片显示的布局
	private LinearLayout rlShow;
	// 图片显示
	private ViewPager pager;
	/**
	 * The top grey box is hidden at startup; the centre line is hidden only when a fetch returns
	 * no images.
	 */
	private View viewTaskinfoTop;
	private View viewTaskinfoCenter;
	private View viewTaskinfoBottom;
	private Topbar topbarImage;
	/**
	 * Built in initView but attached to the pager only when a grid image is tapped.
	 */
	private MyPagerAdapter pagerAdapter;
	private TaskInfoAdapter adapter;
	private TextView taskImageNum;
	// 子任务id的存放
	private ArrayList<String> childTask = new ArrayList<String>();
	/**
	 * Replaced on every anAction call, so only the latest line count drives the expand toggle.
	 */
	private GetLines getLine;
	// 进度条
	private ProgressBar bar;

	/**
	 * onCreate only prepares the screen; data arrives later because onResume, which runs after it,
	 * starts the fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_info);
		// Must exist before the first grid or pager row binds, since both call display on it.
		bitmapUtils = new BitmapUtils(this);

		// 接受id
		task_id = getIntent().getStringExtra("task_id");
		// All views and listeners are wired before any data exists; the adapters return a count of
		// zero while their arrays are null.
		initView();
	}

	// 初始化布局
	private void initView() {
		// Count label, shown only when there are more than four images, because the grid never
		// shows more than four.
		taskImageNum = (TextView) findViewById(R.id.task_image_num);
		topbarLog = (Topbar) findViewById(R.id.topbar_taskinfo);
		topbarLog.setOnTopbarClickListener(new TopbarLogListener());
		// 上面的灰色框
		viewTaskinfoTop = findViewById(R.id.view_taskinfo_top);
		// Starts hidden, and no other code in this screen shows it again.
		viewTaskinfoTop.setVisibility(View.GONE);
		// 中间线
		viewTaskinfoCenter = findViewById(R.id.view_taskinfo_center);
		// 下面的线
		viewTaskinfoBottom = findViewById(R.id.view_taskinfo_bottom);
		// 动态分割线
		viewTaskinfoDt = findViewById(R.id.view_taskinfo_dt);
		// 删除背景
		viewDialog = findViewById(R.id.view_dialog);
		// 删除&取消对话框
		rlDialog = (RelativeLayout) findViewById(R.id.rl_dialog);

		// 头部的布局
		rlTaskinfoHead = (RelativeLayout) findViewById(R.id.rl_taskinfo_head);
		// 灰色遮罩
		viewMatch = findViewById(R.id.view_match);
		// 子任务的按钮布局
		llFive = (LinearLayout) findViewById(R.id.ll_five);
		// 点击隐藏按钮布局
		viewMatch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mask covers the screen, so tapping anywhere outside the panel closes both
				// the panel and the mask.
				llFive.setVisibility(View.GONE);
				viewMatch.setVisibility(View.GONE);

			}
		});
		// 点击三个点出现取消删除
		rlTaskinfoHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dialog and backdrop always change together; the backdrop tap and the cancel
				// button both hide the pair.
				viewDialog.setVisibility(View.VISIBLE);
				rlDialog.setVisibility(View.VISIBLE);
			}
		});
		// 整个屏幕点击隐藏
		viewDialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
			}
		});

		// 取消按钮
		textTaskinfoCancel = (TextView) findViewById(R.id.text_taskinfo_cancel);
		// 删除按钮
		textTaskinfoDel = (TextView) findViewById(R.id.text_taskinfo_del);
		// 取消点击事件
		textTaskinfoCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
			}
		});
		// 删除点击事件
		textTaskinfoDel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is closed before leaving, so it is not still open when the user
				// returns and onResume reloads.
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
				// The delete screen receives type "die" and this screen's task id.
				Intent intent = new Intent(TaskYwcActivity.this,
						DelTaskActivity.class);
				intent.putExtra("type", "die");
				intent.putExtra("task_id", task_id);
				startActivity(intent);

			}
		});
		// 图片gridview
		adapter = new TaskInfoAdapter();
		gvTaskinfoImage = (GridView) findViewById(R.id.gv_taskinfo_image);
		// The grid reads imgPool through the adapter and stays empty until a fetch fills it and
		// calls notifyDataSetChanged.
		gvTaskinfoImage.setAdapter(adapter);

		// 日志日志
		llLog = (RelativeLayout) findViewById(R.id.rl_task_info);
		// 图片显示的布局
		rlShow = (LinearLayout) findViewById(R.id.rl_show);
		// The image viewer starts hidden; a grid tap opens it, and the viewer topbar's back button
		// or a tap on a page closes it.
		rlShow.setVisibility(View.GONE);
		textTaskinfoName = (TextView) findViewById(R.id.text_taskinfo_name);
		textTaskinfoFb = (TextView) findViewById(R.id.text_taskinfo_fb);
		textTaskinfoDo = (TextView) findViewById(R.id.text_taskinfo_do);
		textTaskinfoStates = (TextView) findViewById(R.id.text_taskinfo_states);
		textTaskinfoStart = (TextView) findViewById(R.id.text_taskinfo_start);
		textTaskinfoEnd = (TextView) findViewById(R.id.text_taskinfo_end);
		textTaskinfoContent = (TextView) findViewById(R.id.text_taskinfo_content); //任务目标内容
		textTaskinfoAll = (TextView) findViewById(R.id.text_taskinfo_all);
		// 子任务的listview
		mlistChild = (MyListView) findViewById(R.id.mlist_child);
		childAdpter = new MyChildAdpter();
		// Rows are bound from subTaskList, which is null until the first successful fetch.
		mlistChild.setAdapter(childAdpter);
		// 点击事件
		mlistChild.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row's is_edit value picks the target: "1" opens the task editor, and any
				// other value opens a new instance of this screen for that sub-task. Both get
				// isCaoGao 1 and the id that getView recorded in childTask for that position. A
				// missing is_edit key throws JSONException, which is logged, and nothing opens.
				try {
					// is_edit为1的跳转编辑页面
					if (subTaskList.getJSONObject(position)
							.getString("is_edit").equals("1")) {
						Intent intent = new Intent(TaskYwcActivity.this,
								WriteTaskActivity.class);
						intent.putExtra("task_id", childTask.get(position));
						intent.putExtra("isCaoGao", 1);
						startActivity(intent);
					} else {
						Intent intent = new Intent(TaskYwcActivity.this,
								TaskYwcActivity.class);
						intent.putExtra("isCaoGao", 1);
						intent.putExtra("task_id", childTask.get(position));
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// 进度的listview
		myListProgress = (MyListView) findViewById(R.id.mylist_progress);
		// Binding this adapter's last row also writes the percentage text and the progress bar.
		progressAdpter = new MyProgressAdpter();
		myListProgress.setAdapter(progressAdpter);

		// 动态listview
		mylistDt = (MyListView) findViewById(R.id.mylist_dt);
		myDtAdpter = new MyDtAdpter();
		mylistDt.setAdapter(myDtAdpter);

		textTaskinfoJjtask = (TextView) findViewById(R.id.text_taskinfo_jjtask);
		textTaskinfoJstask = (TextView) findViewById(R.id.text_taskinfo_jstask);

		llAddpro = (LinearLayout) findViewById(R.id.ll_addpro);
		llSqStop = (LinearLayout) findViewById(R.id.ll_sq_stop);
		llStop = (LinearLayout) findViewById(R.id.ll_stop);
		llAddTime = (LinearLayout) findViewById(R.id.ll_add_time);
		llFinish = (LinearLayout) findViewById(R.id.ll_finish);
		llJjanjs = (LinearLayout) findViewById(R.id.ll_jjanjs);
		llStart = (LinearLayout) findViewById(R.id.ll_start);
		// Report button; its click handler is the only one that opens the action panel.
		llHbTask = (LinearLayout) findViewById(R.id.ll_hbtask);

		// Closes the panel, the mask and the jjanjs row.
		llFinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				llJjanjs.setVisibility(View.GONE);
			}
		});
		// Stop hides the jjanjs row and shows the start row; start (below) does the reverse, so
		// after either click only one of the two rows is visible.
		llStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				llJjanjs.setVisibility(View.GONE);
				llStart.setVisibility(View.VISIBLE);
			}
		});
		llStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llJjanjs.setVisibility(View.VISIBLE);
				llStart.setVisibility(View.GONE);
			}
		});
		// 接受任务
		textTaskinfoJstask.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		// 设置拒绝任务状态
		textTaskinfoJjtask.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reject, add-progress, request-stop and request-delay all open the same reason
				// screen with no extras, then close the panel.
				IntentUtils
						.startActivity(TaskYwcActivity.this,
								RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);

			}
		});
		// 申请新增进度
		llAddpro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils
						.startActivity(TaskYwcActivity.this,
								RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);

			}
		});
		// 申请中止
		llSqStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils
						.startActivity(TaskYwcActivity.this,
								RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);

			}
		});
		// 申请延时
		llAddTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils
						.startActivity(TaskYwcActivity.this,
								RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);

			}
		});
		// 点击回报事件
		llHbTask.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the mask together with the panel so that a tap outside the panel can close
				// it.
				viewMatch.setVisibility(View.VISIBLE);
				llFive.setVisibility(View.VISIBLE);

			}
		});

		// 进度
		textTaskinfoPro = (TextView) findViewById(R.id.text_taskinfo_pro);

		// 动态
		textTaskinfoDt = (TextView) findViewById(R.id.text_taskinfo_dt);
		// 灰色条
		viewTaskinfoLine1 = findViewById(R.id.view_taskinfo_line1);
		// The two underlines show which tab is active; line1 visible means the progress tab is
		// active.
		viewTaskinfoLine2 = findViewById(R.id.view_taskinfo_line2);
		// 进度layout
		llTaskPro = (LinearLayout) findViewById(R.id.ll_task_pro);
		// 进度百分比
		textTaskPre = (TextView) findViewById(R.id.text_task_pre);

		// Takes a value from 0 to 100, set by the progress adapter or reset to 0 when there are no
		// progress entries.
		bar = (ProgressBar) findViewById(R.id.progressBar);

		// 进度的点击事件
		textTaskinfoPro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when the events tab is active (line1 GONE); tapping the tab that is
				// already active does nothing.
				if (viewTaskinfoLine1.getVisibility() == View.GONE) {
					llTaskPro.setVisibility(View.VISIBLE);
					textTaskinfoPro.setTextColor(Color.parseColor("#333333"));
					viewTaskinfoLine1.setVisibility(View.VISIBLE);
					textTaskinfoDt.setTextColor(Color.parseColor("#9491a1"));
					viewTaskinfoLine2.setVisibility(View.GONE);
					myListProgress.setVisibility(View.VISIBLE);
					mylistDt.setVisibility(View.GONE);
					viewTaskinfoDt.setVisibility(View.VISIBLE);
				}
			}
		});
		// 动态的点击事件
		textTaskinfoDt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mirror check: it switches only when the progress tab is active, hiding the
				// progress block and the percentage layout.
				if (viewTaskinfoLine1.getVisibility() == View.VISIBLE) {
					llTaskPro.setVisibility(View.GONE);
					textTaskinfoPro.setTextColor(Color.parseColor("#9491a1"));
					viewTaskinfoLine1.setVisibility(View.GONE);
					textTaskinfoDt.setTextColor(Color.parseColor("#333333"));
					viewTaskinfoLine2.setVisibility(View.VISIBLE);
					myListProgress.setVisibility(View.GONE);
					mylistDt.setVisibility(View.VISIBLE);
					viewTaskinfoDt.setVisibility(View.GONE);
				}
			}
		});
		// 显示图片
		topbarImage = (Topbar) findViewById(R.id.topbar_show_image);
		// Back closes the viewer and brings back the main layout; the right button has no action.
		topbarImage.setOnTopbarClickListener(new topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			@Override
			public void leftClick() {
				rlShow.setVisibility(View.GONE);
				llLog.setVisibility(View.VISIBLE);

			}
		});
		pager = (ViewPager) findViewById(R.id.vp_show);
		// Not set on the pager here; the grid's click handler attaches it just before showing a
		// page.
		pagerAdapter = new MyPagerAdapter();

	}
	//检测内容行数用的
	private void anAction(){
		// 准备获取行数工具
		 getLine = new GetLines();

		// 开始获取行数
		 
		 getLine.getLines(textTaskinfoContent, new GetLines.OnGetLinesListener() {
			

				// Receives the content's rendered line count, which anAction requests after the
				// text is set.
				@Override
				public void onSuccess(final int lines) {
					System.out.println("lineslineslineslineslineslineslineslineslineslineslineslineslineslines"+lines);
					// Over four lines, the content is capped at four and the toggle is shown; for
					// example, 7 lines show as 4 until the toggle expands them to 7. At four lines
					// or fewer, the cap equals the real count and the toggle is hidden.
					if (lines > 4) {
						textTaskinfoAll.setText("全文");
						textTaskinfoContent.setMaxLines(4);
						textTaskinfoAll.setVisibility(View.VISIBLE);
						System.out.println("设置成四行");
					} else {
						textTaskinfoContent.setMaxLines(lines);
						textTaskinfoAll.setVisibility(View.GONE);
						System.out.println("设置成四行"+lines);
					}
					// The listener is set again on every count, so it captures the latest lines
					// value. The direction depends on the current label text, so the label and the
					// cap always flip together.
					textTaskinfoAll.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (textTaskinfoAll.getText().equals("全文")) {
								textTaskinfoAll.setText("收回");
								textTaskinfoContent.setMaxLines(lines);
							} else {
								textTaskinfoAll.setText("全文");
								textTaskinfoContent.setMaxLines(4);
							}
						}
					});
				}
			});

		 
	}

	/**
	 * Emptying imgPool and notifying both image adapters means the grid and pager hold no stale
	 * URLs while the screen is not visible; onResume rebuilds the pool with a new fetch.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		imgPool.clear();
		// 图片清空了,通知图片表格和大图
		adapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * The refresh interface's callbacks do nothing; data reloads only through onResume.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Refetches on every return, so deletes, edits or sub-task changes made in screens opened from
	 * here show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Creates a new list that getTaskInfo immediately replaces again; the adapters always read
		// whatever list the field holds at call time.
		imgPool = new ArrayList<String>();
		getTaskInfo();
	}

	// 获取详细任务信息
	private void getTaskInfo() {
		imgPool = new ArrayList<String>();
		// A loading dialog is shown here; both the failure path and the success path close it.
		showDialog();
		// Query parameters: the action name, device id, IP, app version, platform and the stored
		// user id. The arguments value is a JSON string built by hand, so task_id 42 becomes
		// {"task_id":"42"}.
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "show");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments", "{\"task_id\":\"" + task_id + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://api.oa.example/interface_app/task_interface.php",
				loginPara, new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// Failure shows its toast and closes the dialog inside runOnUiThread, so
						// both happen on the main thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ToastUtils.show(TaskYwcActivity.this, "网络错误");
								closeDialog();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							System.out.println(t.toString());
							// 返回的json对象
							infoResule = new JSONObject(t.toString());
							// 账号在别处登录,回到登录页
							if (infoResule.getString("error").equals("2")) {
								Intent intent = new Intent(
										TaskYwcActivity.this,
										LoginActivity.class);
								// NEW_TASK together with CLEAR_TASK leaves the login screen as the
								// only activity in the task; the stored preferences are then
								// cleared.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								TaskYwcActivity.this.startActivity(intent);
								TaskYwcActivity.this.finish();
								PrefUtils.clear(TaskYwcActivity.this);
								ToastUtils.show(TaskYwcActivity.this,
										"您的账号已在别处登录,请重新登录");
							}
							// 整个task任务的对象
							task = infoResule.getJSONObject("body")
									.getJSONObject("task");
							try {
								// A missing or malformed pics array throws, and the broad catch
								// skips only the image step, so the lists below still load. With 6
								// pics, imgPool gets 6 URLs, the label shows the total of 6 and
								// the grid shows 4.
								pics = task.getJSONArray("pics");
								if (pics.length() > 0) {
									for (int i = 0; i < pics.length(); i++) {
										imgPool.add(pics.getJSONObject(i)
												.getString("url"));
									}
								}
								if (imgPool.size() > 4) {
									taskImageNum.setVisibility(View.VISIBLE);
									taskImageNum.setText("共" + imgPool.size()
											+ "张");
								} else {
									taskImageNum.setVisibility(View.GONE);
								}
								// With no images, the centre divider is hidden.
								if (imgPool.size() == 0) {
									viewTaskinfoCenter.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								// 没有图片时忽略
							}

							// 子任务的数组
							subTaskList = infoResule.getJSONObject("body")
									.getJSONArray("sub_task_list");
							// childTask is cleared before the adapters rebind, so sub-task ids are
							// recorded again from the new subTaskList. If sub_task_list,
							// task_log_list or task_event_list is missing, a JSONException jumps
							// to the outer catch and nothing on the screen is updated.
							childTask.clear();
							// 进度列表
							taskLogList = infoResule.getJSONObject("body")
									.getJSONArray("task_log_list");
							// 动态列表
							taskEventList = infoResule.getJSONObject("body")
									.getJSONArray("task_event_list");

							// The UI is filled only when error is "0"; any other code shows a
							// failure toast, although the arrays above are already replaced.
							if (infoResule.getString("error").equals("0")) {
								textTaskinfoName.setText(task.getString("title"));
								textTaskinfoFb.setText("发布人："
										+ task.getString("user_name"));
								textTaskinfoDo.setText("执行人："
										+ task.getString("to_user_name"));
								// Status codes "0" to "5" each set a label; "0" is shown in red
								// and the others in one shared colour. Any other code leaves the
								// previous label and colour.
								String statue = task.getString("status");
								if (statue.equals("0")) {
									textTaskinfoStates.setTextColor(Color
											.parseColor("#e60012"));
									textTaskinfoStates.setText("未接受");
								} else if (statue.equals("1")) {
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("进行中");
								} else if (statue.equals("2")) {
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("暂停");
								} else if (statue.equals("3")) {
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("已中止");
								} else if (statue.equals("4")) {
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("待审核");
								} else if (statue.equals("5")) {
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("已完成");
								}

								textTaskinfoStart.setText(task
										.getString("start_time"));
								textTaskinfoEnd.setText(task
										.getString("end_time"));
								textTaskinfoContent.setText(task
										.getString("content"));
								// Runs after setText so that the line count measures the new
								// content.
								anAction();

								// The percentage is otherwise written only when the last progress
								// row binds, so an empty list would keep the old value; this sets
								// it to 0%.
								if (taskLogList.length() == 0) {
									textTaskPre.setText("0%");
									bar.setProgress(0);
								}

								// Notifies all five adapters after every field they read has been
								// replaced.
								adapter.notifyDataSetChanged();
								pagerAdapter.notifyDataSetChanged();
								// 子任务的适配器
								childAdpter.notifyDataSetChanged();
								// 进度的适配器
								progressAdpter.notifyDataSetChanged();
								// 动态的适配器
								myDtAdpter.notifyDataSetChanged();
							} else {
								ToastUtils.show(TaskYwcActivity.this,
										"获取任务详细列表失败");
							}
							System.out.println(t.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	// 子任务的适配器
	class MyChildAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero before the first fetch, because subTaskList starts as null.
			return subTaskList == null ? 0 : subTaskList.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(TaskYwcActivity.this,
						R.layout.item_child_mylist, null);
				holder = new ViewHolder();
				// 编号
				holder.num = (TextView) convertView
						.findViewById(R.id.text_child_num);
				// 标题
				holder.title = (TextView) convertView
						.findViewById(R.id.text_child_title);
				// 执行人名
				holder.name = (TextView) convertView
						.findViewById(R.id.text_child_name);
				// 子任务状态
				holder.state = (TextView) convertView
						.findViewById(R.id.text_child_state);
				// 底下的线
				holder.viewChildLine = convertView
						.findViewById(R.id.view_child_line);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// 如果为最后一行,隐藏底下的线
				if (position == subTaskList.length() - 1) {
					holder.viewChildLine.setVisibility(View.GONE);
				}
				// Row numbers start at 1, so position 0 shows 1.
				holder.num.setText(position + 1 + "");
				holder.title.setText(subTaskList.getJSONObject(position)
						.getString("title"));
				// Shows the assignee and the end time, separated by two spaces.
				holder.name.setText(subTaskList.getJSONObject(position)
						.getString("to_user_name") + "  "+ subTaskList.getJSONObject(position).getString("end_time"));
				// 子任务状态
				String state = subTaskList.getJSONObject(position).getString(
						"status");
				// Uses the same status code to label mapping as the header, without colours; an
				// unknown code leaves the recycled row's old label.
				if (state.equals("0")) {
					holder.state.setText("未接受");
				} else if (state.equals("1")) {
					holder.state.setText("进行中");
				} else if (state.equals("2")) {
					holder.state.setText("暂停");
				} else if (state.equals("3")) {
					holder.state.setText("已中止");
				} else if (state.equals("4")) {
					holder.state.setText("待审核");
				} else if (state.equals("5")) {
					holder.state.setText("已完成");
				}

				//按行的位置记下子任务的id,行重复或乱序绑定也不错位
				while (childTask.size() <= position) childTask.add(null);
				childTask.set(position, subTaskList.getJSONObject(position).getString(
						"task_id"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			// 编号，标题，执行人名字，子任务状态，底部线
			TextView num;
			TextView title;
			TextView name;
			TextView state;
			View viewChildLine;
		}
	}

	// 进度的适配器
	class MyProgressAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero until the first fetch assigns taskLogList.
			return taskLogList == null ? 0 : taskLogList.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(TaskYwcActivity.this,
						R.layout.item_taskinfo_progress, null);
				holder = new ViewHolder();
				// 内容
				holder.name = (TextView) convertView
						.findViewById(R.id.text_progress_name);
				// 进度是否完成图片
				holder.yes = (ImageView) convertView
						.findViewById(R.id.image_progress_no);
				// 进度内容
				holder.content = (TextView) convertView
						.findViewById(R.id.text_progress_content);
				// 更新
				holder.update = (TextView) convertView
						.findViewById(R.id.text_progress_update);
				// 删除
				holder.delete = (TextView) convertView
						.findViewById(R.id.text_progress_delete);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == taskLogList.length()) {
				holder.bottom.setBackgroundColor(Color.parseColor("#00000000"));
			}
			try {
				holder.name.setText(taskLogList.getJSONObject(position)
						.getString("title"));
				holder.content.setText(taskLogList.getJSONObject(position)
						.getString("content"));
				//开始都先将pre设置成0,防止出现错误
				if (position==0) {
					pre=0;
				}
				// 进度完成与否
				if (taskLogList.getJSONObject(position).getString("status")
						.equals("0")) {
					holder.yes.setImageResource(R.drawable.no);
					holder.content.setTextColor(Color.parseColor("#6c6670"));
				} else {
					holder.content.setTextColor(Color.parseColor("#9491a1"));
					pre++;
					holder.yes.setImageResource(R.drawable.yes);
				}
				// 设置进度比例
				if (position==taskLogList.length()-1) {
					// 按数据重数已完成的计划,只重绘最后一行也不会多算
					pre = 0;
					// The count is rebuilt from the data instead of trusting pre, which depends on
					// which rows happened to bind and in what order.
					for (int i = 0; i < taskLogList.length(); i++) {
						if (!taskLogList.getJSONObject(i).getString("status").equals("0")) pre++;
					}
					// The float casts avoid integer division. For example, 2 done out of 5 gives
					// 2/5*100 = 40, so the text shows 40%; with ints, 2/5 would be 0.
					float pre1 = (float)pre;
					float taskloglist = (float)taskLogList.length();
					textTaskPre.setText((int)(pre1/taskloglist*100)+"%");
					bar.setProgress((int)(pre1/taskloglist*100));
					System.out.println("(int)(pre/taskLogList.length()*100)(int)(pre/taskLogList.length()*100)"+(int)((pre1/taskloglist)*100));
				}
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 不可见
			holder.update.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);

			return convertView;
		}

		class ViewHolder {
			TextView name;
			ImageView yes;
			ImageView circle;
			TextView content;
			TextView update;
			TextView delete;
			View top;
			View bottom;
		}
	}

	// 动态的适配器
	class MyDtAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero until the first fetch assigns taskEventList.
			return taskEventList == null ? 0 : taskEventList.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {

				convertView = View.inflate(TaskYwcActivity.this,
						R.layout.showann_item, null);
				holder = new ViewHolder();
				// 发布人
				holder.name = (TextView) convertView
						.findViewById(R.id.text_show_name);
				// 发布时间
				holder.time = (TextView) convertView
						.findViewById(R.id.text_show_time);
				// 内容
				holder.content = (TextView) convertView
						.findViewById(R.id.text_show_content);
				// 头像
				holder.head = (CircleImageView) convertView
						.findViewById(R.id.circleimage_shoeann);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// 头像
				bitmapUtils2
						.display(holder.head, taskEventList.getJSONObject(
								position).getString("headimgurl"),
								R.drawable.test);
				holder.name.setText(taskEventList.getJSONObject(position)
						.getString("user_name"));
				holder.time.setText(taskEventList.getJSONObject(position)
						.getString("time"));
				holder.content.setText(taskEventList.getJSONObject(position)
						.getString("content"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			CircleImageView head;
			TextView name;
			TextView time;
			TextView content;
		}
	}

	/**
	 * The main topbar's back button closes this screen; its right button has no action.
	 */
	class TopbarLogListener implements topbarCilkListener {

		@Override
		public void rightClick() {

		}

		@Override
		public void leftClick() {
			finish();

		}

	}

	/**
	 * One pager page per URL in imgPool, in the same order as the grid, so a grid index is also a
	 * page index.
	 */
	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgPool.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh, with no reuse; destroyItem removes it from the
			// container again.
			View view = View
					.inflate(TaskYwcActivity.this, R.layout.pager_show_image,
							null);
			ImageView image = (ImageView) view
					.findViewById(R.id.image_show_image);
			View view1 = view.findViewById(R.id.view_show);
			// A tap on the page's overlay view closes the viewer.
			view1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					rlShow.setVisibility(View.GONE);
					llLog.setVisibility(View.VISIBLE);

				}
			});
			bitmapUtils.display(image, imgPool.get(position));
			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Grid of thumbnails that shows at most the first four URLs in imgPool.
	 */
	public class TaskInfoAdapter extends BaseAdapter {
		// 显示的图片不超过4张
		@Override
		public int getCount() {
			// Returns the smaller of the pool size and 4: 3 URLs give 3 cells, 6 URLs give 4, and
			// a null pool gives 0.
			int i;
			if (imgPool == null) {
				i = 0;
			} else if (imgPool.size() < 4) {
				i = imgPool.size();
			} else
				i = 4;
			return i;
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int arg0, View convertView, ViewGroup arg2) {

			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(TaskYwcActivity.this,
						R.layout.gridview_log_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.iv_gridview_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// FIT_XY stretches each image to fill its cell, whatever its aspect ratio.
			viewHolder.mImageView.setScaleType(ScaleType.FIT_XY);
			bitmapUtils.display(viewHolder.mImageView, imgPool.get(arg0));
			// 点击显示图片
			viewHolder.mImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (imgPool.size() > 0 && imgPool.size() > 0) {
						pager.setAdapter(pagerAdapter);
						pager.setCurrentItem(arg0);
						llLog.setVisibility(View.GONE);
						rlShow.setVisibility(View.VISIBLE);
					}
				}
			});

			return convertView;
		}

		public class ViewHolder {
			private ImageView mImageView;
		}
	}
	
	/**
	 * Running count of done progress entries; it is reset at row 0 and recounted from the data
	 * when the last row binds.
	 */
	private int pre = 0;
	/**
	 * Report button; tapping it shows the action panel and the mask.
	 */
	private LinearLayout llHbTask;
}
