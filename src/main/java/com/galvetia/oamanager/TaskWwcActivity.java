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
import com.galvetia.oamanager.entity.GetLines.OnGetLinesListener;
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

public class TaskWwcActivity extends BaseActivity implements IXListViewListener{
	private BitmapUtils bitmapUtils;
	private MyChildAdpter childAdpter;
	private MyProgressAdpter progressAdpter;
	
	/**
	 * Picture URLs of the task, filled by getTaskInfo. The grid shows at most the first four and
	 * the pager shows all of them. It is replaced by a new list before every reload so URLs are
	 * not appended a second time.
	 */
	private ArrayList<String> imgPool = new ArrayList<String>();
	private String task_id;
	private Topbar topbarLog;
	private LinearLayout llStart;
	private GridView gvTaskinfoImage;
	private MyBitmapUtils bitmapUtils2 = new MyBitmapUtils();
	/**
	 * Sub-task ids indexed by row position. MyChildAdpter.getView writes them and the row click
	 * handler reads them. They are cleared on each reload.
	 */
	private ArrayList<String> childTask = new ArrayList<String>();
	/**
	 * Count of finished plan entries, rebuilt when the last plan row is bound. It drives the
	 * percent text and the progress bar.
	 */
	private int pre = 0;
	/**
	 * These response parts are static, so one copy is shared by every instance of this activity.
	 * Each successful show response replaces them before the adapters are notified.
	 */
	public static JSONObject task;
	public static JSONArray pics;
	public static JSONArray subTaskList;
	public static JSONArray taskLogList;
	public static JSONArray taskEventList;
	public static JSONArray todos;
	private TextView taskImageNum;
	/**
	 * Last parsed response of the show request; its body holds the task, the lists and type_1.
	 */
	public static JSONObject infoResule;
	private TextView textTaskinfoPro;
	private TextView textTaskinfoDt;
	private View viewTaskinfoLine1;
	private View viewTaskinfoLine2;
	private MyListView myListProgress;
	private TextView textTaskinfoCancel;
	private TextView textTaskinfoDel;
	private MyPagerAdapter pagerAdapter;
	private ViewPager pager;
	private LinearLayout rlShow;
	private RelativeLayout llLog;
	private MyListView mlistChild;
	private MyDtAdpter myDtAdpter;
	private MyListView mylistDt;
	private TaskInfoAdapter adapter;
	private LinearLayout llAddTimeC;
	private LinearLayout llFinishC;
	private LinearLayout llStop;
	private LinearLayout llAddTime;
	private LinearLayout llFinish;
	private LinearLayout llSqStop;
	private LinearLayout llAddpro;
	private LinearLayout llStopC;
	private LinearLayout llSqStopC;
	private LinearLayout llAddproC;
	private View viewTaskinfoDt;
	private LinearLayout llFive;
	private LinearLayout llFivec;
	private LinearLayout llHbTask;
	private LinearLayout llHb;
	private View viewMatch;
	private TextView textTaskinfoName;
	private TextView textTaskinfoFb;
	private TextView textTaskinfoDo;
	private TextView textTaskinfoStates;
	private TextView textTaskinfoStart;
	private TextView textTaskinfoEnd;
	private TextView textTaskinfoContent;
	private View viewDialog;
	private View viewTaskinfoTop;
	private View viewTaskinfoCenter;
	private View viewTaskinfoBottom;
	private RelativeLayout rlDialog;
	private RelativeLayout rlTaskinfoHead;
	private Topbar topbarImage;
	private LinearLayout llTaskPro;
	private LinearLayout llJjanjs;
	private TextView textTaskinfoAll;
	/**
	 * Data is not loaded here but in onResume, so the task is fetched again every time this screen
	 * comes back to the front.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_info);
		bitmapUtils = new BitmapUtils(this);
		// If the extra is missing, task_id is null, and string concatenation then puts the text
		// null into every request's arguments.
		task_id = getIntent().getStringExtra("task_id");
		initView();
	}

	private TextView textTaskinfoJstask;
	private TextView textTaskinfoJjtask;
	private TextView textTaskPre;
	private ProgressBar bar;
	
	/**
	 * Binds the views and registers every listener. The pager adapter is created here but is
	 * attached to the pager only when a thumbnail is tapped.
	 */
	private void initView() {
		taskImageNum = (TextView) findViewById(R.id.task_image_num);
		
		topbarLog = (Topbar) findViewById(R.id.topbar_taskinfo);
		topbarLog.setOnTopbarClickListener(new TopbarLogListener());
		viewTaskinfoTop = findViewById(R.id.view_taskinfo_top);
		viewTaskinfoTop.setVisibility(View.GONE);
		viewTaskinfoCenter = findViewById(R.id.view_taskinfo_center);
		viewTaskinfoBottom = findViewById(R.id.view_taskinfo_bottom);
		viewTaskinfoDt = findViewById(R.id.view_taskinfo_dt);
		
		viewDialog = findViewById(R.id.view_dialog);
		rlDialog = (RelativeLayout) findViewById(R.id.rl_dialog);
		//弹出框
		rlTaskinfoHead= (RelativeLayout) findViewById(R.id.rl_taskinfo_head);
		viewMatch = findViewById(R.id.view_match);
		llFive = (LinearLayout) findViewById(R.id.ll_five);
		llFivec = (LinearLayout) findViewById(R.id.ll_fiveC);
		// The backdrop is shared by both menus, so tapping it hides both of them together with
		// itself.
		viewMatch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				llFive.setVisibility(View.GONE);
				llFivec.setVisibility(View.GONE);
				viewMatch.setVisibility(View.GONE);
			}
		});
		// Tapping the head area opens the delete dialog and its dim background; tapping the
		// background or cancel closes them again.
		rlTaskinfoHead.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewDialog.setVisibility(View.VISIBLE);
				rlDialog.setVisibility(View.VISIBLE);
			}
		});
		viewDialog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
			}
		});
		textTaskinfoCancel = (TextView) findViewById(R.id.text_taskinfo_cancel);
		textTaskinfoDel = (TextView) findViewById(R.id.text_taskinfo_del);
		textTaskinfoCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
			}
		});
		// Closes the dialog first, then opens the delete screen with type die and this task's id.
		textTaskinfoDel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
				//跳转到删除任务
				Intent intent = new Intent(TaskWwcActivity.this, DelTaskActivity.class);
				intent.putExtra("type", "die");
				intent.putExtra("task_id", task_id);
				startActivity(intent);
			}
		});
		// The grid adapter reads imgPool each time it is asked, so it shows whatever list the
		// field holds at that moment.
		adapter = new TaskInfoAdapter();
		gvTaskinfoImage = (GridView) findViewById(R.id.gv_taskinfo_image);
		gvTaskinfoImage.setAdapter(adapter);
		//上部布局
		llLog = (RelativeLayout) findViewById(R.id.rl_task_info);
		rlShow = (LinearLayout) findViewById(R.id.rl_show);
		rlShow.setVisibility(View.GONE);
		textTaskinfoName = (TextView) findViewById(R.id.text_taskinfo_name);
		textTaskinfoFb = (TextView) findViewById(R.id.text_taskinfo_fb);
		textTaskinfoDo = (TextView) findViewById(R.id.text_taskinfo_do);
		textTaskinfoStates = (TextView) findViewById(R.id.text_taskinfo_states);
		textTaskinfoStart = (TextView) findViewById(R.id.text_taskinfo_start);
		textTaskinfoEnd = (TextView) findViewById(R.id.text_taskinfo_end);
		textTaskinfoContent = (TextView) findViewById(R.id.text_taskinfo_content);
		textTaskinfoAll = (TextView) findViewById(R.id.text_taskinfo_all);
		
		mlistChild = (MyListView) findViewById(R.id.mlist_child);
		childAdpter = new MyChildAdpter();
		mlistChild.setAdapter(childAdpter);
		// Reads is_edit from subTaskList but takes the id from childTask. Both are indexed by
		// position, and a row can only be tapped after getView has bound it and stored its id.
		// is_edit equal to 1 opens the draft editor with isCaoGao 1; any other value opens the
		// task detail screen. If is_edit is missing, the JSONException is printed and nothing
		// opens.
		mlistChild.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					//需要判断草稿箱里面的东西,点击之后是否跳转到草稿箱里面,如果已发布任务直接跳转到任务详情里面
					if(subTaskList.getJSONObject(position).getString("is_edit").equals("1")){
						Intent intent = new Intent(TaskWwcActivity.this,WriteTaskActivity.class);
						intent.putExtra("isCaoGao", 1);
						intent.putExtra("task_id", childTask.get(position));
						startActivity(intent);
					}else{
						Intent intent = new Intent(TaskWwcActivity.this,TaskYwcActivity.class);
						intent.putExtra("task_id", childTask.get(position));
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		myListProgress = (MyListView) findViewById(R.id.mylist_progress);
		progressAdpter = new MyProgressAdpter();
		myListProgress.setAdapter(progressAdpter);
		mylistDt = (MyListView) findViewById(R.id.mylist_dt);
		myDtAdpter = new MyDtAdpter();
		mylistDt.setAdapter(myDtAdpter);
		
		textTaskinfoJjtask = (TextView) findViewById(R.id.text_taskinfo_jjtask);
		textTaskinfoJstask = (TextView) findViewById(R.id.text_taskinfo_jstask);
		//添加进度
		llAddpro = (LinearLayout) findViewById(R.id.ll_addpro);
		//申请中止
		llSqStop = (LinearLayout) findViewById(R.id.ll_sq_stop);
		//中止
		llStop = (LinearLayout) findViewById(R.id.ll_stop);
		//添加时间
		llAddTime = (LinearLayout) findViewById(R.id.ll_add_time);
		//完成
		llFinish = (LinearLayout) findViewById(R.id.ll_finish);
		
		//添加进度
		llAddproC = (LinearLayout) findViewById(R.id.ll_addproC);
		//申请中止
		llSqStopC = (LinearLayout) findViewById(R.id.ll_sq_stopC);
		//中止
		llStopC = (LinearLayout) findViewById(R.id.ll_stopC);
		//添加时间
		llAddTimeC = (LinearLayout) findViewById(R.id.ll_add_timeC);
		//完成
		llFinishC = (LinearLayout) findViewById(R.id.ll_finishC);
		
		//接收拒绝
		llJjanjs = (LinearLayout) findViewById(R.id.ll_jjanjs);
		// llStart resumes a paused task; llHbTask and llHb open the two menus.
		llStart = (LinearLayout) findViewById(R.id.ll_start);
		llHbTask = (LinearLayout) findViewById(R.id.ll_hbtask);
		llHb = (LinearLayout) findViewById(R.id.ll_hb);
		// The buttons whose names end in C belong to the llFivec menu that llHb opens. Each one
		// hides that menu and the backdrop before leaving the screen.
		llAddproC.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFivec.setVisibility(View.GONE);
				//跳转到添加计划界面并且传id过去
				Intent intent = new Intent(TaskWwcActivity.this,AddTaskJhActivity.class);
				intent.putExtra("id", task_id);
				startActivity(intent);
			}
		});
		// The reason screen takes a type code: 2 here, 3 for adding time and 0 for rejecting. It
		// also gets the task id.
		llSqStopC.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFivec.setVisibility(View.GONE);
				//跳转到理由界面,并传类型和id
				Intent intent = new Intent(TaskWwcActivity.this,TaskReasonActivity.class);
				intent.putExtra("id", task_id);
				intent.putExtra("type", "2");
				startActivity(intent);
			}
		});
		// Pauses the task through okTask with code 1.
		llStopC.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				okTask("1");
			}
		});
		llAddTimeC.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFivec.setVisibility(View.GONE);
				//跳转到理由界面,并传类型和id
						Intent intent = new Intent(TaskWwcActivity.this,TaskReasonActivity.class);
				intent.putExtra("id", task_id);
				intent.putExtra("type", "3");
				startActivity(intent);
			}
		});
		// Finishes the task through okTask with code 2. okTask refuses this while the plan
		// progress bar is below 100.
		llFinishC.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				okTask("2");
			}
		});
		
		// Only closes the menu and hides accept/reject; no request is sent.
		llFinish.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				llJjanjs.setVisibility(View.GONE);
			}
		});
		// Closes the menu and shows llStart without sending a request.
		llStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				llJjanjs.setVisibility(View.GONE);
				llStart.setVisibility(View.VISIBLE);
			}
		});
		// Code 3 sends goon_task. On success okTask hides this button again.
		llStart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				okTask("3");
			}
		});
		
		textTaskinfoJstask.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//接受任务
				okTask("0");
			}
		});
		// Rejection needs a reason, so it opens the reason screen with type 0 instead of calling
		// okTask.
		textTaskinfoJjtask.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//跳转到理由界面,并传类型和id
				Intent intent = new Intent(TaskWwcActivity.this,TaskReasonActivity.class);
				intent.putExtra("type", "0");
				intent.putExtra("id", task_id);
				startActivity(intent);
			}
		});
		// The three llFive entries all open the same reason screen with no extras, then close the
		// menu.
		llAddpro.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//跳转到申请理由
				IntentUtils.startActivity(TaskWwcActivity.this, RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
			}
		});
		llSqStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//跳转到申请理由
				IntentUtils.startActivity(TaskWwcActivity.this, RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
			}
		});
		llAddTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//跳转到申请理由
				IntentUtils.startActivity(TaskWwcActivity.this, RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
			}
		});
		// llHbTask opens the llFive menu and llHb opens the llFivec menu, each over the shared
		// backdrop.
		llHbTask.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewMatch.setVisibility(View.VISIBLE);
				llFive.setVisibility(View.VISIBLE);
			}
		});
		llHb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewMatch.setVisibility(View.VISIBLE);
				llFivec.setVisibility(View.VISIBLE);
			}
		});
		
		//任务计划
		textTaskinfoPro = (TextView) findViewById(R.id.text_taskinfo_pro);
		textTaskinfoDt = (TextView) findViewById(R.id.text_taskinfo_dt);
		viewTaskinfoLine1 = findViewById(R.id.view_taskinfo_line1);
		viewTaskinfoLine2 = findViewById(R.id.view_taskinfo_line2);
		llTaskPro = (LinearLayout) findViewById(R.id.ll_task_pro);
		textTaskPre = (TextView) findViewById(R.id.text_task_pre);
		bar = (ProgressBar) findViewById(R.id.progressBar);
		// The visibility of viewTaskinfoLine1 is the tab state. This tab acts only while its
		// underline is hidden, so a repeated tap on the active tab changes nothing. It shows the
		// plan list and the progress block and hides the events list.
		textTaskinfoPro.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(viewTaskinfoLine1.getVisibility()==View.GONE){
					llTaskPro.setVisibility(View.VISIBLE);
					textTaskinfoPro.setTextColor(Color.parseColor("#333333"));
					viewTaskinfoLine1.setVisibility(View.VISIBLE);
					textTaskinfoDt.setTextColor(Color.parseColor("#9491a1"));
					viewTaskinfoLine2.setVisibility(View.GONE);
					//任务进度
					myListProgress.setVisibility(View.VISIBLE);
					//动态
					mylistDt.setVisibility(View.GONE);
					viewTaskinfoDt.setVisibility(View.VISIBLE);
				}
				
			}
		});
		// Mirror of the plan tab. It acts only while the plan tab is active, then shows the events
		// list and hides the plan list, the progress block and viewTaskinfoDt.
		textTaskinfoDt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(viewTaskinfoLine1.getVisibility()==View.VISIBLE){
					llTaskPro.setVisibility(View.GONE);
					textTaskinfoPro.setTextColor(Color.parseColor("#9491a1"));
					viewTaskinfoLine1.setVisibility(View.GONE);
					textTaskinfoDt.setTextColor(Color.parseColor("#333333"));
					viewTaskinfoLine2.setVisibility(View.VISIBLE);
					//任务进度
					myListProgress.setVisibility(View.GONE);
					//动态
					mylistDt.setVisibility(View.VISIBLE);
					viewTaskinfoDt.setVisibility(View.GONE);
				}
				
			}
		});
		//显示大图
		topbarImage = (Topbar) findViewById(R.id.topbar_show_image);
		// The left button of the image viewer's bar swaps back from rlShow to the detail layout;
		// the right button does nothing.
		topbarImage.setOnTopbarClickListener(new topbarCilkListener() {
			
			public void rightClick() {
				
			}
			
			public void leftClick() {
				rlShow.setVisibility(View.GONE);
				llLog.setVisibility(View.VISIBLE);
			}
		});
		pager = (ViewPager) findViewById(R.id.vp_show);
		pagerAdapter = new MyPagerAdapter();
	}

	private GetLines getLine;
	/**
	 * GetLines reports the line count of textTaskinfoContent through its listener. More than four
	 * lines collapses the text to four and shows the toggle; otherwise every line is shown and the
	 * toggle is hidden. For 7 lines: max 4 with 全文 shown, a tap gives 收回 and max 7, another tap
	 * goes back to 4. It must run after the content text is set, and each call registers a new
	 * toggle listener that uses the latest count.
	 */
	private void anAction(){
		getLine = new GetLines();
		getLine.getLines(textTaskinfoContent, new OnGetLinesListener() {
			
			public void onSuccess(final int lines) {
				if(lines>4){
					textTaskinfoAll.setText("全文");
					textTaskinfoContent.setMaxLines(4);
					textTaskinfoAll.setVisibility(View.VISIBLE);
				}else{
					textTaskinfoContent.setMaxLines(lines);
					textTaskinfoAll.setVisibility(View.GONE);
				}
				textTaskinfoAll.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						if(textTaskinfoAll.getText().equals("全文")){
							textTaskinfoAll.setText("收回");
							textTaskinfoContent.setMaxLines(lines);
						}else{
							textTaskinfoAll.setText("全文");
							textTaskinfoContent.setMaxLines(4);
						}
					}
				});
			}
		});
	}
	/**
	 * Empties the picture list and tells both image adapters. A ViewPager expects
	 * notifyDataSetChanged whenever its adapter's count changes.
	 */
	protected void onStop() {
		super.onStop();
		imgPool.clear();
		// 图片清空了,通知图片表格和大图
		adapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
	}
	public void onRefresh() {
		
	}
	public void onLoadMore() {
		
	}

	/**
	 * Starts from a new picture list so the reload does not add URLs to old ones, then fetches the
	 * task.
	 */
	protected void onResume() {
		super.onResume();
		imgPool = new ArrayList<String>();
		getTaskInfo();
	}
	/**
	 * Sends the show request. Every call here sends the same device, ip, version, platform and
	 * stored user id fields, and arguments is a JSON string built by concatenation around task_id.
	 * The user id defaults to an empty string when none is stored.
	 */
	private void getTaskInfo() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "show");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "",this));
		loginPara.put("arguments", "{\"task_id\":\""+task_id+"\"}");
		FinalHttp fh = new FinalHttp();
		// The failure callback posts its toast and dialog close through runOnUiThread.
		fh.get("http://oa.example/interface_app/task_interface.php", loginPara, new AjaxCallBack<Object>(){
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {
					public void run() {
						ToastUtils.show(TaskWwcActivity.this, "网络错误");
						closeDialog();
					}
				});
				
			}
			// Error 2 means the account is logged in elsewhere. It opens the login screen as a new
			// task with the old stack cleared, ends this screen and clears the stored preferences.
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					System.out.println(t.toString());
					infoResule = new JSONObject(t.toString());
					if(infoResule.getString("error").equals("2")){
						Intent intent = new Intent(TaskWwcActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(TaskWwcActivity.this);
						ToastUtils.show(TaskWwcActivity.this, "您的账号已在别处登录,请重新登录");
					}
					// body.task is required. If it is missing, a JSONException skips everything
					// below to the catch and leaves the screen as it was.
					task = infoResule.getJSONObject("body").getJSONObject("task");
					// Picture errors are caught and ignored here, so a missing or bad pics array
					// still lets the sub-task, log and event lists load. With 6 pictures the
					// counter reads 共6张 while the grid shows 4. With 3 the counter is hidden, and
					// with 0 the picture area is hidden.
					try {
					pics = task.getJSONArray("pics");
					if(pics.length()>0){
						for (int i = 0; i < pics.length(); i++) {
							imgPool.add(pics.getJSONObject(i).getString("url"));
						}
					}
					if(imgPool.size()>4){
						taskImageNum.setVisibility(View.VISIBLE);
						taskImageNum.setText("共"+imgPool.size()+"张");
					}else{
						taskImageNum.setVisibility(View.GONE);
					}
					if(imgPool.size()==0){
						viewTaskinfoCenter.setVisibility(View.GONE);
					}
					} catch (Exception e) {
					}
					// Unlike pics, these four arrays are required; a missing one aborts the rest
					// of the parse.
					subTaskList = infoResule.getJSONObject("body").getJSONArray("sub_task_list");
					// Cleared so that binding the rows writes the new sub-task ids by position
					// again.
					childTask.clear();
					taskLogList = infoResule.getJSONObject("body").getJSONArray("task_log_list");
					taskEventList = infoResule.getJSONObject("body").getJSONArray("task_event_list");
					todos = infoResule.getJSONObject("body").getJSONArray("todos");
					// The views are filled only when error is 0. Any other value shows a failure
					// toast, but the static arrays above have already been replaced.
					if(infoResule.getString("error").equals("0")){
						textTaskinfoName.setText(task.getString("title"));
						textTaskinfoFb.setText("发布人："+task.getString("user_name"));
						textTaskinfoDo.setText("执行人："+task.getString("to_user_name"));
						String statue = task.getString("status");
						String type_1 = infoResule.getJSONObject("body").getString("type_1");
						// Status 0 is not accepted; accept/reject shows only when type_1 is 0.
						// Status 1 and 3 show the llHb menu button, and status 2 shows llStart.
						// Statuses 4 and 5 only set the label. Apart from llJjanjs, buttons are
						// only made visible here, never hidden.
						if(statue.equals("0")){
							textTaskinfoStates.setTextColor(Color.parseColor("#e60012"));
							textTaskinfoStates.setText("未接受");
							if(type_1.equals("0")){
							llJjanjs.setVisibility(View.VISIBLE);
							}else{
							llJjanjs.setVisibility(View.GONE);
							}
						}else if(statue.equals("1")){
							textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
							textTaskinfoStates.setText("进行中");
							llHb.setVisibility(View.VISIBLE);
						}else if(statue.equals("2")){
							textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
							textTaskinfoStates.setText("暂停");
							llStart.setVisibility(View.VISIBLE);
						}else if(statue.equals("3")){
							textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
							textTaskinfoStates.setText("已中止");
							llHb.setVisibility(View.VISIBLE);
						}else if(statue.equals("4")){
							textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
							textTaskinfoStates.setText("待审核");
						}else if(statue.equals("5")){
							textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
							textTaskinfoStates.setText("已完成");
						}
						textTaskinfoStart.setText(task.getString("start_time"));
						textTaskinfoEnd.setText(task.getString("end_time"));
						textTaskinfoContent.setText(task.getString("content"));
						anAction();
						// The progress adapter updates the percent and bar only when it binds its
						// last row, which never happens for an empty list, so the reset is done
						// here.
						if(taskLogList.length()==0){
							textTaskPre.setText("0%");
							bar.setProgress(0);
						}
						// The status text is set above before this point, and the plan rows read
						// it to decide whether edit and delete are shown.
						adapter.notifyDataSetChanged();
						pagerAdapter.notifyDataSetChanged();
						childAdpter.notifyDataSetChanged();
						progressAdpter.notifyDataSetChanged();
						myDtAdpter.notifyDataSetChanged();
					}else{
						ToastUtils.show(TaskWwcActivity.this, "获取任务详细列表失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
/**
 * Code 0 sends do_task, 1 pause_task, 2 finish_task and 3 goon_task; any other code sends no
 * func_name. The loading dialog is opened first, so every exit path has to close it.
 */
private void okTask(final String strType) {
	showDialog();
	AjaxParams loginPara = new AjaxParams();
	if(strType.equals("0")){
		loginPara.put("func_name", "do_task");
	}else if(strType.equals("1")){
		loginPara.put("func_name", "pause_task");
	}else if(strType.equals("2")){
		// Finishing is refused while plans exist and the bar is below 100. For example, with 3
		// plans and 2 done the bar is 66, so a toast is shown and no request is sent. With no
		// plans the task can always be finished.
		if(taskLogList!=null && taskLogList.length()>0 && bar.getProgress()<100){
			closeDialog();
			ToastUtils.show(TaskWwcActivity.this, "请完成所有的任务计划");
			return;
		}
		loginPara.put("func_name", "finish_task");
	}else if(strType.equals("3")){
		loginPara.put("func_name", "goon_task");
	}
	loginPara.put("eq_id", AppUtils.getDeviceId(this));
	loginPara.put("ip", AppUtils.getIpAddress());
	loginPara.put("appver", AppUtils.getVersion(this));
	loginPara.put("platform", "android");
	loginPara.put("user_id", PrefUtils.getString("userId", "",this));
	loginPara.put("arguments", "{\"task_id\":\""+task_id+"\"}");
	FinalHttp fh = new FinalHttp();
	fh.get("http://oa.example/interface_app/task_interface.php", loginPara, new AjaxCallBack<Object>(){
		public void onFailure(Throwable t, int errorNo, String strMsg) {
			super.onFailure(t, errorNo, strMsg);
			runOnUiThread(new Runnable() {
				public void run() {
					ToastUtils.show(TaskWwcActivity.this, "网络错误");
					closeDialog();
				}
			});
			
		}
		public void onSuccess(Object t) {
			super.onSuccess(t);
			closeDialog();
			try {
				JSONObject jsonObject = new JSONObject(t.toString());
				// On success it hides the buttons that no longer apply for that action, then
				// reloads the whole task below.
				if(jsonObject.getString("error").equals("0")){
					if(strType.equals("0")){
						ToastUtils.show(TaskWwcActivity.this, "任务已接受");
						llJjanjs.setVisibility(View.GONE);
					}else if(strType.equals("1")){
						ToastUtils.show(TaskWwcActivity.this, "任务已暂停");
						llFivec.setVisibility(View.GONE);
						llHb.setVisibility(View.GONE);
						viewMatch.setVisibility(View.GONE);
					}else if(strType.equals("2")){
						ToastUtils.show(TaskWwcActivity.this, "任务已完成");
						llFivec.setVisibility(View.GONE);
						viewMatch.setVisibility(View.GONE);
					llHb.setVisibility(View.GONE);
					}else if(strType.equals("3")){
						ToastUtils.show(TaskWwcActivity.this, "任务已开始");
						llStart.setVisibility(View.GONE);
					}
					// A new picture list prevents the reload from appending the same URLs again.
					imgPool = new ArrayList<String>();
					getTaskInfo();
				}else if(jsonObject.getString("error").equals("2")){
					Intent intent = new Intent(TaskWwcActivity.this,LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
					PrefUtils.clear(TaskWwcActivity.this);
					ToastUtils.show(TaskWwcActivity.this, "您的账号已在别处登录,请重新登录");
				}else{
					ToastUtils.show(TaskWwcActivity.this, "接受任务失败");
				}
				System.out.println(t.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	});
}
	/**
	 * Thumbnail grid of the first pictures only.
	 */
	public class TaskInfoAdapter extends BaseAdapter{

		/**
		 * Returns the smaller of the list size and 4; for example 6 pictures give 4 cells and 2
		 * pictures give 2.
		 */
		public int getCount() {
			if (imgPool == null) {
				return 0;
			}else if(imgPool.size()<4){
				return imgPool.size();
			} else {
				return 4;
			}
		}

		/**
		 * Returns the position, not the URL; the views read imgPool directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row's holder when convertView is recycled, so the layout is inflated only
		 * once per visible cell.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if(convertView == null){
				convertView = View.inflate(TaskWwcActivity.this, R.layout.gridview_log_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv_gridview_img);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.mImageView.setScaleType(ScaleType.FIT_XY);
			bitmapUtils.display(viewHolder.mImageView, imgPool.get(position));
			// Attaches the pager adapter on first use, jumps to the tapped picture's index (the
			// same index in imgPool), and swaps the detail layout for the viewer.
			viewHolder.mImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(imgPool.size()>0){
						pager.setAdapter(pagerAdapter);
						pager.setCurrentItem(position);
						llLog.setVisibility(View.GONE);
						rlShow.setVisibility(View.VISIBLE);
					}
				}
			});
			return convertView;
		}
		public class ViewHolder{
			private ImageView mImageView;
		}
	
	}
	/**
	 * Sub-task rows, read from subTaskList.
	 */
	class MyChildAdpter extends BaseAdapter{

		public int getCount() {
			return subTaskList==null?0:subTaskList.length();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView = View.inflate(TaskWwcActivity.this, R.layout.item_child_mylist, null);
				holder = new ViewHolder();
				holder.num = (TextView) convertView.findViewById(R.id.text_child_num);
				holder.title = (TextView) convertView.findViewById(R.id.text_child_title);
				holder.name = (TextView) convertView.findViewById(R.id.text_child_name);
				holder.state = (TextView) convertView.findViewById(R.id.text_child_state);
				holder.viewChildLine = convertView.findViewById(R.id.view_child_line);
				convertView.setTag(holder);
			}else{
				holder =(ViewHolder) convertView.getTag();
			}
			// Only the last row hides its divider line.
			if(position==subTaskList.length()-1){
				holder.viewChildLine.setVisibility(View.GONE);
			}
			// Row numbers are shown starting at 1.
			holder.num.setText((position+1)+"");
			try {
				holder.title.setText(subTaskList.getJSONObject(position).getString("title"));
				holder.name.setText(subTaskList.getJSONObject(position).getString("to_user_name")+"  "+subTaskList.getJSONObject(position).getString("end_time"));
				String state = subTaskList.getJSONObject(position).getString("status");
				// Uses the same status codes and labels as the main task status, without the
				// colours.
				if(state.equals("0")){
					holder.state.setText("未接受");
				}else if(state.equals("1")){
					holder.state.setText("进行中");
				}else if(state.equals("2")){
					holder.state.setText("暂停");
				}else if(state.equals("3")){
					holder.state.setText("已中止");
				}else if(state.equals("4")){
					holder.state.setText("待审核");
				}else if(state.equals("5")){
					holder.state.setText("已完成");
				}
				// 按行的位置记下子任务id,行重复或乱序绑定也不错位
				while (childTask.size() <= position) childTask.add(null);
				childTask.set(position, subTaskList.getJSONObject(position).getString("task_id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView num;
			TextView title;
			TextView name;
			TextView state;
			View viewChildLine;
		}
		
	}
	/**
	 * Plan rows from taskLogList. Binding also computes the overall completion shown in
	 * textTaskPre and the bar.
	 */
	class MyProgressAdpter extends BaseAdapter{
		public int getCount() {
			return taskLogList==null?0:taskLogList.length();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView = View.inflate(TaskWwcActivity.this, R.layout.item_taskinfo_progress, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.text_progress_name);
				holder.content = (TextView) convertView.findViewById(R.id.text_progress_content);
				holder.update = (TextView) convertView.findViewById(R.id.text_progress_update);
				holder.delete = (TextView) convertView.findViewById(R.id.text_progress_delete);
				holder.yes = (ImageView) convertView.findViewById(R.id.image_progress_no);
				convertView.setTag(holder);
			}else{
				holder =(ViewHolder) convertView.getTag();
			}
			if(position==taskLogList.length()){
				holder.bottom.setBackgroundColor(Color.parseColor("#00000000"));
			}
			try {
				holder.name.setText(taskLogList.getJSONObject(position).getString("title"));
				holder.content.setText(taskLogList.getJSONObject(position).getString("content"));
				// A final copy of the holder lets the click read what this row shows when it is
				// clicked.
				final ViewHolder logHolder = holder;
				// Opens the plan editor in update mode with the task id, this plan's task_log_id
				// and its current title and content.
				holder.update.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(TaskWwcActivity.this,AddTaskJhActivity.class);
						intent.putExtra("id", task_id);
						intent.putExtra("update", true);
						
						try {
							intent.putExtra("task_log_id", taskLogList.getJSONObject(position).getString("task_log_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						intent.putExtra("title", logHolder.name.getText().toString());
						intent.putExtra("content", logHolder.content.getText().toString());
						startActivity(intent);
					}
				});
				// Each row gets its own delete listener that holds this plan's id.
				holder.delete.setOnClickListener(new delete(taskLogList.getJSONObject(position).getString("task_log_id")));
				if(position==0){
					pre= 0;
				}
				// Status 0 means not done. The tick toggles: an open plan sends status 1, and a
				// done plan sends 0.
				if(taskLogList.getJSONObject(position).getString("status").equals("0")){
					holder.content.setTextColor(Color.parseColor("#6c6670"));
					holder.yes.setImageResource(R.drawable.no);
					holder.yes.setOnClickListener(new finish(taskLogList.getJSONObject(position).getString("task_log_id"), "1"));
				}else{
					holder.content.setTextColor(Color.parseColor("#9491a1"));
					pre ++;
					holder.yes.setImageResource(R.drawable.yes);
					holder.yes.setOnClickListener(new finish(taskLogList.getJSONObject(position).getString("task_log_id"), "0"));
				}
				if(position==taskLogList.length()-1){
					// 按数据重数已完成的计划,只重绘最后一行也不会多算
					pre = 0;
					for (int i = 0; i < taskLogList.length(); i++) {
						if(!taskLogList.getJSONObject(i).getString("status").equals("0")) pre++;
					}
					// Example: 4 plans with 3 done give 3/4*100 = 75, shown as 75%. The int cast
					// truncates, so 2 of 3 gives 66, which still blocks finishing.
					float pre1 = Float.valueOf(pre);
					float total = Float.valueOf(taskLogList.length());
					textTaskPre.setText(String.valueOf((int)((pre1/total)*100))+"%");
					bar.setProgress((int)((pre1/total)*100));
					System.out.println("(int)(pre/taskLogList.length()*100)"+"(int)(pre/taskLogList.length()*100)"+(int)((pre1/total)*100));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Edit and delete appear only while the status label reads 进行中, which is set for
			// status 1.
			if(!textTaskinfoStates.getText().toString().equals("进行中")){
				holder.update.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);
			}else{
				holder.update.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		class ViewHolder{
			TextView name;
			TextView content;
			TextView update;
			TextView delete;
			ImageView yes;
			View bottom;
			View top;
		}
		
	}
	//删除任务计划
	class delete implements OnClickListener{
		/**
		 * Id of the plan this listener deletes.
		 */
		private String task_log_id;
		public delete(String task_log_id){
			this.task_log_id = task_log_id;
		}
		/**
		 * Sends delete_log with the task id and the plan id. On success it reloads the task on the
		 * UI thread, so the list and progress are rebuilt from the server.
		 */
		public void onClick(View v) {
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "delete_log");
			loginPara.put("eq_id", AppUtils.getDeviceId(TaskWwcActivity.this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(TaskWwcActivity.this));
			loginPara.put("platform", "android");
			loginPara.put("user_id", PrefUtils.getString("userId", "",TaskWwcActivity.this));
			loginPara.put("arguments", "{\"task_id\":\""+task_id+"\",\"task_log_id\":\""+task_log_id+"\"}");
			FinalHttp fh = new FinalHttp();
			fh.get("http://oa.example/interface_app/task_interface.php", loginPara, new AjaxCallBack<Object>(){
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(TaskWwcActivity.this, "网络错误");
							closeDialog();
						}
					});
					
				}
				public void onSuccess(Object t) {
					super.onSuccess(t);
					closeDialog();
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						if(jsonObject.getString("error").equals("0")){
							runOnUiThread(new Runnable() {
								public void run() {
									imgPool = new ArrayList<String>();
									getTaskInfo();
								}
							});
						}else if(jsonObject.getString("error").equals("2")){
							Intent intent = new Intent(TaskWwcActivity.this,LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
							PrefUtils.clear(TaskWwcActivity.this);
							ToastUtils.show(TaskWwcActivity.this, "您的账号已在别处登录,请重新登录");
						}else{
							runOnUiThread(new Runnable() {
								public void run() {
									ToastUtils.show(TaskWwcActivity.this, "处理失败");
								}
							});
						}
						System.out.println(t.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	//打钩,系统弹出对话框
	class finish implements OnClickListener{
		/**
		 * Plan id and the status to send. The status is already the opposite of the row's current
		 * one.
		 */
		private String task_log_id;
		private String status;
		public finish(String task_log_id,String status){
			this.task_log_id = task_log_id;
			this.status = status;
		}
		/**
		 * Sends edit_log_status for one plan. On success it reloads the task, so the tick image,
		 * percent and bar all come from the new server data.
		 */
		public void onClick(View v) {

			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "edit_log_status");
			loginPara.put("eq_id", AppUtils.getDeviceId(TaskWwcActivity.this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(TaskWwcActivity.this));
			loginPara.put("platform", "android");
			loginPara.put("user_id", PrefUtils.getString("userId", "",TaskWwcActivity.this));
			loginPara.put("arguments", "{\"task_id\":\""+task_id+"\",\"task_log_id\":\""+task_log_id+"\",\"status\":\""+status+"\"}");
			FinalHttp fh = new FinalHttp();
			fh.get("http://oa.example/interface_app/task_interface.php", loginPara, new AjaxCallBack<Object>(){
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(TaskWwcActivity.this, "网络错误");
							closeDialog();
						}
					});
					
				}
				public void onSuccess(Object t) {
					super.onSuccess(t);
					closeDialog();
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						if(jsonObject.getString("error").equals("0")){
							runOnUiThread(new Runnable() {
								public void run() {
									imgPool = new ArrayList<String>();
									getTaskInfo();
								}
							});
						}else if(jsonObject.getString("error").equals("2")){
							Intent intent = new Intent(TaskWwcActivity.this,LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
							PrefUtils.clear(TaskWwcActivity.this);
							ToastUtils.show(TaskWwcActivity.this, "您的账号已在别处登录,请重新登录");
						}else{
							runOnUiThread(new Runnable() {
								public void run() {
									ToastUtils.show(TaskWwcActivity.this, "处理失败");
								}
							});
						}
						System.out.println(t.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	//动态
	class MyDtAdpter extends BaseAdapter{

		/**
		 * Event feed rows, read from taskEventList.
		 */
		public int getCount() {
			return taskEventList==null?0:taskEventList.length();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView = View.inflate(TaskWwcActivity.this, R.layout.showann_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.text_show_name);
				holder.time = (TextView) convertView.findViewById(R.id.text_show_time);
				holder.content = (TextView) convertView.findViewById(R.id.text_show_content);
				holder.head = (CircleImageView) convertView.findViewById(R.id.circleimage_shoeann);
				convertView.setTag(holder);
			}else{
				holder =(ViewHolder) convertView.getTag();
			}
			try {
				holder.name.setText(taskEventList.getJSONObject(position).getString("user_name"));
				holder.time.setText(taskEventList.getJSONObject(position).getString("time"));
				holder.content.setText(taskEventList.getJSONObject(position).getString("content"));
				// Avatars go through MyBitmapUtils, while the task pictures use the xUtils
				// BitmapUtils.
				bitmapUtils2.display(holder.head, taskEventList.getJSONObject(position).getString("headimgurl"),R.drawable.test);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		class ViewHolder{
			TextView content;
			CircleImageView head;
			TextView name;
			TextView time;
		}
	}
	//上部topbar的监听,用于返回
	class TopbarLogListener implements topbarCilkListener{

		/**
		 * The top bar's left button closes this screen; the right one does nothing.
		 */
		public void leftClick() {
			finish();
		}

		public void rightClick() {
		}
	}
	//大图浏览
	class MyPagerAdapter extends PagerAdapter{

		/**
		 * Counts every picture, not just the four shown in the grid, so the viewer can page
		 * through all of them.
		 */
		public int getCount() {
			return imgPool.size();
		}

		/**
		 * instantiateItem returns the page view itself as the key, so an identity check is enough.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Each page is inflated new and not reused. Tapping view_show closes the viewer just as
		 * the bar's back button does.
		 */
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = View.inflate(TaskWwcActivity.this, R.layout.pager_show_image, null);
			ImageView image = (ImageView) view.findViewById(R.id.image_show_image);
			View viewShow = view.findViewById(R.id.view_show);
			viewShow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					rlShow.setVisibility(View.GONE);
					llLog.setVisibility(View.VISIBLE);
				}
			});
			bitmapUtils.display(image, imgPool.get(position));
			// The page has to be added to the container before it is returned, and destroyItem
			// removes that same view.
			container.addView(view);
			return view;
		}
		
		public void destroyItem(ViewGroup container, int position,Object object) {
			container.removeView((View) object);
		}
	}
}
