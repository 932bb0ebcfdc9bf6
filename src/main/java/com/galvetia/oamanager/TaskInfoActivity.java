/*
 * Shows the details of one task, whose task_id comes in the launching Intent, and lets the user
 * act on it. Each onResume calls getTaskInfo, which sends a "show" request. The reply is parsed
 * into the public JSON fields and imgPool, the header views are filled, and all five adapters are
 * notified; the adapters read those fields when they bind rows. The grid shows at most four
 * pictures, and tapping one swaps the main layout for a full-screen pager over all of them. The
 * approval header opens an overlay dialog that leads to DelTaskActivity, and the agree button
 * calls okTask, which sends "do_finish" and then fetches again.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvetia.oamanager.entity.GetLines;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.MyListView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.IntentUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The XListView listener callbacks further down are empty, so data is reloaded only through
 * getTaskInfo, from onResume and after a successful okTask.
 */
public class TaskInfoActivity extends BaseActivity implements XListView.IXListViewListener {

	private Topbar topbarLog;
	/**
	 * Made visible only when the task has more than four pictures, and then carries the total
	 * count, because the grid stops at four.
	 */
	private TextView taskImageNum;
	private TaskInfoAdapter adapter;
	private GridView gvTaskinfoImage;
	private BitmapUtils bitmapUtils;
	/**
	 * Picture URLs of the current task, in response order. getTaskInfo replaces the list before
	 * each request and onStop clears it. The grid shows the first four and the pager shows all of
	 * them.
	 */
	private ArrayList<String> imgPool = new ArrayList<String>();
	private ViewPager pager;
	/**
	 * Created in initView but attached to pager only when a grid picture is tapped.
	 */
	private MyPagerAdapter pagerAdapter;
	private Topbar topbarImage;
	/**
	 * Main content layout. It is hidden while rlShow, the full-screen picture view, is visible,
	 * and the reverse.
	 */
	private RelativeLayout llLog;
	private LinearLayout rlShow;
	private View viewTaskinfoTop;
	private View viewTaskinfoDt;
	private View viewTaskinfoCenter;
	private View viewTaskinfoBottom;
	private RelativeLayout rlTaskinfoHead;
	private TextView textTaskinfoCancel;
	private TextView textTaskinfoDel;
	/**
	 * Dimming overlay shown and hidden together with rlDialog. Tapping it closes the dialog.
	 */
	private View viewDialog;
	private RelativeLayout rlDialog;
	private TextView textTaskinfoName;			//标题
	private TextView textTaskinfoFb;				//发布人
	private TextView textTaskinfoDo;				//执行人
	private TextView textTaskinfoStates;			//状态
	private TextView textTaskinfoStart;			//开始时间
	private TextView textTaskinfoEnd;			//结束时间
	private TextView textTaskinfoContent;			//任务内容
	private TextView textTaskinfoAll;
	private TextView textTaskinfoReason;
	private TextView textTaskinfoType; 
	private TextView textDialogContent;
	private MyListView mlistChild;
	private MyChildAdpter childAdpter;
	private MyListView myListProgress;
	private MyProgressAdpter progressAdpter;
	private MyListView mylistDt;
	private MyDtAdpter myDtAdpter;
	private GetLines getLine;
	private TextView textTaskinfoJjtask;
	private TextView textTaskinfoJstask;
	private LinearLayout llAddpro;
	private LinearLayout llSqStop;
	private LinearLayout llStop;
	private LinearLayout llAddTime;
	private LinearLayout llFinish;
	private TextView textTaskinfoPro;
	private TextView textTaskinfoDt;
	private View viewTaskinfoLine1;
	private View viewTaskinfoLine2;
	private LinearLayout llTaskPro;
	private TextView textTaskPre;
	private ProgressBar bar;
	private LinearLayout llFive;
	/**
	 * Mask behind the llFive button panel. The two are always shown or hidden as a pair.
	 */
	private View viewMatch;
	private LinearLayout llJjanjs;
	private LinearLayout llStart;
	/**
	 * Loads the event avatars in MyDtAdpter. It is separate from bitmapUtils, which loads the task
	 * pictures.
	 */
	private MyBitmapUtils bitmapUtils2 = new MyBitmapUtils();
	/**
	 * Parsed response from this screen's last show request. Each instance has its own, so one
	 * opened for a child task does not overwrite the parent's.
	 */
	public JSONObject infoResule;
	/**
	 * Set to true when a show response has no task_todo, which hides the approval header. Only
	 * onStop sets it back to false.
	 */
	private boolean flag = false;
	private LinearLayout llBuandty;
	private LinearLayout llHbTask;		//汇报进度
	/**
	 * task_id of each child row, indexed by row position. It is cleared on every fetch and
	 * refilled as MyChildAdpter binds rows.
	 */
	private ArrayList<String> childTask = new ArrayList<String>();
	public static JSONObject task;
	/**
	 * Pending request attached to the task. If a later response lacks it, the field keeps the
	 * earlier value and flag is set instead.
	 */
	public JSONObject task_todo;
	public JSONArray subTaskList;
	public JSONArray todos;
	public JSONArray taskLogList;
	public JSONArray taskEventList;
	public JSONArray pics;
	/**
	 * Inserted by string concatenation into the "arguments" JSON of both requests, so each request
	 * covers this one task.
	 */
	private String task_id;
	/**
	 * Count of finished entries in taskLogList, recomputed at the last progress row to give the
	 * percentage.
	 */
	private int pre = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_info);
		bitmapUtils = new BitmapUtils(this);
		//获取点击下一层任务时保留的id
		task_id = getIntent().getStringExtra("task_id");
		// No request is sent here: onResume follows onCreate and fetches the data, so the views
		// stay empty until that reply arrives.
		initView();
	}

	
	/**
	 * Only finds views and wires listeners. Every listener that reads task data relies on
	 * getTaskInfo having filled the fields first.
	 */
	private void initView() {
		taskImageNum = (TextView) findViewById(R.id.task_image_num);
		topbarLog = (Topbar) findViewById(R.id.topbar_taskinfo);
		topbarLog.setOnTopbarClickListener(new TopbarLogListener());
		viewTaskinfoTop = findViewById(R.id.view_taskinfo_top);
		viewTaskinfoCenter = findViewById(R.id.view_taskinfo_center);
		viewTaskinfoBottom = findViewById(R.id.view_taskinfo_bottom);
		viewTaskinfoDt = findViewById(R.id.view_taskinfo_dt);
		viewDialog = findViewById(R.id.view_dialog);
		rlDialog = (RelativeLayout) findViewById(R.id.rl_dialog);
		rlTaskinfoHead = (RelativeLayout) findViewById(R.id.rl_taskinfo_head);
		viewMatch = findViewById(R.id.view_match);
		llFive = (LinearLayout) findViewById(R.id.ll_five);
		//点击遮罩层隐藏弹出的按钮布局
		viewMatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llFive.setVisibility(View.GONE);
				viewMatch.setVisibility(View.GONE);
			}
		});
		
		//任务内容上的审批功能
		rlTaskinfoHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewDialog.setVisibility(View.VISIBLE);
				rlDialog.setVisibility(View.VISIBLE);
			}
		});
		
		
		//dialog的两个按钮
		viewDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
			}
		});
		textTaskinfoCancel = (TextView) findViewById(R.id.text_taskinfo_cancel);
		textTaskinfoDel = (TextView) findViewById(R.id.text_taskinfo_del);
		textTaskinfoCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
			}
		});
		//审批内部的同意不同意
		textTaskinfoDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
				// DelTaskActivity receives the pending request's type and this task's id.
				Intent intent = new Intent(TaskInfoActivity.this,DelTaskActivity.class);
				
				
				// If the type key is missing, the exception is logged and the Intent is sent
				// without a type extra.
				try {
					intent.putExtra("type", task_todo.getString("type"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("task_id", task_id);
				startActivity(intent);
			}
		});
		
		adapter = new TaskInfoAdapter();
		gvTaskinfoImage = (GridView) findViewById(R.id.gv_taskinfo_image);
		gvTaskinfoImage.setAdapter(adapter);
		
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
		textTaskinfoReason = (TextView) findViewById(R.id.text_taskinfo_reason);
		textTaskinfoType = (TextView) findViewById(R.id.text_taskinfo_type);
		textDialogContent = (TextView) findViewById(R.id.text_dialog_content);
		mlistChild = (MyListView) findViewById(R.id.mlist_child);
		childAdpter = new MyChildAdpter();
		mlistChild.setAdapter(childAdpter);
		mlistChild.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Draft children, where is_edit is "1", reopen in WriteTaskActivity with
					// isCaoGao 1. Other children go by executor: for the current user they open
					// TaskWwc1Activity, and for anyone else a new TaskInfoActivity. The current
					// user's name is read from the body of Constant.homeJsonObject.
					if (subTaskList.getJSONObject(position).getString("is_edit").equals("1")) {
						Intent intent = new Intent(TaskInfoActivity.this,WriteTaskActivity.class);
						intent.putExtra("isCaoGao", 1);
						// childTask.get(position) depends on this row having been bound, which the
						// adapter guarantees for any row the user can tap.
						intent.putExtra("task_id", childTask.get(position));
						startActivity(intent);
					} else {
						//当前用户是子任务执行人时跳转待完成界面，否则跳转任务详情界面
						if (subTaskList.getJSONObject(position).getString("to_user_name").equals(Constant.homeJsonObject.getJSONObject("body").getString("user_name"))) {
							Intent intent = new Intent(TaskInfoActivity.this,TaskWwc1Activity.class);
							intent.putExtra("task_id", childTask.get(position));
							startActivity(intent);
						} else {
							Intent intent = new Intent(TaskInfoActivity.this,TaskInfoActivity.class);
							intent.putExtra("task_id", childTask.get(position));
							startActivity(intent);
						}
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
		llAddpro = (LinearLayout) findViewById(R.id.ll_addpro);
		llSqStop = (LinearLayout) findViewById(R.id.ll_sq_stop);
		llStop = (LinearLayout) findViewById(R.id.ll_stop);
		llAddTime = (LinearLayout) findViewById(R.id.ll_add_time);
		llFinish = (LinearLayout) findViewById(R.id.ll_finish);
		llJjanjs = (LinearLayout) findViewById(R.id.ll_jjanjs);
		llStart = (LinearLayout) findViewById(R.id.ll_start);
		llHbTask = (LinearLayout) findViewById(R.id.ll_hbtask);
		llBuandty = (LinearLayout) findViewById(R.id.ll_buandty);
		// Closes the mask, the button panel and llJjanjs without sending any request.
		llFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				llJjanjs.setVisibility(View.GONE);
			}
		});
		
		
		//拒绝按钮
		llStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				llJjanjs.setVisibility(View.GONE);
				llStart.setVisibility(View.VISIBLE);
			}
		});
		//接受按钮
		llStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llJjanjs.setVisibility(View.VISIBLE);
				llStart.setVisibility(View.GONE);
			}
		});
		//接受状态下的按钮
		textTaskinfoJstask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		//接受状态下拒绝按钮
		textTaskinfoJjtask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens RefuseReasonActivity with no extras, so the task id is not passed along by
				// this call.
				IntentUtils.startActivity(TaskInfoActivity.this, RefuseReasonActivity.class);
				//点击拒绝之后，在未操作之前弹出的审批部分的布局都要隐藏掉
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
			}
		});
		// These three buttons do the same as the one above: open RefuseReasonActivity and close
		// the mask and the panel.
		llAddpro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.startActivity(TaskInfoActivity.this, RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
			}
		});
		llSqStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.startActivity(TaskInfoActivity.this, RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
			}
		});
		llAddTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.startActivity(TaskInfoActivity.this, RefuseReasonActivity.class);
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
			}
		});
		
		llHbTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击进度汇报后弹出两个布局，一个是按钮部分，另一个虚化布局
				viewMatch.setVisibility(View.VISIBLE);
				llFive.setVisibility(View.VISIBLE);
			}
		});
		
		
		textTaskinfoPro = (TextView) findViewById(R.id.text_taskinfo_pro);
		textTaskinfoDt = (TextView) findViewById(R.id.text_taskinfo_dt);
		viewTaskinfoLine1 = findViewById(R.id.view_taskinfo_line1);
		viewTaskinfoLine2 = findViewById(R.id.view_taskinfo_line2);
		llTaskPro = (LinearLayout) findViewById(R.id.ll_task_pro);
		textTaskPre = (TextView) findViewById(R.id.text_task_pre);
		bar = (ProgressBar) findViewById(R.id.progressBar);
		
		// The tab state is held by viewTaskinfoLine1's visibility. When it is visible the progress
		// tab is selected, so tapping an already selected tab does nothing. This tab shows
		// llTaskPro, the progress list and viewTaskinfoDt, and greys out the event tab.
		textTaskinfoPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		
		// The reverse of the progress tab: it hides the percentage row and the progress list and
		// shows the event list mylistDt.
		textTaskinfoDt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		
		
		
		// The back arrow in the full-screen picture view returns to the main layout without
		// closing the activity.
		topbarImage = (Topbar) findViewById(R.id.topbar_show_image);
		topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			
			@Override
			public void rightClick() {
			}
			
			@Override
			public void leftClick() {
				rlShow.setVisibility(View.GONE);
				llLog.setVisibility(View.VISIBLE);
			}
		});
		
		textTaskinfoBh = (TextView) findViewById(R.id.text_taskinfo_bh);
		// Opens TaskReasonActivity with this task's id and the fixed type "4".
		textTaskinfoBh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskInfoActivity.this, TaskReasonActivity.class);
				intent.putExtra("id", task_id);
				intent.putExtra("type", "4");
				startActivity(intent);
			}
		});
		
		textTaskinfoTy = (TextView) findViewById(R.id.text_taskinfo_ty);
		textTaskinfoTy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okTask();
			}
		});

		// The pager has no adapter until a grid picture is tapped, see TaskInfoAdapter.
		pager = (ViewPager) findViewById(R.id.vp_show);
		pagerAdapter = new MyPagerAdapter();
	
	}
	private TextView textTaskinfoBh;
	private TextView textTaskinfoTy;
	/**
	 * Sends the "do_finish" request for task_id with the same device and user parameters as
	 * getTaskInfo. The reply's "error" field decides the outcome: "0" shows a toast and reloads
	 * the task, "2" sends the user to login, and any other value shows a failure toast. The
	 * progress dialog is closed in both callbacks, and in onSuccess before parsing, so it also
	 * closes when the reply is not valid JSON.
	 */
	private void okTask() {
		showDialog();
		
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "do_finish");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments", "{\"task_id\":\""+ task_id+"\"}");
		FinalHttp fh = new FinalHttp();
		fh.get(Constant.taskUrl, loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(TaskInfoActivity.this, "网络错误");
								closeDialog();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							JSONObject result = new JSONObject(t.toString());
							if (result.getString("error").equals("0")) {
								ToastUtils.show(TaskInfoActivity.this, "已同意,任务完成");
								// The pictures are listed again from the fresh reply, so the old
								// URLs must not stay in the pool.
								imgPool = new ArrayList<String>();
								getTaskInfo();
							} else if (result.getString("error").equals("2")) {
								// Login starts as a new task with the back stack cleared, this
								// screen is finished, and the stored preferences, including
								// userId, are cleared.
								Intent intent = new Intent(TaskInfoActivity.this,LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(TaskInfoActivity.this);
								ToastUtils.show(TaskInfoActivity.this,"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(TaskInfoActivity.this, "同意完成失败");
							}
							System.out.println(t.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	
	}
	/**
	 * Measures the content's line count through GetLines, then collapses the text to four lines
	 * when it is longer and shows the toggle. For example, 7 lines first shows 4 lines with the
	 * label "全文". A tap expands it to 7 lines and changes the label to "收回", and a second tap
	 * collapses it again. Text of 4 lines or fewer is shown whole and the toggle is hidden.
	 */
	private void anAction() {
		getLine = new GetLines();
		getLine.getLines(textTaskinfoContent, new GetLines.OnGetLinesListener() {
			@Override
			public void onSuccess(final int lines) {
				if (lines > 4) {
					textTaskinfoAll.setText("全文");
					textTaskinfoContent.setMaxLines(4);
					textTaskinfoAll.setVisibility(View.VISIBLE);
				} else {
					textTaskinfoContent.setMaxLines(lines);
					textTaskinfoAll.setVisibility(View.GONE);
				}
				// The listener is replaced on every fetch, so it always captures the latest line
				// count.
				textTaskinfoAll.setOnClickListener(new View.OnClickListener() {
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
	 * Top bar of the main layout: the left button finishes the activity and the right button does
	 * nothing.
	 */
	class TopbarLogListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {
		}

	}
	
	/**
	 * Thumbnail grid over imgPool. Its cells open the full-screen pager at the tapped picture.
	 */
	public class TaskInfoAdapter extends BaseAdapter {
		
		public class ViewHolder {
			private ImageView mImageView;
		}
		
		@Override
		public int getCount() {
			// Caps the grid at four cells. For example, 6 pictures give 4 cells, and taskImageNum
			// shows 共6张 for the rest.
			return imgPool == null ? 0 : ((imgPool.size() < 4) ? imgPool.size():4);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (null == convertView) {
				convertView = View.inflate(TaskInfoActivity.this,
						R.layout.gridview_log_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.iv_gridview_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmapUtils.display(viewHolder.mImageView, imgPool.get(position));
			// A new listener is set on each bind so that it captures this cell's position, even
			// when the view is recycled.
			viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (imgPool.size() > 0) {
						// Attaching the adapter on each tap rebuilds the pages from the current
						// imgPool before jumping to the tapped position. Pictures beyond the
						// fourth can only be reached by paging.
						pager.setAdapter(pagerAdapter);
						pager.setCurrentItem(position);
						llLog.setVisibility(View.GONE);
						rlShow.setVisibility(View.VISIBLE);
					}
				}
			});
			return convertView;
		}
	}
	
	/**
	 * One full-screen page per URL in imgPool. Pages are inflated fresh in instantiateItem and
	 * removed in destroyItem. Because the page view itself is returned as the key object,
	 * isViewFromObject compares by identity.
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
			View view = View.inflate(TaskInfoActivity.this,
					R.layout.pager_show_image, null);
			ImageView image = (ImageView) view.findViewById(R.id.image_show_image);
			// Tapping a page closes the full-screen view in the same way as the top bar back
			// arrow.
			View view1 = view.findViewById(R.id.view_show);
			view1.setOnClickListener(new View.OnClickListener() {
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


	@Override
	protected void onStop() {
		super.onStop();
		// The pool is emptied while the screen is hidden. onResume fetches again and refills it.
		imgPool.clear();
		// The grid and the full-screen pager are told the pictures are gone.
		adapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
		// The next fetch then decides from its own response whether a task_todo exists.
		flag = false;
	}
	@Override
	public void onRefresh() {	
	}
	
	@Override
	public void onLoadMore() {
	}
	
	/**
	 * Child task rows from subTaskList. It also records each row's task_id in childTask for the
	 * item click handler.
	 */
	class MyChildAdpter extends BaseAdapter {
		@Override
		public int getCount() {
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
				convertView = View.inflate(TaskInfoActivity.this,
						R.layout.item_child_mylist, null);
				holder = new ViewHolder();
				holder.num = (TextView) convertView.findViewById(R.id.text_child_num);
				holder.title = (TextView) convertView.findViewById(R.id.text_child_title);
				holder.name = (TextView) convertView.findViewById(R.id.text_child_name);
				holder.state = (TextView) convertView.findViewById(R.id.text_child_state);
				holder.viewChildLine = convertView.findViewById(R.id.view_child_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				if (position == subTaskList.length()-1) {
					// The divider is hidden on the last row only.
					holder.viewChildLine.setVisibility(View.GONE);
				}
				// Rows are numbered from 1, so position 0 shows "1".
				holder.num.setText(position+1+"");
				holder.title.setText(subTaskList.getJSONObject(position).getString("title"));
				holder.name.setText(subTaskList.getJSONObject(position).getString("to_user_name")
						+"  "+subTaskList.getJSONObject(position).getString("end_time"));
				// Status codes "0" to "5" map to labels. Any other value leaves the label as it
				// was on a recycled row.
				String state = subTaskList.getJSONObject(position).getString("status");
				if (state.equals("0")) {
					holder.state.setText("未接受");
				} else if(state.equals("1")) {
					holder.state.setText("进行中");
				}else if(state.equals("2")) {
					holder.state.setText("暂停");
				}else if(state.equals("3")) {
					holder.state.setText("已中止");
				}else if(state.equals("4")) {
					holder.state.setText("待审核");
				}else if(state.equals("5")) {
					holder.state.setText("已完成");
				}
				// Each bind puts the row's task_id at the row's position, so childTask stays in
				// step with the positions read in the item click above, in whatever order rows bind.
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
	 * Progress log rows from taskLogList. An entry whose status is "0" counts as unfinished and
	 * gets the no icon and the darker text. Any other status counts as finished. At the last row
	 * this adapter also sets the percentage text and the progress bar.
	 */
	class MyProgressAdpter extends BaseAdapter {
		@Override
		public int getCount() {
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
				convertView = View.inflate(TaskInfoActivity.this,
						R.layout.item_taskinfo_progress, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.text_progress_name);
				holder.content = (TextView) convertView
						.findViewById(R.id.text_progress_content);
				holder.update = (TextView) convertView.findViewById(R.id.text_progress_update);
				holder.delete = (TextView) convertView.findViewById(R.id.text_progress_delete);
				holder.yes = (ImageView) convertView.findViewById(R.id.image_progress_no);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == taskLogList.length()) {
				holder.bottom.setBackgroundColor(Color.parseColor("#00000000"));
			}
			try {
				holder.name.setText(taskLogList.getJSONObject(position).getString("title"));
				holder.content.setText(taskLogList.getJSONObject(position).getString("content"));
				// Row 0 starts the running count at 0. The last row recomputes it from the data
				// anyway, so the final value does not depend on bind order.
				if (position == 0) {
					pre = 0;
				}
				if (taskLogList.getJSONObject(position).getString("status").equals("0")) {
					holder.yes.setImageResource(R.drawable.no);
					holder.content.setTextColor(Color.parseColor("#6c6670"));
				} else {
					holder.content.setTextColor(Color.parseColor("#9491a1"));
					pre++;
					holder.yes.setImageResource(R.drawable.yes);
				}
				// The percentage is taken once, at the last row: pre is recounted there from the
				// data, so a rebind of the last row alone does not add to it. For example, 3 finished
				// out of 4 rows gives (int)(3f/4*100) = 75, shown as "75%". Float division is used
				// because int division would give 0 for anything under 100%.
				if (position == taskLogList.length()-1) {
					pre = 0;
					for (int i = 0; i < taskLogList.length(); i++) {
						if (!taskLogList.getJSONObject(i).getString("status").equals("0")) pre++;
					}
					float pre1 = pre;
					float total = taskLogList.length();
					textTaskPre.setText((int)(pre1/total*100)+"%");
					bar.setProgress((int)(pre1/total*100));
					System.out.println("(int)(pre/taskLogList.length()*100)(int)(pre/taskLogList.length()*100)"+(int)(pre1/total*100));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Edit and delete are always hidden on this screen, so the log is read-only here.
			holder.delete.setVisibility(View.GONE);
			holder.update.setVisibility(View.GONE);
			return convertView;
		}
		class ViewHolder{
			TextView name;
			TextView content;
			TextView update;
			TextView delete;
			ImageView yes;
			ImageView circle;
			View top;
			View bottom;
		}

	}

	/**
	 * Event feed rows from taskEventList: avatar, user name, time and content, each read from the
	 * row's JSON object.
	 */
	class MyDtAdpter extends BaseAdapter {
		@Override
		public int getCount() {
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
				convertView = View.inflate(TaskInfoActivity.this,
						R.layout.showann_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.text_show_name);
				holder.time = (TextView) convertView.findViewById(R.id.text_show_time);
				holder.content = (TextView) convertView.findViewById(R.id.text_show_content);
				holder.head = (ImageView) convertView.findViewById(R.id.circleimage_shoeann);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// Any missing key stops the filling of this row at that point; the exception is
				// only logged.
				bitmapUtils2.display(holder.head, taskEventList.getJSONObject(position).getString("headimgurl"),R.drawable.test);
				holder.name.setText(taskEventList.getJSONObject(position).getString("user_name"));
				holder.time.setText(taskEventList.getJSONObject(position).getString("time"));
				holder.content.setText(taskEventList.getJSONObject(position).getString("content"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		class ViewHolder{
			TextView name;
			TextView time;
			TextView content;
			ImageView head;
		}

	}
	@Override
	protected void onResume() {
		// Runs each time the screen becomes visible, including on returning from DelTaskActivity,
		// a child task or the reason screens. Each of those returns therefore shows fresh server
		// data.
		super.onResume();
		imgPool = new ArrayList<String>();
		getTaskInfo();
	}
	private void getTaskInfo() {
		showDialog();
		imgPool = new ArrayList<String>();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "show");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments", "{\"task_id\":\""+ task_id+"\"}");
		FinalHttp fh = new FinalHttp();
		fh.get(Constant.taskUrl, loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(TaskInfoActivity.this, "网络错误");
								closeDialog();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						System.out.println(t.toString());
						try {
							infoResule = new JSONObject(t.toString());
							if (infoResule.getString("error").equals("2")) {
								Intent intent = new Intent(TaskInfoActivity.this,LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(TaskInfoActivity.this);
								ToastUtils.show(TaskInfoActivity.this,"您的账号已在别处登录,请重新登录");
							}
							
							// task alone is static (DelTaskActivity reads it), so it is overwritten by
							// whichever TaskInfoActivity fetched last. That includes one opened for a
							// child task from mlistChild, which starts a new instance of this class.
							// The parent fetches again in onResume, which puts its own task back.
							task = infoResule.getJSONObject("body").getJSONObject("task");
							// The pictures sit in their own try block so that a missing "pics"
							// array leaves the pool empty and the rest of the parse still runs.
							try {
								pics = task.getJSONArray("pics");
								if (pics.length() > 0) {
									for (int i = 0; i < pics.length(); i++) {
										imgPool.add(pics.getJSONObject(i).getString("url"));
									}
								}
								if (imgPool.size() > 4) {
									taskImageNum.setVisibility(View.VISIBLE);
									taskImageNum.setText("共"+imgPool.size()+"张");
								}else {
									taskImageNum.setVisibility(View.GONE);
								}
								// With no pictures the centre section is hidden.
								if (imgPool.size() == 0) {
									viewTaskinfoCenter.setVisibility(View.GONE);
								}
							} catch (Exception e) {
							}
							
							subTaskList = infoResule.getJSONObject("body").getJSONArray("sub_task_list");
							// Cleared together with the replacement of subTaskList so that stale
							// ids cannot line up with new rows. MyChildAdpter refills it on
							// binding.
							childTask.clear();
							taskLogList = infoResule.getJSONObject("body").getJSONArray("task_log_list");

							taskEventList = infoResule.getJSONObject("body").getJSONArray("task_event_list");
							todos = infoResule.getJSONObject("body").getJSONArray("todos");
							// A missing task_todo is not an error here; flag records it so the
							// header logic below hides the approval header.
							try {
								task_todo = infoResule.getJSONObject("body").getJSONObject("task_todo");
							} catch (Exception e) {
								flag = true;
							}
							
							if (infoResule.getString("error").equals("0")) {
								textTaskinfoName.setText(task.getString("title"));
								textTaskinfoFb.setText("发布人："+task.getString("user_name"));
								textTaskinfoDo.setText("执行人："+task.getString("to_user_name"));
								String statue = task.getString("status");
								// An unknown status value leaves the previous text and colour in
								// place.
								if (statue.equals("0")) {
									textTaskinfoStates.setTextColor(Color.parseColor("#e60012"));
									textTaskinfoStates.setText("未接受");
								} else if(statue.equals("1")) {
									textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("进行中");
								}else if(statue.equals("2")) {
									textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("暂停");
								}else if(statue.equals("3")) {
									textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("已中止");
								}else if(statue.equals("4")) {
									textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("待审核");
								}else if(statue.equals("5")) {
									textTaskinfoStates.setTextColor(Color.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("已完成");
									llBuandty.setVisibility(View.GONE);
								}
								textTaskinfoStart.setText(task.getString("start_time"));
								textTaskinfoEnd.setText(task.getString("end_time"));
								textTaskinfoContent.setText(task.getString("content"));
								// Called after the new content is set so that the line count is
								// measured on the current text.
								anAction();
								// Hidden by default; only a type "13" request below shows it
								// again.
								llBuandty.setVisibility(View.GONE);
								if (todos.length() == 0) {
									rlTaskinfoHead.setVisibility(View.GONE);
									viewTaskinfoTop.setVisibility(View.GONE);
								} else {
									if (flag) {
										rlTaskinfoHead.setVisibility(View.GONE);
										viewTaskinfoTop.setVisibility(View.GONE);
									} else {
										// The header shows at most 16 characters of the reason.
										// For example, a 20-character reason shows its first 16
										// followed by "...". The dialog below gets the full text.
										if (task_todo.getString("content").length() > 16) {
											textTaskinfoReason.setText(task_todo.getString("content").substring(0, 16)+"...");
										} else {
											textTaskinfoReason.setText(task_todo.getString("content"));
										}
										// Types "1", "2" and "3" show the header with their label.
										// Other types leave the header's visibility unchanged.
										if (task_todo.getString("type").equals("1")) {
											textTaskinfoType.setText("忙碌申请");
											rlTaskinfoHead.setVisibility(View.VISIBLE);
											viewTaskinfoTop.setVisibility(View.VISIBLE);
										} else if (task_todo.getString("type").equals("2")) {
											textTaskinfoType.setText("延时申请");
											rlTaskinfoHead.setVisibility(View.VISIBLE);
											viewTaskinfoTop.setVisibility(View.VISIBLE);
										} else if (task_todo.getString("type").equals("3")) {
											textTaskinfoType.setText("中止申请");
											rlTaskinfoHead.setVisibility(View.VISIBLE);
											viewTaskinfoTop.setVisibility(View.VISIBLE);
										}
										//type为13的完成申请不显示审批头部，而显示llBuandty
										else if (task_todo.getString("type").equals("13")) {
											textTaskinfoType.setText("完成申请");
											rlTaskinfoHead.setVisibility(View.GONE);
											viewTaskinfoTop.setVisibility(View.GONE);
											llBuandty.setVisibility(View.VISIBLE);
										}
										textDialogContent.setText(task_todo.getString("content"));
									}
								}
								// With an empty log the progress adapter binds no rows and so
								// never sets the percentage, so it is reset to 0 here.
								if (taskLogList.length() == 0) {
									textTaskPre.setText("0%");
									bar.setProgress(0);
								}
								// The adapters read the fields set above when they rebind, so they
								// are notified only after every field has been assigned.
								adapter.notifyDataSetChanged();
								pagerAdapter.notifyDataSetChanged();
								childAdpter.notifyDataSetChanged();
								progressAdpter.notifyDataSetChanged();
								myDtAdpter.notifyDataSetChanged();
								
							} else {
								ToastUtils.show(TaskInfoActivity.this, "获取任务详细列表失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

}
