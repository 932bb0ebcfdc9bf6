/*
 * Displays one task fetched from the server: image thumbnails with a full-screen pager, header
 * fields, a sub-task list, a plan (progress) list with a completion percentage, an event list, and
 * buttons that change the task's status. onResume swaps in an empty image list and calls
 * getTaskInfo. Its success callback stores the parsed JSON in shared fields (task, subTaskList,
 * taskLogList, taskEventList) and notifies the adapters, which read those fields directly. okTask,
 * finish and delete each send one GET request to the same interface, built from a func_name plus a
 * JSON arguments string from buildArguments, and on success call getTaskInfo again so the whole
 * screen redraws. In every response, error "0" means success and "2" forces a fresh login.
 * initView must run before any request, because the callbacks write into the views it looks up.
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
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.ui.MyListView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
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
 * Only works after onCreate has read task_id from the intent, since every request and every screen
 * it opens passes that id on.
 */
public class TaskWwc1Activity  extends BaseActivity implements XListView.IXListViewListener {

	private Topbar topbarLog;
	private View viewTaskinfoTop;
	private TextView taskImageNum;
	private TextView textTaskinfoCancel;
	private TextView textTaskinfoDel;
	private GridView gvTaskinfoImage;
	private RelativeLayout llLog;// 任务详情
	private LinearLayout rlshow;// 查看图片
	private View viewDialog;
	private RelativeLayout rlDialog;
	private TaskInfoAdapter adapter;
	private TextView textTaskinfoName;
	private TextView textTaskinfoFb;
	private TextView textTaskinfoDo;
	private TextView textTaskinfoStates;
	private TextView textTaskinfoStart;
	private TextView textTaskinfoEnd;
	private TextView textTaskinfoContent;
	private TextView textTaskinfoAll;
	private MyListView mlistChild;
	private MyChildAdpter childAdpter;
	private MyListView myListProgress;
	private MyProgressAdpter progressAdpter;
	private MyListView mylistDt;
	private MyDtAdpter myDtAdpter;
	private TextView textTaskinfoPro;
	private TextView textTaskinfoDt;
	private View viewTaskinfoLine1;
	private View viewTaskinfoLine2;
	private BitmapUtils bitmapUtils;
	private LinearLayout llTaskPro;
	private TextView textTaskPre;
	private ProgressBar bar;
	private ViewPager pager;
	private MyPagerAdapter pagerAdapter;
	private View viewTaskinfoBottom;

	/**
	 * Holds the whole parsed show response and is replaced on each successful getTaskInfo.
	 */
	public JSONObject infoResule;// 任务详情数据(每个界面各有一份,打开子任务的界面不会覆盖)

	/**
	 * 图片存储的集合
	 */
	private ArrayList<String> imgPool = new ArrayList<String>();
	public JSONArray pics;
	private MyBitmapUtils bitmapUtils2 = new MyBitmapUtils();
	private GetLines getLine;
	/**
	 * Count of plan rows whose status is not "0". MyProgressAdpter rebuilds it when it binds the
	 * last row and turns it into the percentage.
	 */
	private int pre = 0;
	private TextView textTaskinfoJjtask;
	private TextView textTaskinfoJstask;
	private View viewTaskinfoDt;
	public JSONArray subTaskList;
	public JSONArray taskLogList;
	/**
	 * The task object from body.task. Several click handlers read process_id from it, so they rely
	 * on a load having finished.
	 */
	public JSONObject task;
	public JSONArray taskEventList;
	public JSONArray todos;
	private RelativeLayout rlTaskinfoHead;
	private View viewTaskinfoCenter;
	private View viewMatch;
	private LinearLayout llFive;
	private LinearLayout llTaskinfoTwo;
	private LinearLayout llTaskinfoOne;
	private LinearLayout llProjectinfoMore;

	/**
	 * Sub-task ids indexed by list row. MyChildAdpter fills it as rows bind and getTaskInfo clears
	 * it on every reload; the row click handler reads it by position.
	 */
	private ArrayList<String> childTask = new ArrayList<String>();
	private String task_id;

	private LinearLayout llAddpro;
	private LinearLayout llSqStop;
	private LinearLayout llStop;
	private LinearLayout llAddTime;
	private LinearLayout llFinish;
	private LinearLayout llJjanjs;
	private LinearLayout llStart;
	private LinearLayout llHbTask;
	private LinearLayout llAddtask;
	private LinearLayout llTjanhb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_info);
		bitmapUtils = new BitmapUtils(this);
		// The id of the task shown here. It is sent in every request's arguments and passed to
		// each screen opened from here.
		task_id = getIntent().getStringExtra("task_id");	
		initView();
		
	}

	private void initView() {
		taskImageNum = (TextView) findViewById(R.id.task_image_num);// 图片数量
		topbarLog = (Topbar) findViewById(R.id.topbar_taskinfo);// 头部导航栏
		topbarLog.setOnTopbarClickListener(new TopbarLogListener());
		viewTaskinfoTop = findViewById(R.id.view_taskinfo_top);// 上线
		viewTaskinfoTop.setVisibility(View.GONE);
		viewTaskinfoCenter = findViewById(R.id.view_taskinfo_center); // 中线
		viewTaskinfoBottom = findViewById(R.id.view_taskinfo_bottom);// 下线
		viewTaskinfoDt = findViewById(R.id.view_taskinfo_dt);// 动态下线
		viewDialog = findViewById(R.id.view_dialog);
		rlDialog = (RelativeLayout) findViewById(R.id.rl_dialog);
		llTaskinfoTwo = (LinearLayout) findViewById(R.id.ll_taskinfo_two);
		llTaskinfoOne = (LinearLayout) findViewById(R.id.ll_taskinfo_one);// 新增子任务
		llProjectinfoMore = (LinearLayout) findViewById(R.id.ll_taskinfo_more);//添加临床路径
		rlTaskinfoHead = (RelativeLayout) findViewById(R.id.rl_taskinfo_head);
		viewMatch = findViewById(R.id.view_match);
		llFive = (LinearLayout) findViewById(R.id.ll_five);// 新增子标签
		
		// The new sub-task option opens WriteTaskActivity in sub-task mode (childTask = 1) with
		// this task as parent, then closes the popup and its backdrop.
		llTaskinfoOne.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(TaskWwc1Activity.this,
						WriteTaskActivity.class);
				intent.putExtra("childTask", 1);
				intent.putExtra("id", task_id);
				startActivity(intent);
				llFive.setVisibility(View.GONE);
				viewMatch.setVisibility(View.GONE);
				llTaskinfoTwo.setVisibility(View.GONE);

			}
		});
		//添加临床路径
		llProjectinfoMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskWwc1Activity.this,LcListActivity.class);
				intent.putExtra("taskId", task_id);
				try {
					// A missing process_id only drops the projectId extra; the list screen is
					// still opened.
					intent.putExtra("projectId", Integer.parseInt(task.getString("process_id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				llFive.setVisibility(View.GONE);
				viewMatch.setVisibility(View.GONE);
				llTaskinfoTwo.setVisibility(View.GONE);
			}
		});
		// viewMatch is the backdrop behind the popup panels, so tapping it closes both llFive and
		// llTaskinfoTwo.
		viewMatch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				llFive.setVisibility(View.GONE);
				viewMatch.setVisibility(View.GONE);
				llTaskinfoTwo.setVisibility(View.GONE);
			}
		});
		// Tapping the header opens the delete confirmation, and viewDialog is its backdrop. Cancel
		// and the backdrop close it; delete closes it and hands off to DelTaskActivity.
		rlTaskinfoHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewDialog.setVisibility(View.VISIBLE);
				rlDialog.setVisibility(View.VISIBLE);
			}
		});
		viewDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
			}
		});
		textTaskinfoCancel = (TextView) findViewById(R.id.text_taskinfo_cancel);// 取消删除
		textTaskinfoDel = (TextView) findViewById(R.id.text_taskinfo_del);// 删除任务
		textTaskinfoCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);
			}
		});
		textTaskinfoDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				rlDialog.setVisibility(View.GONE);
				viewDialog.setVisibility(View.GONE);

				Intent intent = new Intent(TaskWwc1Activity.this,
						DelTaskActivity.class);
				// The "die" type and the task id are all DelTaskActivity receives from here.
				intent.putExtra("type", "die");
				intent.putExtra("task_id", task_id);
				startActivity(intent);

			}
		});

		adapter = new TaskInfoAdapter();// 上部GridView
		gvTaskinfoImage = (GridView) findViewById(R.id.gv_taskinfo_image);// 上部GridView
		gvTaskinfoImage.setAdapter(adapter);
		llLog = (RelativeLayout) findViewById(R.id.rl_task_info);
		rlshow = (LinearLayout) findViewById(R.id.rl_show);// 查看图片
		rlshow.setVisibility(View.GONE);

		textTaskinfoName = (TextView) findViewById(R.id.text_taskinfo_name);// 任务名称
		textTaskinfoFb = (TextView) findViewById(R.id.text_taskinfo_fb);
		textTaskinfoDo = (TextView) findViewById(R.id.text_taskinfo_do);
		textTaskinfoStates = (TextView) findViewById(R.id.text_taskinfo_states);
		textTaskinfoStart = (TextView) findViewById(R.id.text_taskinfo_start);
		textTaskinfoEnd = (TextView) findViewById(R.id.text_taskinfo_end);// 截止日期
		textTaskinfoContent = (TextView) findViewById(R.id.text_taskinfo_content);// 内容
		textTaskinfoAll = (TextView) findViewById(R.id.text_taskinfo_all);
		mlistChild = (MyListView) findViewById(R.id.mlist_child);// 子任务列表
		childAdpter = new MyChildAdpter();
		mlistChild.setAdapter(childAdpter);
		// Chooses the screen for a sub-task. is_edit "1" reopens it as a draft in
		// WriteTaskActivity. If its assignee name equals the logged-in user's name from
		// Constant.homeJsonObject, it opens a new instance of this activity, which keeps its own
		// data. Otherwise it opens the read-only TaskInfoActivity.
		mlistChild.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				try {
					if (subTaskList.getJSONObject(position).getString("is_edit")
							.equals("1")) {
						Intent intent = new Intent(TaskWwc1Activity.this,
								WriteTaskActivity.class);
						// childTask holds an entry for this position only because the row was
						// bound before it could be clicked.
						intent.putExtra("task_id", childTask.get(position));
						intent.putExtra("isCaoGao", 1);
						startActivity(intent);
					} else if (subTaskList.getJSONObject(position).getString("to_user_name")
							.equals(Constant.homeJsonObject.getJSONObject(
									"body").getString("user_name"))) {
						Intent intent = new Intent(TaskWwc1Activity.this,
								TaskWwc1Activity.class);
						intent.putExtra("task_id", childTask.get(position));
						startActivity(intent);

					} else {

						Intent intent = new Intent(TaskWwc1Activity.this,
								TaskInfoActivity.class);
						intent.putExtra("task_id", childTask.get(position));
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		myListProgress = (MyListView) findViewById(R.id.mylist_progress);// 任务进度
		progressAdpter = new MyProgressAdpter();
		myListProgress.setAdapter(progressAdpter);

		
		mylistDt = (MyListView) findViewById(R.id.mylist_dt);// 动态列表
		myDtAdpter = new MyDtAdpter();
		mylistDt.setAdapter(myDtAdpter);

		textTaskinfoJjtask = (TextView) findViewById(R.id.text_taskinfo_jjtask);// 拒绝
		textTaskinfoJstask = (TextView) findViewById(R.id.text_taskinfo_jstask);// 接受

		llAddpro = (LinearLayout) findViewById(R.id.ll_addpro);// 添加任务计划
		llSqStop = (LinearLayout) findViewById(R.id.ll_sq_stop);// 申请中止
		llStop = (LinearLayout) findViewById(R.id.ll_stop);// 暂停任务
		llAddTime = (LinearLayout) findViewById(R.id.ll_add_time);// 申请延时
		llFinish = (LinearLayout) findViewById(R.id.ll_finish);// 完成任务

		llJjanjs = (LinearLayout) findViewById(R.id.ll_jjanjs);// 拒绝/接受任务
		llStart = (LinearLayout) findViewById(R.id.ll_start);// 开始任务
		
		llTjanhb = (LinearLayout) findViewById(R.id.ll_tjanhb);//提交按横幅
		
		llHbTask = (LinearLayout) findViewById(R.id.ll_hbtask);// 横幅子任务
		llAddtask = (LinearLayout) findViewById(R.id.ll_addtask);// 添加子任务
		llAddpro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				Intent intent = new Intent(TaskWwc1Activity.this,
						AddTaskJhActivity.class);
				intent.putExtra("id", task_id);
				startActivity(intent);
			}
		});
		
		// Requesting a stop and requesting a delay share TaskReasonActivity and differ only in
		// type: "2" here, "3" for delay, "0" for rejecting.
		llSqStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				Intent intent = new Intent(TaskWwc1Activity.this,
						TaskReasonActivity.class);
				intent.putExtra("id", task_id);
				intent.putExtra("type", "2");
				startActivity(intent);
			}
		});
		
		// Pausing, finishing, starting and accepting need no further input, so they call okTask
		// straight away with codes "1", "2", "3" and "0".
		llStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				okTask("1");
			}
		});
		llAddTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewMatch.setVisibility(View.GONE);
				llFive.setVisibility(View.GONE);
				Intent intent = new Intent(TaskWwc1Activity.this,
						TaskReasonActivity.class);
				intent.putExtra("id", task_id);
				intent.putExtra("type", "3");
				startActivity(intent);

			}
		});

		llFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				okTask("2");
			}
		});
		
		llStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				okTask("3");
			}
		});
		
		textTaskinfoJstask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				okTask("0");
			}
		});

		textTaskinfoJjtask.setOnClickListener(new View.OnClickListener() {// 拒绝分配

					@Override
					public void onClick(View arg0) {

						Intent intent = new Intent(TaskWwc1Activity.this,
								TaskReasonActivity.class);
						intent.putExtra("type", "0");
						intent.putExtra("id", task_id);

						startActivity(intent);
					}
				});

		// The banner button only opens the action panel (llFive) over its backdrop; the panel's
		// items do the work.
		llHbTask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				viewMatch.setVisibility(View.VISIBLE);
				llFive.setVisibility(View.VISIBLE);
			}
		});
		
		// When process_id is "0", a two-option panel offers a new sub-task or adding a clinical
		// path. Any other process_id goes straight to writing a sub-task.
		llAddtask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if(task.getString("process_id").equals("0")){
						viewMatch.setVisibility(View.VISIBLE);
						llTaskinfoTwo.setVisibility(View.VISIBLE);
					}else{
						Intent intent = new Intent(TaskWwc1Activity.this,
								WriteTaskActivity.class);
						intent.putExtra("childTask", 1);
						intent.putExtra("id", task_id);
						startActivity(intent);
						llFive.setVisibility(View.GONE);
						viewMatch.setVisibility(View.GONE);
						llTaskinfoTwo.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		textTaskinfoPro = (TextView) findViewById(R.id.text_taskinfo_pro);// 任务进度
		textTaskinfoDt = (TextView) findViewById(R.id.text_taskinfo_dt);// 动态
		viewTaskinfoLine1 = findViewById(R.id.view_taskinfo_line1);// 线
		viewTaskinfoLine2 = findViewById(R.id.view_taskinfo_line2);// 线
		llTaskPro = (LinearLayout) findViewById(R.id.ll_task_pro);// 进度布局
		textTaskPre = (TextView) findViewById(R.id.text_task_pre);// 进度
		bar = (ProgressBar) findViewById(R.id.progressBar);// 进度条
		// The plan and event tabs share one state flag, the visibility of viewTaskinfoLine1. Each
		// handler acts only when the other tab is current, so tapping the active tab does nothing.
		textTaskinfoPro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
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

		textTaskinfoDt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (viewTaskinfoLine1.getVisibility() == View.VISIBLE) {
					llTaskPro.setVisibility(View.GONE);
					textTaskinfoPro
							.setTextColor(Color.parseColor("#9491a1"));
					viewTaskinfoLine1.setVisibility(View.GONE);
					textTaskinfoDt.setTextColor(Color.parseColor("#333333"));
					viewTaskinfoLine2.setVisibility(View.VISIBLE);
					myListProgress.setVisibility(View.GONE);
					mylistDt.setVisibility(View.VISIBLE);
					viewTaskinfoDt.setVisibility(View.GONE);

				}
			}
		});

		topbarImage = (Topbar) findViewById(R.id.topbar_show_image);// 查看图片
		topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			@Override
			public void leftClick() {
				rlshow.setVisibility(View.GONE);
				llLog.setVisibility(View.VISIBLE);
			}
		});
		pager = (ViewPager) findViewById(R.id.vp_show);
		// The adapter is created here but attached to the pager only when a thumbnail is tapped,
		// so the pager builds no pages until then.
		pagerAdapter = new MyPagerAdapter();

	}

	private Topbar topbarImage;

	/**
	 * GetLines reports the laid-out line count of the content asynchronously. Content over four
	 * lines is cut to four with a "全文" toggle: for 7 lines it shows 4, one tap shows 7 and
	 * relabels to "收回", another tap goes back to 4. Each reload attaches a new toggle listener
	 * that replaces the old one.
	 */
	private void anAction() {
		getLine = new GetLines();
		getLine.getLines(textTaskinfoContent,
				new GetLines.OnGetLinesListener() {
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
						textTaskinfoAll
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (textTaskinfoAll.getText().equals(
												"全文")) {
											textTaskinfoAll.setText("收回");
											textTaskinfoContent
													.setMaxLines(lines);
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
	 * Empties the image list and tells the grid and pager, so no stale pictures show while
	 * stopped; onResume installs a new list and reloads.
	 */
	protected void onStop() {
		super.onStop();
		imgPool.clear();
		// 图片清空了,通知图片表格和大图
		adapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * 点击返回按钮
	 * 
	 */
	class TopbarLogListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			TaskWwc1Activity.this.finish();
		}

		@Override
		public void rightClick() {
		}

	}

	/**
	 * 适配器
	 * 
	 */
	public class TaskInfoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Caps the grid at four cells. For example, with 6 pictures it shows 4 cells and
			// getTaskInfo shows "共6张" in taskImageNum.
			return imgPool == null ? 0 : (imgPool.size() < 4 ? imgPool.size()
					: 4);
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
			if (convertView == null) {
				// 如果convertView没有被实例化则实例化一个convertView
				convertView = View.inflate(TaskWwc1Activity.this,
						R.layout.gridview_log_item, null);
				// 实例化一个ViewHolder
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.iv_gridview_img);
				// 将viewHolder存到一个view中
				convertView.setTag(viewHolder);
			} else {
				// 当convertView被实例化后，则直接取得viewHolder
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmapUtils.display(viewHolder.mImageView,
					imgPool.get(position));
			// Opens the viewer on the tapped index. Grid cells are the first four entries of
			// imgPool, so the index maps directly to a pager page.
			viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (imgPool.size() > 0) {
						pager.setAdapter(pagerAdapter);
						pager.setCurrentItem(position);
						llLog.setVisibility(View.GONE);
						rlshow.setVisibility(View.VISIBLE);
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
	 * 查看图片的PagerAdapter
	 * 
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
		public Object instantiateItem(ViewGroup container, final int position) {
			// Inflates a new page each time with no recycling. The view_show overlay on each page
			// closes the viewer and shows the details again.
			View view = View.inflate(TaskWwc1Activity.this,
					R.layout.pager_show_image, null);
			ImageView image = (ImageView) view
					.findViewById(R.id.image_show_image);
			View showView = view.findViewById(R.id.view_show);

			showView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					rlshow.setVisibility(View.GONE);
					llLog.setVisibility(View.VISIBLE);
				}
			});

			bitmapUtils.display(image, imgPool.get(position));

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Matches instantiateItem, which added the inflated view to the container and returned
			// it as the page key.
			container.removeView((View) object);
		}

	}

	class MyChildAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows until the first load assigns subTaskList.
			return subTaskList == null ? 0 : subTaskList.length();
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
		public View getView(int position, View convertView, ViewGroup arg2) {

			ViewHolder holder;

			if (convertView == null) {

				convertView = View.inflate(TaskWwc1Activity.this,
						R.layout.item_child_mylist, null);
				holder = new ViewHolder();
				holder.num = (TextView) convertView
						.findViewById(R.id.text_child_num);
				holder.title = (TextView) convertView
						.findViewById(R.id.text_child_title);
				holder.name = (TextView) convertView
						.findViewById(R.id.text_child_name);
				holder.state = (TextView) convertView
						.findViewById(R.id.text_child_state);
				holder.viewChildLine = convertView
						.findViewById(R.id.view_child_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Hides the divider under the final sub-task row.
			if (position == subTaskList.length() - 1) {
				holder.viewChildLine.setVisibility(View.GONE);
			}
			// Rows are numbered from 1.
			holder.num.setText(position + 1+"");
	
			try {
				holder.title.setText(subTaskList.getJSONObject(position).getString("title"));
				holder.name.setText(subTaskList.getJSONObject(position).getString("to_user_name")
						+ "  "
						+ subTaskList.getJSONObject(position).getString("end_time"));
				//未接受   进行中   暂停   已中止  待审核 已完成
				String	state = subTaskList.getJSONObject(position).getString("status");
				// Uses the same 0–5 status codes as the header. Any other code sets no text.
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
				// 按行的位置记下子任务id,行重复或乱序绑定也不错位
				while (childTask.size() <= position) childTask.add(null);
				childTask.set(position, subTaskList.getJSONObject(position).getString("task_id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			private TextView num;
			private TextView title;
			private TextView name;
			private TextView state;
			private View viewChildLine;
		}
	}

	
	
	/**
	 * 我的动态的
	 * 
	 */
	class MyDtAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			return taskEventList == null ? 0 : taskEventList.length();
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
		public View getView(final int position, View convertView, ViewGroup arg2) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = View
						.inflate(TaskWwc1Activity.this, R.layout.showann_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.text_show_name);
				holder.time = (TextView) convertView.findViewById(R.id.text_show_time);
				holder.content = (TextView) convertView.findViewById(R.id.text_show_content);
				holder.head = (CircleImageView) convertView
						.findViewById(R.id.circleimage_shoeann);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Any missing key throws JSONException, which skips the remaining fields of that row
			// only. The avatar comes from headimgurl, with R.drawable.test as the third argument
			// to display.
			try {
				bitmapUtils2.display(holder.head, taskEventList.getJSONObject(
						position).getString("headimgurl"),
						R.drawable.test);
				holder.name.setText(taskEventList.getJSONObject(position).getString("user_name"));
				holder.time.setText(taskEventList.getJSONObject(position).getString("time"));
				holder.content.setText(taskEventList.getJSONObject(position).getString(
						"content"));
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
	 * 任务进度
	 * 
	 */
	class MyProgressAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			return taskLogList == null ? 0 : taskLogList.length();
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			// final so the update click listener can read the row's current title and content from
			// the holder.
			final ViewHolder holder;

			if (convertView == null) {

				convertView = View.inflate(TaskWwc1Activity.this,
						R.layout.item_taskinfo_progress, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.text_progress_name);
				holder.content = (TextView) convertView
						.findViewById(R.id.text_progress_content);
				holder.update = (TextView) convertView
						.findViewById(R.id.text_progress_update);
				holder.delete = (TextView) convertView
						.findViewById(R.id.text_progress_delete);
				holder.yes = (ImageView) convertView
						.findViewById(R.id.image_progress_no);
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
				// Edit opens AddTaskJhActivity in update mode with the plan's id and its displayed
				// title and content already filled in.
				holder.update.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(TaskWwc1Activity.this,
								AddTaskJhActivity.class);
						intent.putExtra("id", task_id);
						try {
							intent.putExtra("task_log_id", taskLogList
									.getJSONObject(position).getString("task_log_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						intent.putExtra("update", true);
						intent.putExtra("title", holder.name.getText().toString());
						intent.putExtra("content", holder.content.getText()
								.toString());
						startActivity(intent);
					}
				});

				// Restarts the running count at the first row. The recount at the last row
				// replaces whatever total this produced.
				if (position == 0) {
					pre = 0;
				}

				// Status "0" means the plan is not done. The icon shows "no" and a tap sends
				// status "1". A done plan shows "yes" and a tap sends "0", so the icon toggles the
				// plan.
				if (taskLogList.getJSONObject(position).getString("status").equals("0")) {
					holder.content.setTextColor(Color.parseColor("#6c6670"));
					holder.yes.setImageResource(R.drawable.no);
					holder.yes.setOnClickListener(new finish(taskLogList
							.getJSONObject(position).getString("task_log_id"), "1"));
				} else {
					holder.content.setTextColor(Color.parseColor("#9491a1"));
					pre++;
					holder.yes.setImageResource(R.drawable.yes);
					holder.yes.setOnClickListener(new finish(taskLogList
							.getJSONObject(position).getString("task_log_id"), "0"));
				}
				holder.delete.setOnClickListener(new delete(taskLogList
						.getJSONObject(position).getString("task_log_id")));

				// Recounts over all plans rather than trusting the running count, which depends on
				// which rows happened to bind.
				if (position == taskLogList.length() - 1) {
					// 按数据重数已完成的计划,只重绘最后一行也不会多算
					pre = 0;
					for (int i = 0; i < taskLogList.length(); i++) {
						if (!taskLogList.getJSONObject(i).getString("status").equals("0")) pre++;
					}
					float pre1 = pre;
					float total = taskLogList.length();

					// Float division keeps the fraction before truncation. For 3 of 4 done,
					// 3/4·100 = 75 gives "75%" and bar 75; for 1 of 3, 33.33 truncates to 33.
					// okTask("2") later reads this bar value.
					textTaskPre.setText(String.valueOf((int) (pre1 / total * 100)) + "%");
					bar.setProgress((int) (pre1 / total * 100));

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Edit and delete appear only while the header reads "进行中" (status "1"). getTaskInfo
			// sets that text before notifying this adapter, so rows see the current state.
			if (!textTaskinfoStates.getText().toString().equals("进行中")) {

				holder.update.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);

			} else {
				holder.update.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView content;
			TextView update;
			TextView delete;
			ImageView circle;
			ImageView yes;
			View top;
			View bottom;
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	protected void onResume() {
		super.onResume();
		// A new list is needed because getTaskInfo appends picture URLs rather than replacing
		// them.
		imgPool = new ArrayList<String>();
		getTaskInfo();
	}

	// 获取任务详情
	private void getTaskInfo() {
		// Every request to the task interface carries the same fields: func_name, device id, IP,
		// app version, platform and the stored user id (empty if none), plus arguments as a JSON
		// string.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "show");
		loginPara.put("eq_id", AppUtils.getDeviceId(TaskWwc1Activity.this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(TaskWwc1Activity.this));
		loginPara.put("platform", "android");
		loginPara.put("user_id",
				PrefUtils.getString("userId", "", TaskWwc1Activity.this));
		loginPara.put("arguments", buildArguments("task_id", task_id));

		FinalHttp fh = new FinalHttp();

		fh.get("http://api.oa-backend.example/interface_app/task_interface.php",
				loginPara, new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// Failure feedback is posted through runOnUiThread, where it touches the
						// toast and dialog.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ToastUtils.show(TaskWwc1Activity.this, "网络错误");
								closeDialog();
							}
						});

					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							// Only after this does the rest of the screen read infoResule. A
							// response that is not JSON goes to the catch below and leaves the
							// previous data on screen.
							infoResule = new JSONObject(t.toString());
							if (infoResule.getString("error").equals("2")) {
								Intent intent = new Intent(
										TaskWwc1Activity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(TaskWwc1Activity.this);
								ToastUtils.show(TaskWwc1Activity.this,"您的账号已在别处登录,请重新登录");
							}
							task = infoResule.getJSONObject("body")
									.getJSONObject("task");

							// This inner catch swallows any failure while reading pictures, so a
							// task without pics still shows its text and lists.
							try {
								pics = task.getJSONArray("pics");
								if(pics.length()>0){
									for (int i = 0; i < pics.length(); i++) {
										imgPool.add(pics.getJSONObject(i).getString("url"));
									}
								}
								
								// The count label appears only when pictures exceed the four grid
								// cells.
								if (imgPool.size() > 4) {
									taskImageNum.setVisibility(View.VISIBLE);
									taskImageNum.setText("共" + imgPool.size() + "张");
								} else {
									taskImageNum.setVisibility(View.GONE);
								}
								// With no pictures the grid is empty, so the divider above it is
								// hidden too.
								if(imgPool.size()==0){
									viewTaskinfoCenter.setVisibility(View.GONE);
								}
							
							} catch (Exception e) {
							}
						
							
							subTaskList = infoResule.getJSONObject("body")
									.getJSONArray("sub_task_list");
							// Cleared here because MyChildAdpter refills it by position when
							// notifyDataSetChanged rebinds the rows below.
							childTask.clear();
							taskLogList = infoResule.getJSONObject("body")
									.getJSONArray("task_log_list");
							taskEventList = infoResule.getJSONObject("body")
									.getJSONArray("task_event_list");
							todos = infoResule.getJSONObject("body")
									.getJSONArray("todos");

							// The header and adapters update only when error is "0"; any other
							// code leaves the previous view and shows a toast.
							if (infoResule.getString("error").equals("0")) {
								textTaskinfoName.setText(task.getString("title"));
								textTaskinfoFb.setText("发布人："
										+ task.getString("user_name"));
								textTaskinfoDo.setText("执行人："
										+ task.getString("to_user_name"));
								//未接受   进行中   暂停   已中止  待审核 已完成
								String statue = task.getString("status");
								// type_1 decides whether accept/reject is offered: llJjanjs shows
								// only for status "0" and type_1 "0". Status "1" and "3" show the
								// submit banner llTjanhb, and status "2" shows the start button.
								String type1=infoResule.getJSONObject("body").getString("type_1");
								if (statue.equals("0")) {// 未接受
									textTaskinfoStates.setTextColor(Color
											.parseColor("#e60012"));
									textTaskinfoStates.setText("未接受");
									if(type1.equals("0")){
										llJjanjs.setVisibility(View.VISIBLE);
									}else{
										llJjanjs.setVisibility(View.GONE);
									}
									
								} else if (statue.equals("1")) {// 进行中
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("进行中");
									llTjanhb.setVisibility(View.VISIBLE);
								} else if (statue.equals("2")) {// 暂停
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("暂停");
									llStart.setVisibility(View.VISIBLE);
								} else if (statue.equals("3")) {// 已中止
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("已中止");
									llTjanhb.setVisibility(View.VISIBLE);
								} else if (statue.equals("4")) {// 待审核
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("待审核");
								} else if (statue.equals("5")) {// 已完成
									textTaskinfoStates.setTextColor(Color
											.parseColor("#5dd1d0"));
									textTaskinfoStates.setText("已完成");
								}

								textTaskinfoStart.setText(task
										.getString("start_time"));
								textTaskinfoEnd.setText(task.getString("end_time"));
								textTaskinfoContent.setText(task
										.getString("content"));
								anAction();

								// The progress adapter sets the percentage only while binding its
								// last row, which never happens with no plans, so zero is set
								// here.
								if (taskLogList.length() == 0) {
									textTaskPre.setText("0%");
									bar.setProgress(0);
								}

								// All adapters are refreshed together because each reads the
								// fields just replaced.
								adapter.notifyDataSetChanged();
								pagerAdapter.notifyDataSetChanged();
								childAdpter.notifyDataSetChanged();
								progressAdpter.notifyDataSetChanged();
								myDtAdpter.notifyDataSetChanged();

							} else {
								ToastUtils.show(TaskWwc1Activity.this, "获取任务详细列表失败");
							}

							System.out.println(t.toString());

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				});

	}


	/**
	 * Takes alternating keys and values. For example, ("task_id","12","status","1") gives
	 * {"task_id":"12","status":"1"}. A trailing key without a value is dropped by the i + 1 bound,
	 * and a null value becomes the text "null" through String.valueOf.
	 */
	private String buildArguments(String... pairs) {
		JSONObject arguments = new JSONObject();
		try {
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				arguments.put(pairs[i], String.valueOf(pairs[i + 1]));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arguments.toString();
	}

	/**
	 * 任务状态处理
	 * "0"表示接受任务  "1"表示暂停任务 "2"表示完成任务 "3"表示开始任务
	 */
	private void okTask(final String strType) {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		if(strType.equals("0")){// 接受任务
			loginPara.put("func_name", "do_task");
		}else if(strType.equals("1")){// 暂停任务
			loginPara.put("func_name", "pause_task");
		}else if(strType.equals("2")){// 完成任务
			// Finishing is refused locally while any plan is open. With 2 of 3 plans done the bar
			// is 66, so a toast appears and no request is sent. With no plans the check passes.
			if(taskLogList != null && taskLogList.length() > 0 && bar.getProgress() < 100){
				closeDialog();
				ToastUtils.show(TaskWwc1Activity.this, "请完成所有的任务计划");
				return;
			}
			loginPara.put("func_name", "finish_task");
		}else if(strType.equals("3")){// 开始任务
			loginPara.put("func_name", "goon_task");
		}

		loginPara.put("eq_id", AppUtils.getDeviceId(TaskWwc1Activity.this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(TaskWwc1Activity.this));
		loginPara.put("platform", "android");
		loginPara.put("user_id",  PrefUtils.getString("userId", "", TaskWwc1Activity.this));
		loginPara.put("arguments", buildArguments("task_id", task_id));
		FinalHttp fh = new FinalHttp();
		fh.get("http://api.oa-backend.example/interface_app/task_interface.php",
				loginPara, new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ToastUtils.show(TaskWwc1Activity.this, "网络错误");
								closeDialog();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							// On success the matching buttons are hidden at once, then a full
							// reload with a fresh image list brings the rest of the screen up to
							// date.
							if (jsonObject.getString("error").equals("0")) {
								if(strType.equals("0")) {
									ToastUtils.show(TaskWwc1Activity.this, "任务已接受");	
									llJjanjs.setVisibility(View.GONE);
								}else if(strType.equals("1")) {
									ToastUtils.show(TaskWwc1Activity.this, "任务已暂停");
									llFive.setVisibility(View.GONE);
									llTjanhb.setVisibility(View.GONE);
									viewMatch.setVisibility(View.GONE);
								}else if(strType.equals("2")) {
									ToastUtils.show(TaskWwc1Activity.this, "任务已完成");
									llFive.setVisibility(View.GONE);
									viewMatch.setVisibility(View.GONE);
									llTjanhb.setVisibility(View.GONE);
								}else if(strType.equals("3")){
									ToastUtils.show(TaskWwc1Activity.this, "任务已开始");
									llStart.setVisibility(View.GONE);
								}	
								imgPool = new ArrayList<String>();
								getTaskInfo();
							} else if (jsonObject.getString("error").equals("2")) {
								Intent intent = new Intent(
										TaskWwc1Activity.this,LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(TaskWwc1Activity.this);
								ToastUtils.show(TaskWwc1Activity.this,"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(TaskWwc1Activity.this, "接受任务失败");
							}
							System.out.println(t.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * 完成任务进度
	 * 
	 */
	class finish implements View.OnClickListener {

		private String task_log_id;
		private String status;

		public finish(String task_log_id, String status) {
			this.task_log_id = task_log_id;
			this.status = status;
		}

		@Override
		public void onClick(View v) {

			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "edit_log_status");
			loginPara.put("eq_id", AppUtils.getDeviceId(TaskWwc1Activity.this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(TaskWwc1Activity.this));
			loginPara.put("platform", "android");
			loginPara.put("user_id",
					PrefUtils.getString("userId", "", TaskWwc1Activity.this));
			loginPara.put(
					"arguments",
					buildArguments("task_id", task_id, "task_log_id", task_log_id,
							"status", status));

			FinalHttp fh = new FinalHttp();

			fh.get("http://api.oa-backend.example/interface_app/task_interface.php",
					loginPara, new AjaxCallBack<Object>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ToastUtils.show(TaskWwc1Activity.this, "网络错误");
									closeDialog();
								}
							});

						}

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);

							closeDialog();
							try {
								JSONObject jsonObject = new JSONObject(t.toString());
								if (jsonObject.getString("error").equals("0")) {
		
									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											imgPool = new ArrayList<String>();
											getTaskInfo();
										}
									});

								} else if (jsonObject.getString("error").equals("2")) {
									Intent intent = new Intent(
											TaskWwc1Activity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									// No method named finish is declared in this class, so this
									// call resolves to the activity's finish() and closes the
									// screen.
									finish();
									PrefUtils.clear(TaskWwc1Activity.this);
									ToastUtils.show(TaskWwc1Activity.this,
											"您的账号已在别处登录,请重新登录");
								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ToastUtils.show(TaskWwc1Activity.this, "处理失败");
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
	
	
	/**
	 * 删除已添加的任务进度
	 * 
	 */
	class delete implements View.OnClickListener {

		private String task_log_id;

		public delete(String task_log_id) {
			this.task_log_id = task_log_id;
		}

		@Override
		public void onClick(View arg0) {

			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "delete_log");
			loginPara.put("eq_id", AppUtils.getDeviceId(TaskWwc1Activity.this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(TaskWwc1Activity.this));
			loginPara.put("platform", "android");
			loginPara.put("user_id",
					PrefUtils.getString("userId", "", TaskWwc1Activity.this));
			loginPara.put("arguments", buildArguments("task_id", task_id,
					"task_log_id", task_log_id));

			FinalHttp fh = new FinalHttp();

			fh.get("http://api.oa-backend.example/interface_app/task_interface.php", loginPara,
					new AjaxCallBack<Object>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ToastUtils.show(TaskWwc1Activity.this, "网络错误");
									closeDialog();
								}
							});

						}

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							closeDialog();
							try {
								JSONObject jsonObject = new JSONObject(t.toString());
								if (jsonObject.getString("error").equals("0")) {
									// The reload goes through runOnUiThread because getTaskInfo
									// shows a dialog and updates views.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											imgPool = new ArrayList<String>();
											getTaskInfo();
										}
									});

								} else if (jsonObject.getString("error").equals("2")) {
									Intent intent = new Intent(
											TaskWwc1Activity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									// As in finish, this call resolves to the activity's finish().
									finish();
									PrefUtils.clear(TaskWwc1Activity.this);
									ToastUtils.show(TaskWwc1Activity.this,
											"您的账号已在别处登录,请重新登录");
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastUtils.show(TaskWwc1Activity.this, "处理失败");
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
}
