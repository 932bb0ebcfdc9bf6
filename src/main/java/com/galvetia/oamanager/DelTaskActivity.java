/*
 * Shows one task from the static TaskInfoActivity.task JSON and, depending on the "type" extra,
 * lets the user edit it or accept or reject it. onCreate reads the extras, initView fills the
 * views, checkType decides which rows stay clickable and which button bar appears, and anAction
 * folds long content. The OK button, the two deal buttons and getBmList each send a GET to the
 * same task interface and read the same "error" codes: "0" is success, and "2" clears preferences
 * and goes back to LoginActivity. A grid of image paths from imgPool can open a full-screen
 * ImageSwitcher, which is loaded off the main thread and swiped through.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galvetia.oamanager.entity.GetLines;
import com.galvetia.oamanager.entity.SetTimeUtils;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.TimeUtils;
import com.galvetia.oamanager.util.ToastUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelTaskActivity extends BaseActivity implements XListView.IXListViewListener, ViewSwitcher.ViewFactory {

	private LinearLayout llDeltaskBm;// 选择部门
	private LinearLayout llDeltaskFzr;// 选择负责人
	private LinearLayout llDeltaskStart;// 开始时间
	private LinearLayout llDeltaskEnd;// 结束时间

	/**
	 * Filled with the chosen value by util (SetTimeUtils), and checked for emptiness in commitTask
	 * before submitting.
	 */
	private TextView textDeltaskBm;
	private TextView deltaskFzr;
	/**
	 * Hold times as "yyyy-MM-dd HH:mm" text; commitTask and commitTask1 parse them back with that
	 * same pattern, so any other format fails to parse.
	 */
	private TextView textDeltaskStime;
	private TextView textDeltaskEtime;
	private TextView textDeltaskContent;// 内容
	private TextView textDeltaskAll;// 全文
	private TextView textDeltaskName;
	private TextView textDeltaskFb;
	private TextView textDeltaskDo;
	private TextView textDeltaskStates;

	/**
	 * Only one of llDeal and llDealOk is made visible, chosen by checkType from taskType.
	 */
	private LinearLayout llDeal;
	private LinearLayout llDealOk;
	private TextView textDeltaskOk;
	private TextView textDealBh;
	private TextView textDealTy;

	private Topbar topbarDeltask;
	private Topbar topbarImage;

	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private ImageView image4;

	private GridView gvDeltaskImage;

	private DelTaskAdapter adapter;

	/**
	 * utils drives the start and end rows; util drives the llDeltaskBm and llDeltaskFzr rows and
	 * keeps bmId and to_user_id for commitTask.
	 */
	private SetTimeUtils utils;
	private SetTimeUtils util;

	private RelativeLayout rlTaskinfoHead;
	private RelativeLayout rlLog;

	/**
	 * Screen x of the last ACTION_DOWN and ACTION_UP on the switcher, compared in
	 * BindTouchListener to tell a swipe direction.
	 */
	private int downX, upX;
	private ImageSwitcher imageSwitcher1;
	/**
	 * Index into imgPool of the image now shown; it is static, so every instance of this activity
	 * shares the same value.
	 */
	private static int ImgPos = 0;

	private String task_id;
	private GetLines getLine;

	/**
	 * Read in onCreate from the "type" extra and tested by checkType, the OK button and the
	 * request bodies: "1", "2" and "3" each get their own layout.
	 */
	public static String taskType;
	
	/**
	 * Set from body.ranks in getBmList and handed to the SetTimeUtils that replaces util.
	 */
	private JSONArray bmLArray;
	
	private MyBitmapUtils bitmapUtils = new MyBitmapUtils();
	
	/**
	 * Paths shown by DelTaskAdapter and fetched by the switcher; ImgPos must stay inside its
	 * bounds.
	 */
	private ArrayList<String> imgPool = new ArrayList<>();// 存放已抓取图片路径

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_del_task);

		// The "type" extra is needed: checkType calls equals on it, so a null value throws there.
		taskType = getIntent().getStringExtra("type");
		System.out.println("str:" + taskType);
		task_id = getIntent().getStringExtra("task_id");
		// initView must run first because checkType and anAction use the views it looks up.
		initView();
		checkType();
		anAction();
	}

	private void initView() {
		llDeltaskBm = (LinearLayout) findViewById(R.id.ll_deltask_bm);
		llDeltaskFzr = (LinearLayout) findViewById(R.id.ll_deltask_fzr);
		llDeltaskStart = (LinearLayout) findViewById(R.id.ll_deltask_start);
		llDeltaskEnd = (LinearLayout) findViewById(R.id.ll_deltask_end);

		textDeltaskBm = (TextView) findViewById(R.id.text_deltask_bm);
		deltaskFzr = (TextView) findViewById(R.id.deltask_fzr);
		textDeltaskStime = (TextView) findViewById(R.id.text_deltask_stime);
		textDeltaskEtime = (TextView) findViewById(R.id.text_deltask_etime);

		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);
		image4 = (ImageView) findViewById(R.id.image4);

		textDeltaskContent = (TextView) findViewById(R.id.text_deltask_content);
		textDeltaskAll = (TextView) findViewById(R.id.text_deltask_all);
		textDeltaskName = (TextView) findViewById(R.id.text_deltask_name);
		textDeltaskFb = (TextView) findViewById(R.id.text_deltask_fb);
		textDeltaskDo = (TextView) findViewById(R.id.text_deltask_do);
		textDeltaskStates = (TextView) findViewById(R.id.text_deltask_states);

		llDeal = (LinearLayout) findViewById(R.id.ll_deal);
		llDealOk = (LinearLayout) findViewById(R.id.ll_deal_ok);
		textDeltaskOk = (TextView) findViewById(R.id.text_deltask_ok);
		textDealBh = (TextView) findViewById(R.id.text_deal_bh);
		textDealTy = (TextView) findViewById(R.id.text_deal_ty);

		// Reject: opens TaskReasonActivity with this task's id, status 2 and type "5".
		textDealBh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DelTaskActivity.this, TaskReasonActivity.class);
				intent.putExtra("id", task_id);
				intent.putExtra("status", 2);
				intent.putExtra("type", "5");
				startActivity(intent);
			}
		});
		textDealTy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				noMethod();
			}
		});
		// Type "2" sends only the end time and type "1" sends every editable field. Other types do
		// nothing, and for "3" this bar stays hidden anyway.
		textDeltaskOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (taskType.equals("2")) {
					commitTask1();
				} else if (taskType.equals("1")) {
					commitTask();
				}
			}

		});

		topbarDeltask = (Topbar) findViewById(R.id.topbar_deltask);
		topbarDeltask.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
				finish();
			}
		});

		topbarImage = (Topbar) findViewById(R.id.topbar_image);
		topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			// Closing the image viewer undoes what a grid tap does: the viewer hides and the task
			// details show again.
			@Override
			public void leftClick() {
				rlLog.setVisibility(View.GONE);
				rlTaskinfoHead.setVisibility(View.VISIBLE);

			}
		});

		// rlTaskinfoHead and rlLog are looked up after the listener above, but that listener reads
		// them only when it is clicked.
		rlTaskinfoHead = (RelativeLayout) findViewById(R.id.rl_deltask_all);

		rlLog = (RelativeLayout) findViewById(R.id.rl_log);
		rlLog.setVisibility(View.GONE);

		imageSwitcher1 = (ImageSwitcher) findViewById(R.id.imageswitcher1);
		// The factory must be set before any image is shown, because the switcher builds its two
		// child views through makeView.
		imageSwitcher1.setFactory(this);

		// Reads TaskInfoActivity.task, which another screen must already have set. getString
		// throws JSONException on a missing key, which skips every field after that one.
		try {
			textDeltaskName.setText(TaskInfoActivity.task.getString("title"));
			textDeltaskFb.setText("发布人：" + TaskInfoActivity.task.getString("user_name"));
			textDeltaskDo.setText("执行人：" + TaskInfoActivity.task.getString("to_user_name"));

			// Maps status codes "0" to "5" to a label and colour; any other value leaves the
			// layout's default text.
			String statue = TaskInfoActivity.task.getString("status");
			if (statue.equals("0")) {
				textDeltaskStates.setTextColor(Color.parseColor("#e60012"));
				textDeltaskStates.setText("未接受");
			} else if (statue.equals("1")) {
				textDeltaskStates.setTextColor(Color.parseColor("#5dd1d0"));
				textDeltaskStates.setText("进行中");
			} else if (statue.equals("2")) {
				textDeltaskStates.setTextColor(Color.parseColor("#5dd1d0"));
				textDeltaskStates.setText("暂停");
			} else if (statue.equals("3")) {
				textDeltaskStates.setTextColor(Color.parseColor("#5dd1d0"));
				textDeltaskStates.setText("已中止");
			} else if (statue.equals("4")) {
				textDeltaskStates.setTextColor(Color.parseColor("#5dd1d0"));
				textDeltaskStates.setText("待审核");
			} else if (statue.equals("5")) {
				textDeltaskStates.setTextColor(Color.parseColor("#5dd1d0"));
				textDeltaskStates.setText("已完成");
			}

			// Both time fields start out prefilled, so the date check in commitTask always has
			// text to parse even if the user changes nothing.
			textDeltaskStime.setText(TimeUtils.getNowTime(0, "yyyy-MM-dd HH:mm"));
			textDeltaskEtime.setText(TimeUtils.getNowTime(2, "yyyy-MM-dd HH:mm"));

			textDeltaskContent.setText(TaskInfoActivity.task.getString("content"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		gvDeltaskImage = (GridView) findViewById(R.id.gv_deltask_image);
		adapter = new DelTaskAdapter();
		gvDeltaskImage.setAdapter(adapter);

	}

	/**
	 * Sets up both SetTimeUtils helpers and locks rows by type. Type "1" keeps everything editable
	 * and loads the department list. Type "2" shows the stored assignee and leaves only the end
	 * row clickable. Type "3" locks all four rows.
	 */
	private void checkType() {
		utils = new SetTimeUtils(llDeltaskStart, llDeltaskEnd, this, textDeltaskStime, textDeltaskEtime);
		// For type "1" this util is replaced in getBmList once the ranks arrive, so commitTask
		// reads bmId from the rebuilt one.
		util = new SetTimeUtils("str", llDeltaskBm, llDeltaskFzr, this, textDeltaskBm, deltaskFzr);
		if (taskType.equals("1")) {
			utils.setTaskTimes();
			getBmList();
		} else if (taskType.equals("2")) {
			try {
				textDeltaskBm.setText(TaskInfoActivity.task.getString("to_rank_name"));
				deltaskFzr.setText(TaskInfoActivity.task.getString("to_user_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			llDeltaskBm.setClickable(false);
			llDeltaskFzr.setClickable(false);
			llDeltaskStart.setClickable(false);
			image1.setImageResource(R.drawable.view);
			image2.setImageResource(R.drawable.view);
			image3.setImageResource(R.drawable.view);
			utils.setTaskEnd();
		} else if (taskType.equals("3")) {
			try {
				textDeltaskBm.setText(TaskInfoActivity.task.getString("to_rank_name"));
				deltaskFzr.setText(TaskInfoActivity.task.getString("to_user_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			llDeltaskBm.setClickable(false);
			llDeltaskFzr.setClickable(false);
			llDeltaskStart.setClickable(false);
			llDeltaskEnd.setClickable(false);
			image1.setImageResource(R.drawable.view);
			image2.setImageResource(R.drawable.view);
			image3.setImageResource(R.drawable.view);
			image4.setImageResource(R.drawable.view);
		}
		// Any type other than "3", including an unknown one, shows the OK bar.
		if (taskType.equals("3")) {
			llDeal.setVisibility(View.VISIBLE);
		} else {
			llDealOk.setVisibility(View.VISIBLE);
		}
	}

	// 同意操作
	private void noMethod() {
		// The dialog opened here is closed in both callbacks, on success and on failure.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "update");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Builds the arguments JSON by hand: for task_id "12" and type "3" it becomes
		// {"task_id":"12","status":"1","type":"3"}.
		loginPara.put("arguments", "{\"task_id\":" + "\"" + task_id + "\"," + "\"status\":\"" + 1 + "\"," + "\"type\":\""
				+ taskType + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://api.example/interface_app/task_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(DelTaskActivity.this, "网络错误");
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
					// Success shows a toast and finishes; "2" means the account signed in
					// elsewhere, so preferences are cleared and the login screen replaces the task
					// stack; any other code only shows a failure toast.
					if (jsonObject.getString("error").equals("0")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ToastUtils.show(DelTaskActivity.this, "处理完成");
								finish();
							}
						});
					} else if (jsonObject.getString("error").equals("2")) {
						Intent intent = new Intent(DelTaskActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(DelTaskActivity.this);

						ToastUtils.show(DelTaskActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ToastUtils.show(DelTaskActivity.this, "处理失败");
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

	// 提交任务修改（部门、负责人、起止时间）
	private void commitTask() {
		// Checks run in order and the first failure returns before any request, so the dialog is
		// never shown for invalid input.
		if (TextUtils.isEmpty(textDeltaskBm.getText().toString())) {
			ToastUtils.show(this, "请选择部门");
			return;
		}
		if (TextUtils.isEmpty(deltaskFzr.getText().toString())) {
			ToastUtils.show(this, "请选择负责人");
			return;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date thisDate = df.parse(textDeltaskStime.getText().toString());
			Date afterDate = df.parse(textDeltaskEtime.getText().toString());
			// Equal start and end times pass, because after() is false for them. If either text
			// fails to parse, the exception is only printed and the request still goes out.
			if (thisDate.after(afterDate)) {
				ToastUtils.show(this, "截止时间必须大于起始时间");
				return;
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "update");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Sends the department and responsible person as both ids (from util) and the names shown
		// on screen, along with both times, task_id and type.
		loginPara.put("arguments",
				"{\"to_rank_id\":\"" + util.bmId + "\"," + "\"to_rank_name\":\"" + textDeltaskBm.getText() + "\","
						+ "\"to_user_id\":\"" + util.to_user_id + "\"," + "\"to_user_name\":\""
						+ deltaskFzr.getText() + "\"," + "\"start_time\":\"" + textDeltaskStime.getText() + "\","
						+ "\"end_time\":\"" + textDeltaskEtime.getText() + "\"," + "\"task_id\":\"" + task_id + "\","
						+ "\"type\":\"" + taskType + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://api.example/interface_app/task_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(DelTaskActivity.this, "网络错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						ToastUtils.show(DelTaskActivity.this, "修改成功");
						finish();
					} else if (jsonObject.getString("error").equals("2")) {
						Intent intent = new Intent(DelTaskActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(DelTaskActivity.this);

						ToastUtils.show(DelTaskActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(DelTaskActivity.this, "修改失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				System.out.println(t.toString());

			}
		});
	}

	/**
	 * Used for type "2", where only the end row can be edited: it checks the times the same way as
	 * commitTask, then sends just end_time, task_id and type, for example {"end_time":"<end
	 * text>","task_id":"12","type":"2"}.
	 */
	private void commitTask1() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date thisDate = df.parse(textDeltaskStime.getText().toString());
			Date afterDate = df.parse(textDeltaskEtime.getText().toString());
			if (thisDate.after(afterDate)) {
				ToastUtils.show(this, "截止时间必须大于起始时间");
				return;
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "update");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments",
				"{\"end_time\":\"" + textDeltaskEtime.getText() + "\"," + "\"task_id\":\"" + task_id + "\","
						+ "\"type\":\"" + taskType + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://api.example/interface_app/task_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(DelTaskActivity.this, "网络错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						ToastUtils.show(DelTaskActivity.this, "修改成功");
						finish();
					} else if (jsonObject.getString("error").equals("2")) {
						Intent intent = new Intent(DelTaskActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(DelTaskActivity.this);

						ToastUtils.show(DelTaskActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(DelTaskActivity.this, "修改失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				System.out.println(t.toString());

			}
		});
	}

	/**
	 * GetLines reports how many lines the content would take. Above 4 lines the text is cut to 4
	 * and the toggle appears; with 7 lines, one tap shows all 7 and the label changes, and a
	 * second tap goes back to 4.
	 */
	private void anAction() {
		getLine = new GetLines();
		getLine.getLines(textDeltaskContent, new GetLines.OnGetLinesListener() {

			@Override
			public void onSuccess(final int lines) {
				if (lines > 4) {
					textDeltaskAll.setText("全文");
					textDeltaskContent.setMaxLines(4);
					textDeltaskAll.setVisibility(View.VISIBLE);
				} else {
					// With 4 lines or fewer the full text fits, so the toggle is hidden and never
					// needed.
					textDeltaskContent.setMaxLines(lines);
					textDeltaskAll.setVisibility(View.GONE);
				}
				textDeltaskAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The toggle's own label holds its state: it is compared with the
						// expanded-state text to decide which way to switch.
						if (textDeltaskAll.getText().equals("全文")) {
							textDeltaskAll.setText("收回");
							textDeltaskContent.setMaxLines(lines);
						} else {
							textDeltaskAll.setText("全文");
							textDeltaskContent.setMaxLines(4);
						}
					}
				});
			}
		});
	}

	/**
	 * Grid over imgPool, with one cell per path; getItem returns the position, not the path.
	 */
	public class DelTaskAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imgPool == null ? 0 : imgPool.size();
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
			ViewHolder viewHolder;
			// Reuses recycled cells through the ViewHolder tag, so each new row is inflated and
			// searched only once.
			if (convertView == null) {
				convertView = View.inflate(DelTaskActivity.this, R.layout.gridview_log_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv_gridview_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// bitmapUtils loads the path into the cell and uses R.drawable.ic_launcher1 as the
			// placeholder.
			bitmapUtils.display(viewHolder.mImageView, imgPool.get(position), R.drawable.ic_launcher1);
			viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping any image hides the task details and shows the full-screen viewer in
					// rlLog.
					if (imgPool.size() > 0) {
						rlTaskinfoHead.setVisibility(View.GONE);
						rlLog.setVisibility(View.VISIBLE);
					}

				}
			});

			return convertView;
		}

		public class ViewHolder {
			private ImageView mImageView;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imgPool.clear();
	}

	class TopbarLogListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {

		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Loads imgPool[ImgPos] on a worker thread, because HttpURLConnection may not run on the main
	 * thread, then hands the bitmap to handle, which shows it on the main thread. imgPool must not
	 * be empty, and touch handling is attached after that.
	 */
	private void InitialImageSwitcher() {

		imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = getURLimage(imgPool.get(ImgPos));
				Message msg = new Message();
				msg.what = 0;
				msg.obj = bmp;
				System.out.println("000");
				handle.sendMessage(msg);
			}

		}).start();

		BindTouchListener();
	}

	/**
	 * Runs on the main thread, whose looper this Handler is bound to, so it is where the switcher
	 * gets updated; only what == 0 is handled.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				System.out.println("111");
				Bitmap bmp = (Bitmap) msg.obj;

				// A null bitmap means the download failed, so the image shown before stays in
				// place.
				if (bmp != null) {
					imageSwitcher1.setImageDrawable(new BitmapDrawable(bmp));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Downloads and decodes one image with a 6-second connect timeout. Any failure, such as a bad
	 * URL, I/O or decode error, is printed and returns null, and callers treat null as nothing to
	 * show.
	 */
	public Bitmap getURLimage(String url) {
		Bitmap bmp = null;
		try {
			URL myurl = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
			conn.setConnectTimeout(6000);// 设置超时时间为6000毫秒
			conn.setDoInput(true);
			conn.setUseCaches(false);// 不缓存本地
			conn.connect();
			InputStream is = conn.getInputStream();// 获得图片的数据流
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	private void BindTouchListener() {
		imageSwitcher1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_DOWN makes the view keep sending events for this
				// gesture, so the matching ACTION_UP arrives here.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					upX = (int) event.getX();

					// Horizontal travel must be over 100 pixels. Down at 300 and up at 150 is 150
					// to the left, so the next image loads; a move of exactly 100 does nothing.
					if (upX - downX > 100) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap bmp = getURLimage(GetPreviousPicture());
								Message msg = new Message();
								msg.what = 0;
								msg.obj = bmp;
								System.out.println("000");
								handle.sendMessage(msg);
							}

						}).start();
					} else if (downX - upX > 100) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap bmp = getURLimage(GetNextPicture());
								Message msg = new Message();
								msg.what = 0;
								msg.obj = bmp;
								System.out.println("000");
								handle.sendMessage(msg);
							}

						}).start();

					}
				}
				return false;
			}
		});

	}

	@Override
	public View makeView() {
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(0xFF000000);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return iv;
	}

	// 获取下一张图片
	private String GetNextPicture() {
		// Wraps past the end: with 3 paths and ImgPos at 2, it moves to 3, which is more than 2,
		// so it resets to 0.
		ImgPos = ImgPos + 1;
		if (ImgPos > imgPool.size() - 1) {
			ImgPos = 0;
		}
		return imgPool.get(ImgPos);
	}

	// 获取上一张图片
	private String GetPreviousPicture() {
		// Wraps past the start: with 3 paths and ImgPos at 0, it moves to -1 and resets to 2.
		ImgPos = ImgPos - 1;
		if (ImgPos < 0) {
			ImgPos = imgPool.size() - 1;
		}
		return imgPool.get(ImgPos);
	}
	/**
	 * Fetches the rank list with the "get_ranks" call, used only for type "1".
	 */
	private void getBmList() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_ranks");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		FinalHttp fh = new FinalHttp();

		fh.get("http://api.example/interface_app/task_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(DelTaskActivity.this, "网络错误");
						closeDialog();
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);

				closeDialog();
				try {
					JSONObject resultBm = new JSONObject(t.toString());
					if (resultBm.getString("error").equals("2")) {
						Intent intent = new Intent(DelTaskActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(DelTaskActivity.this);

						ToastUtils.show(DelTaskActivity.this, "您的账号已在别处登录,请重新登录");
					}

					if (resultBm.getString("error").equals("0")) {
						// The ranks array is passed to a new SetTimeUtils. More than one entry
						// uses setBmAndFzer; one entry or none uses setStrTaskBm.
						bmLArray=resultBm.getJSONObject("body").getJSONArray("ranks");
						util = new SetTimeUtils("str",llDeltaskBm, llDeltaskFzr, DelTaskActivity.this,
								textDeltaskBm, deltaskFzr, bmLArray);
						if (bmLArray.length() > 1) {
							util.setBmAndFzer();
						} else {
							util.setStrTaskBm();
						}
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ToastUtils.show(DelTaskActivity.this, "获取部门列表失败");
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}
}
