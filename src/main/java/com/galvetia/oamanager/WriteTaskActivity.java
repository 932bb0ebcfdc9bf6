/*
 * Runs the screen for writing a task: it loads the department list, optionally reloads a saved
 * draft, lets the user attach photos from the camera or gallery, and submits every field as one
 * hand-built JSON "arguments" string. Each photo is uploaded as soon as it is captured, and its
 * local path goes into path while the server's pic_id goes into imageId at the same index; ImgPos
 * points into both lists for the full-screen viewer and for deletion. A photo is always stored in
 * mFileTemp, which is replaced by a fresh file after each successful upload. commitTask and
 * getTaskInfo use util, which is only created inside the success callback of getBmList, so both
 * depend on that response having arrived.
 */
package com.galvetia.oamanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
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

import com.galvetia.oamanager.entity.SetTimeUtils;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.ImageUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.TimeUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanager.weight.cropimage.CropImage;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ViewFactory so that imageSwitcher1 builds its child views through makeView once
 * setFactory is called.
 */
public class WriteTaskActivity extends BaseActivity implements
		ViewSwitcher.ViewFactory {
	public static final String TAG = "WriteTaskAcitivty";
	/**
	 * The three request codes let onActivityResult tell apart the camera, gallery and crop
	 * results; each must stay distinct.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	public static final int TYPE_FROM_CAMERA = 1;
	public static final int TYPE_FROM_GALLERY = 2;
	public static final int TYPE_OPTION = 3;
	private GridView gvWritelog;
	private WriteLogPhotoAdapter adapter;
	/**
	 * Local absolute paths of uploaded photos, in upload order and index-aligned with imageId. The
	 * same list object is handed to the adapter, so the grid shows additions and removals after
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> path = new ArrayList<String>();
	private TextView textWritetaskStime;// 任务开始时间
	private TextView textWritetaskEtime;// 任务结束时间
	private TextView textWritetaskBm;
	private TextView textWritetaskFzr;
	LinearLayout llWritetaskBm;
	LinearLayout llWritetaskFzr;
	LinearLayout llWritetaskStart;
	LinearLayout llWritetaskEnd;
	private ContainsEmojiEditText etWritetaskName;
	private ContainsEmojiEditText etWritetaskContent;
	private View search1;
	/**
	 * util is created only after the department list loads and carries bmId and to_user_id for
	 * submission; utils drives the start and end time rows.
	 */
	private SetTimeUtils util, utils;
	private ImageView imageWritelogCamera;
	private ImageView imageWritelogPhoto;
	public Topbar topbarWriteLog;
	private JSONArray bmLArray;
	public int i = 0;
	public RelativeLayout rlWrite, rlLog;
	/**
	 * Read from the "crop" intent extra; when true, every captured or picked photo passes through
	 * startCropImage before it is uploaded.
	 */
	private boolean isCropImage = false;
	/**
	 * Target file for the next photo: the camera writes into it, a gallery pick is copied into it,
	 * and setResult uploads it.
	 */
	private File mFileTemp;
	private HttpUtils httpUtils = new HttpUtils(10000);
	/**
	 * Counts successful uploads and only ever grows in this class; reaching exactly 1 sets up
	 * imageSwitcher1, so the viewer is configured once even if photos are later deleted and
	 * re-added.
	 */
	private int photoNum;
	/**
	 * Server ids returned by upload_img, kept in the same order as path so that index ImgPos names
	 * the same photo in both.
	 */
	private ArrayList<String> imageId = new ArrayList<String>();
	public ImageSwitcher imageSwitcher1;

	/**
	 * Index of the photo shown in the viewer, set by a grid tap, moved by swipes and adjusted
	 * after a delete.
	 */
	public int ImgPos = 0;
	/**
	 * Horizontal touch positions in pixels, compared by the swipe listener to decide the
	 * direction.
	 */
	private int downX;
	private int upX;
	public Topbar topbarImage;
	private ImageView imageTrash;
	private int childTask = 0;// 表示创建子任务，还是父任务。1表示子任务。。0表示父任务
	/**
	 * "0" marks a top-level task; for a child task it holds the "id" extra and is sent as
	 * parent_id.
	 */
	String parent_id = "0";
	private String fileName;
	/**
	 * Mirrors the draft switch: true means save as draft; each tap flips it and updateSwitch
	 * copies it into isCaoGao.
	 */
	private boolean flag = false;
	private int isCaoGao = 2; // 1 保存草稿。。。 2 发布
	/**
	 * -1 means no project; project_id is added to the submitted arguments only when this differs
	 * from -1.
	 */
	private int projectId = -1;
	/**
	 * "0" means a new task; any other value is the draft's id and is sent as task_id.
	 */
	private String task_id = "0";

	/**
	 * The intent extras must be read before initView, because initView starts getBmList and its
	 * callback branches on isCaoGao.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_task);
		childTask = getIntent().getIntExtra("childTask", 0);
		if (childTask == 1) {
			parent_id = getIntent().getStringExtra("id");
		} else {
			parent_id = "0";
		}
		isCaoGao = getIntent().getIntExtra("isCaoGao", 2);
		projectId = getIntent().getIntExtra("projectId", -1);
		initView();
	}

	/**
	 * Paints the switch and sets isCaoGao (1 when check is true, 2 otherwise). After the
	 * department list loads, this overwrites the value that came from the intent; with extra
	 * isCaoGao=1, flag becomes true and isCaoGao stays 1.
	 */
	private void updateSwitch(View v, boolean check) {
		v.setBackgroundResource(check ? R.drawable.icon_setting_on
				: R.drawable.icon_setting_off);
		if (check) {
			isCaoGao = 1;// 1 保存草稿。。。 2 发布
		} else {
			isCaoGao = 2;
		}
	}

	// 输入的文字放进 arguments 前转义 (引号、换行)
	private static String json(ContainsEmojiEditText et) {
		// quote wraps the text in double quotes and escapes quotes, backslashes and control
		// characters; substring drops the outer pair so the caller can supply its own. For text
		// a"b, quote gives "a\"b" and this returns a\"b.
		String quoted = JSONObject.quote(et.getText().toString());
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * The quoted 'PNG' is literal text, so names look like PNG_ followed by date and time to the
	 * second, then .png. Two calls in the same second give the same name, which is why callers
	 * delete an existing file with that name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'PNG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".png";
	}

	/**
	 * Binds the views, seeds both time fields, starts the asynchronous department request and
	 * prepares the first mFileTemp; the department response arrives later, after this method
	 * returns.
	 */
	private void initView() {
		llWritetaskBm = (LinearLayout) findViewById(R.id.ll_writetask_bm);
		llWritetaskFzr = (LinearLayout) findViewById(R.id.ll_fzr);
		llWritetaskStart = (LinearLayout) findViewById(R.id.ll_writetask_start);
		llWritetaskEnd = (LinearLayout) findViewById(R.id.ll_writetask_end);
		textWritetaskStime = (TextView) findViewById(R.id.text_writetask_stime);
		textWritetaskEtime = (TextView) findViewById(R.id.text_writetask_etime);
		textWritetaskBm = (TextView) findViewById(R.id.text_writetask_bm);
		textWritetaskFzr = (TextView) findViewById(R.id.text_fzr);
		etWritetaskName = (ContainsEmojiEditText) findViewById(R.id.et_writetask_name);
		etWritetaskContent = (ContainsEmojiEditText) findViewById(R.id.et_writetask_content);
		search1 = findViewById(R.id.sound_switch1);
		textWritetaskStime.setText(TimeUtils.getNowTime(0,
				"yyyy-MM-dd HH:mm"));
		textWritetaskEtime.setText(TimeUtils.getNowTime(2,
				"yyyy-MM-dd HH:mm"));
		utils = new SetTimeUtils(llWritetaskStart, llWritetaskEnd, this,
				textWritetaskStime, textWritetaskEtime);
		utils.setTaskTimes();
		getBmList();
		topbarWriteLog = (Topbar) findViewById(R.id.topbar_writetask);
		topbarWriteLog
				.setOnTopbarClickListener(new WriteTopBarListener());
		isCropImage = getIntent().getBooleanExtra("crop", false);
		fileName = getPhotoFileName();
		// A leftover file with the same name would pass the exists check in setResult and be
		// uploaded, so it is deleted here.
		mFileTemp = new File(getCacheDirectory(this), fileName);
		if (mFileTemp.exists()) {
			mFileTemp.delete();
		}
		imageWritelogCamera = (ImageView) findViewById(R.id.image_writelog_camera);
		imageWritelogCamera
				.setOnClickListener(new ImageListener("camera"));
		imageWritelogPhoto = (ImageView) findViewById(R.id.image_writelog_photo);
		imageWritelogPhoto.setOnClickListener(new ImageListener("photo"));
		gvWritelog = (GridView) findViewById(R.id.gv_writetask);
		adapter = new WriteLogPhotoAdapter(this, path);
		gvWritelog.setAdapter(adapter);
		rlWrite = (RelativeLayout) findViewById(R.id.rl_writetask);
		rlLog = (RelativeLayout) findViewById(R.id.rl_log);
		// rlWrite (the form) and rlLog (the full-screen viewer) alternate: exactly one is visible
		// at a time.
		rlLog.setVisibility(View.GONE);
		imageTrash = (ImageView) findViewById(R.id.image_trash);
		imageTrash.setVisibility(View.VISIBLE);
		imageTrash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeImage();
			}
		});

		// The viewer's left button returns to the form and refreshes the grid so that deletions
		// made in the viewer appear.
		topbarImage = (Topbar) findViewById(R.id.topbar_image);
		topbarImage
				.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

					@Override
					public void rightClick() {
					}

					@Override
					public void leftClick() {
						rlLog.setVisibility(View.GONE);
						rlWrite.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Asks the server to delete the photo at ImgPos, sending its pic_id together with the full id
	 * list.
	 */
	private void removeImage() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "remove_img");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion((this)));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		if (imageId.size() > 0) {
			StringBuffer picid = new StringBuffer();
			for (int i = 0; i < imageId.size(); i++) {
				picid.append("," + imageId.get(i));
			}
			// Prepending the int 0 gives a list that starts with 0: for imageId [12, 15] the loop
			// builds ",12,15" and pics becomes "0,12,15".
			String picid1 = 0 + picid.toString();
			loginPara.put("arguments", "{\"pic_id\":\""
					+ imageId.get(ImgPos) + "\",\"pics\":\"" + picid1 + "\"}");
		} else {
			loginPara.put("arguments", "{\"pic_id\":\""
					+ imageId.get(ImgPos) + "\",\"pics\":\"0\"}");
		}

		FinalHttp fh = new FinalHttp();
		fh.get("http://oa-api.example/interface_app/index.php",
				loginPara, new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(WriteTaskActivity.this, "网络错误");
						WriteTaskActivity.this.closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						WriteTaskActivity.this.closeDialog();
						try {
							System.out.println(t.toString());
							JSONObject result = new JSONObject(t.toString());
							// Error "0" is success; the entry is removed from both lists at the
							// same index so they stay aligned.
							if (result.getString("error").equals("0")) {
								imageId.remove(ImgPos);
								path.remove(ImgPos);
								if (imageId.size() > 0) {
									// Stepping back one and then calling GetNextPicture shows the
									// photo that slid into the freed slot. With [A,B,C] and B
									// deleted at 1, the lists become [A,C], ImgPos goes to 0, then
									// 1, and C is shown. Deleting the last item at 2 wraps to 0
									// and shows A.
									ImgPos--;
									Bitmap bitmap = ImageUtils
											.decodeBitmap(GetNextPicture());
									imageSwitcher1
											.setImageDrawable(ImageUtils
													.bitmapToDrawable(bitmap));
								} else {
									// With no photos left, the viewer closes and the form returns.
									rlLog.setVisibility(View.GONE);
									rlWrite.setVisibility(View.VISIBLE);
								}
								ToastUtils.show(WriteTaskActivity.this, "删除图片成功");
								adapter.notifyDataSetChanged();
							} else if (result.getString("error").equals("2")) {
								// Error "2" means the account is signed in elsewhere: login opens
								// in a fresh task, this screen finishes and the stored preferences
								// are cleared.
								Intent intent = new Intent(
										WriteTaskActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								WriteTaskActivity.this.finish();
								PrefUtils.clear(WriteTaskActivity.this);
								ToastUtils.show(WriteTaskActivity.this,
										"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(WriteTaskActivity.this, "删除图片失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}
				});
	}

	/**
	 * 获取部门列表
	 */
	private void getBmList() {
		// Fetches the departments (get_ranks); on success it also decides between draft and
		// publish mode and, in draft mode, loads the saved task.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_ranks");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));

		FinalHttp fh = new FinalHttp();
		fh.get("http://oa-api.example/interface_app/task_interface.php",
				loginPara, new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(WriteTaskActivity.this, "网络错误");
								WriteTaskActivity.this.closeDialog();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						WriteTaskActivity.this.closeDialog();
						try {
							JSONObject resultBm = new JSONObject(t.toString());
							if (resultBm.getString("error").equals("2")) {
								Intent intent = new Intent(
										WriteTaskActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								WriteTaskActivity.this.finish();
								PrefUtils.clear(WriteTaskActivity.this);
								ToastUtils.show(WriteTaskActivity.this,
										"您的账号已在别处登录,请重新登录");
							}
							// ranks is read whatever the error code; a response without body.ranks
							// throws JSONException, which the catch below only logs, and then util
							// stays unset.
							bmLArray = resultBm.getJSONObject("body")
									.getJSONArray("ranks");
							// util receives the department array and the two picker rows; the ids
							// it stores are what commitTask submits.
							util = new SetTimeUtils("str", llWritetaskBm,
									llWritetaskFzr, WriteTaskActivity.this,
									textWritetaskBm, textWritetaskFzr,
									bmLArray);
							if (resultBm.getString("error").equals("0")) {
								util.setBmAndFzer();
								// In draft mode the saved task is fetched now, because getTaskInfo
								// writes into util, which exists only from this point on.
								if (isCaoGao == 1) {
									flag = true;
									task_id = getIntent().getStringExtra(
											"task_id");
									getTaskInfo();
								} else {
									flag = false;
									task_id = "0";
								}

								// Brings isCaoGao in line with flag before the user touches the
								// switch.
								updateSwitch(search1, flag);

								// The listener is attached only after a successful load, so the
								// switch does nothing until the departments arrive.
								search1.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										flag = !flag;
										updateSwitch(search1, flag);
									}
								});
							} else {
								WriteTaskActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(WriteTaskActivity.this, "获取部门列表失败");
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Sends the image as a multipart POST. In the shown callers tempFile is always mFileTemp,
	 * which the success branch relies on when it records mFileTemp's path.
	 */
	protected void upload(File tempFile) {
		showDialog();
		RequestParams params = new RequestParams();
		params.addBodyParameter("func_name", "upload_img");
		params.addBodyParameter("eq_id", AppUtils.getDeviceId(this));
		params.addBodyParameter("ip", AppUtils.getIpAddress());
		params.addBodyParameter("appver", AppUtils.getVersion(this));
		params.addBodyParameter("platform", "android");
		params.addBodyParameter("user_id", PrefUtils.getString("userId", "",
				this));
		params.addBodyParameter("image", tempFile);
		String url = "http://oa-api.example/interface_app/task_interface.php";

		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String msg) {
						Log.i("MainActivity", e.getExceptionCode() + "====="
								+ msg);
						ToastUtils.show(WriteTaskActivity.this, "图片上传失败");
						closeDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						closeDialog();
						Log.i("MainActivity", "====upload_error=====" + responseInfo.result);
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.getString("error").equals("0")) {
								ToastUtils.show(WriteTaskActivity.this, "图片上传成功");
								// The path must be recorded before mFileTemp is replaced below;
								// otherwise the grid would point at the new, still empty file.
								path.add(mFileTemp.getAbsolutePath());
								photoNum++;
								adapter.notifyDataSetChanged();
								fileName = getPhotoFileName();
								mFileTemp = new File(
										getCacheDirectory(WriteTaskActivity.this),
										fileName);
								// The returned pic_id is appended after the path, so both lists
								// grow by one and keep the same index for this photo.
								imageId.add(jsonObject.getJSONObject("body")
										.getString("pic_id"));
								if (mFileTemp.exists()) {
									mFileTemp.delete();
								}
								// imageSwitcher1 is first set up when the first upload succeeds;
								// grid taps can only occur after that, since the grid lists
								// uploaded photos only.
								if (photoNum == 1) {
									InitialImageSwitcher();
								}

							} else {
								ToastUtils.show(WriteTaskActivity.this, "图片上传失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Redraws the grid on return from the camera, gallery or crop screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Left button closes the screen without saving; right button validates and submits.
	 */
	class WriteTopBarListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			WriteTaskActivity.this.finish();
		}

		@Override
		public void rightClick() {
			commitTask();
		}

	}

	/**
	 * Validates the fields in order and stops at the first empty one with a toast, then checks the
	 * time order, then builds and sends the "add" request.
	 */
	private void commitTask() {
		if (TextUtils.isEmpty(etWritetaskName.getText().toString())) {
			ToastUtils.show(this, "标题不允许为空");
		} else if (TextUtils.isEmpty(etWritetaskContent.getText().toString())) {
			ToastUtils.show(this, "内容不允许为空");
		} else if (TextUtils.isEmpty(textWritetaskBm.getText().toString())) {
			ToastUtils.show(this, "请选择部门");
		} else if (TextUtils.isEmpty(textWritetaskFzr.getText().toString())) {
			ToastUtils.show(this, "请选择负责人");
		} else if (TextUtils.isEmpty(textWritetaskStime.getText().toString())) {
			ToastUtils.show(this, "请选择任务开始时间");
		} else if (TextUtils.isEmpty(textWritetaskEtime.getText().toString())) {
			ToastUtils.show(this, "请选择任务截止时间");
		} else {
			// 任务结束时间比开始时间还早的时候不能创建，并给与提示。
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 设置日期格式
			// Uses the same pattern the fields were filled with. A parse failure is only logged
			// and submission continues; equal start and end times pass because after is false for
			// them.
			try {
				Date thisDate = df.parse(textWritetaskStime.getText()
						.toString());
				Date afterDate = df.parse(textWritetaskEtime.getText()
						.toString());

				if (thisDate.after(afterDate)) {
					ToastUtils.show(this, "起始时间必须小于结束时间");
					return;
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "add");
			loginPara.put("eq_id", AppUtils.getDeviceId(this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(this));
			loginPara.put("platform", "android");
			loginPara.put("user_id",
					PrefUtils.getString("userId", "", this));
			// Eight argument variants come from three choices: photos present (adds pics),
			// projectId not -1 (adds project_id), task_id not "0" (adds task_id). is_edit carries
			// isCaoGao, 1 for draft and 2 for publish.
			if (imageId.size() > 0) {
				StringBuffer picid = new StringBuffer();
				for (int i = 0; i < imageId.size(); i++) {
					picid.append("," + imageId.get(i));
				}
				// Same format as in removeImage: for ids [12, 15] this is "0,12,15".
				String picid1 = 0 + picid.toString();
				System.out.println("picid1picid1picid1picid1picid1picid1"
						+ picid1);
				if (projectId == -1) {
					if (!task_id.equals("0")) {
						loginPara.put("arguments", "{\"content\":\""
								+ json(etWritetaskContent)
								+ "\",\"title\":\""
								+ json(etWritetaskName)
								+ "\",\"to_rank_name\":\""
								+ textWritetaskBm.getText().toString()
								+ "\",\"to_user_name\":\""
								+ textWritetaskFzr.getText().toString()
								+ "\",\"parent_id\":\"" + parent_id
								+ "\",\"to_rank_id\":\"" + util.bmId
								+ "\",\"to_user_id\":\"" + util.to_user_id
								+ "\",\"pics\":\"" + picid1
								+ "\",\"start_time\":\""
								+ textWritetaskStime.getText().toString()
								+ "\",\"end_time\":\""
								+ textWritetaskEtime.getText().toString()
								+ "\",\"is_edit\":\"" + isCaoGao
								+ "\",\"task_id\":\"" + task_id
								+ "\"}");
					} else {
						loginPara.put("arguments", "{\"content\":\""
								+ json(etWritetaskContent)
								+ "\",\"title\":\""
								+ json(etWritetaskName)
								+ "\",\"to_rank_name\":\""
								+ textWritetaskBm.getText().toString()
								+ "\",\"to_user_name\":\""
								+ textWritetaskFzr.getText().toString()
								+ "\",\"parent_id\":\"" + parent_id
								+ "\",\"to_rank_id\":\"" + util.bmId
								+ "\",\"to_user_id\":\"" + util.to_user_id
								+ "\",\"pics\":\"" + picid1
								+ "\",\"start_time\":\""
								+ textWritetaskStime.getText().toString()
								+ "\",\"end_time\":\""
								+ textWritetaskEtime.getText().toString()
								+ "\",\"is_edit\":\"" + isCaoGao + "\"}");
					}
				} else {
					if (!task_id.equals("0")) {
						loginPara.put("arguments", "{\"content\":\""
								+ json(etWritetaskContent)
								+ "\",\"title\":\""
								+ json(etWritetaskName)
								+ "\",\"to_rank_name\":\""
								+ textWritetaskBm.getText().toString()
								+ "\",\"to_user_name\":\""
								+ textWritetaskFzr.getText().toString()
								+ "\",\"parent_id\":\"" + parent_id
								+ "\",\"to_rank_id\":\"" + util.bmId
								+ "\",\"to_user_id\":\"" + util.to_user_id
								+ "\",\"pics\":\"" + picid1
								+ "\",\"start_time\":\""
								+ textWritetaskStime.getText().toString()
								+ "\",\"end_time\":\""
								+ textWritetaskEtime.getText().toString()
								+ "\",\"is_edit\":\"" + isCaoGao
								+ "\",\"project_id\":\"" + projectId + "\","
								+ "\"task_id\":\"" + task_id + "\"}");
					} else {
						loginPara.put("arguments", "{\"content\":\""
								+ json(etWritetaskContent)
								+ "\",\"title\":\""
								+ json(etWritetaskName)
								+ "\",\"to_rank_name\":\""
								+ textWritetaskBm.getText().toString()
								+ "\",\"to_user_name\":\""
								+ textWritetaskFzr.getText().toString()
								+ "\",\"parent_id\":\"" + parent_id
								+ "\",\"to_rank_id\":\"" + util.bmId
								+ "\",\"to_user_id\":\"" + util.to_user_id
								+ "\",\"pics\":\"" + picid1
								+ "\",\"start_time\":\""
								+ textWritetaskStime.getText().toString()
								+ "\",\"end_time\":\""
								+ textWritetaskEtime.getText().toString()
								+ "\",\"is_edit\":\"" + isCaoGao
								+ "\",\"project_id\":\"" + projectId + "\"}");
					}
				}
			} else {
				// Without photos the key pics is left out entirely rather than sent empty.
				if (projectId == -1) {
					if (!task_id.equals("0")) {
						loginPara.put("arguments", "{\"title\":\""
								+ json(etWritetaskName)
								+ "\",\"content\":\""
								+ json(etWritetaskContent)
								+ "\",\"to_rank_id\":\"" + util.bmId
								+ "\",\"to_rank_name\":\""
								+ textWritetaskBm.getText().toString()
								+ "\",\"to_user_id\":\"" + util.to_user_id
								+ "\",\"to_user_name\":\""
								+ textWritetaskFzr.getText().toString()
								+ "\",\"parent_id\":\"" + parent_id
								+ "\",\"start_time\":\""
								+ textWritetaskStime.getText().toString()
								+ "\",\"end_time\":\""
								+ textWritetaskEtime.getText().toString()
								+ "\",\"is_edit\":\"" + isCaoGao
								+ "\",\"task_id\":\"" + task_id + "\"}");
					} else {
						loginPara.put("arguments", "{\"title\":\""
								+ json(etWritetaskName)
								+ "\",\"content\":\""
								+ json(etWritetaskContent)
								+ "\",\"to_rank_id\":\"" + util.bmId
								+ "\",\"to_rank_name\":\""
								+ textWritetaskBm.getText().toString()
								+ "\",\"to_user_id\":\"" + util.to_user_id
								+ "\",\"to_user_name\":\""
								+ textWritetaskFzr.getText().toString()
								+ "\",\"parent_id\":\"" + parent_id
								+ "\",\"start_time\":\""
								+ textWritetaskStime.getText().toString()
								+ "\",\"end_time\":\""
								+ textWritetaskEtime.getText().toString()
								+ "\",\"is_edit\":\"" + isCaoGao + "\"}");
					}
				} else {
					if (!task_id.equals("0")) {
						loginPara.put("arguments", "{\"title\":\""
								+ json(etWritetaskName)
								+ "\",\"content\":\""
								+ json(etWritetaskContent)
								+ "\",\"to_rank_id\":\"" + util.bmId
								+ "\",\"to_rank_name\":\""
								+ textWritetaskBm.getText().toString()
								+ "\",\"to_user_id\":\"" + util.to_user_id
								+ "\",\"to_user_name\":\""
								+ textWritetaskFzr.getText().toString()
								+ "\",\"parent_id\":\"" + parent_id
								+ "\",\"start_time\":\""
								+ textWritetaskStime.getText().toString()
								+ "\",\"end_time\":\""
								+ textWritetaskEtime.getText().toString()
								+ "\",\"is_edit\":\"" + isCaoGao
								+ "\",\"project_id\":\"" + projectId + "\","
								+ "\"task_id\":\"" + task_id + "\"}");
					} else {
						loginPara.put("arguments", "{\"title\":\""
								+ json(etWritetaskName)
								+ "\",\"content\":\""
								+ json(etWritetaskContent)
								+ "\",\"to_rank_id\":\"" + util.bmId
								+ "\",\"to_rank_name\":\""
								+ textWritetaskBm.getText().toString()
								+ "\",\"to_user_id\":\"" + util.to_user_id
								+ "\",\"to_user_name\":\""
								+ textWritetaskFzr.getText().toString()
								+ "\",\"parent_id\":\"" + parent_id
								+ "\",\"start_time\":\""
								+ textWritetaskStime.getText().toString()
								+ "\",\"end_time\":\""
								+ textWritetaskEtime.getText().toString()
								+ "\",\"is_edit\":\"" + isCaoGao
								+ "\",\"project_id\":\"" + projectId + "\"}");
					}
				}
			}

			// Success ("0") closes the screen; "2" sends the user to login as in the other
			// requests; any other code shows a failure toast.
			FinalHttp fh = new FinalHttp();
			fh.get("http://oa-api.example/interface_app/task_interface.php",
					loginPara, new AjaxCallBack<Object>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							ToastUtils.show(WriteTaskActivity.this, "网络错误");
							WriteTaskActivity.this.closeDialog();
						}

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							WriteTaskActivity.this.closeDialog();
							System.out.println(t.toString());
							try {
								JSONObject jsonObject = new JSONObject(t.toString());
								if (jsonObject.getString("error").equals("0")) {
									ToastUtils.show(WriteTaskActivity.this, "发布成功");
									WriteTaskActivity.this.finish();
								} else if (jsonObject.getString("error")
										.equals("2")) {
									Intent intent = new Intent(
											WriteTaskActivity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									WriteTaskActivity.this.finish();
									PrefUtils.clear(WriteTaskActivity.this);
									ToastUtils.show(WriteTaskActivity.this,
											"您的账号已在别处登录,请重新登录");
								} else {
									ToastUtils.show(WriteTaskActivity.this, "发布失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}

	}

	/**
	 * 根据任务id获取任务的部门、负责人等信息
	 */
	private void getTaskInfo() {
		// Loads a saved task by task_id and fills in the department, person, title and content.
		// Start and end times are not restored, so they keep the values set in initView.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "show");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments", "{\"task_id\":\"" + task_id + "\"}");

		FinalHttp fh = new FinalHttp();
		fh.get("http://oa-api.example/interface_app/task_interface.php",
				loginPara, new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(WriteTaskActivity.this, "网络错误");
								WriteTaskActivity.this.closeDialog();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						WriteTaskActivity.this.closeDialog();
						System.out.println(t.toString());
						try {
							JSONObject taskInfo = new JSONObject(t.toString())
									.getJSONObject("body").getJSONObject("task");
							textWritetaskBm.setText(taskInfo
									.getString("to_rank_name"));
							textWritetaskFzr.setText(taskInfo
									.getString("to_user_name"));
							etWritetaskName.setText(taskInfo.getString("title"));
							etWritetaskContent.setText(taskInfo
									.getString("content"));
							// Overwriting util's ids lets an unchanged draft be resubmitted with
							// its saved department and person without reopening the pickers.
							util.bmId = taskInfo.getString("to_rank_id");
							util.to_user_id = taskInfo.getString("to_user_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Grid adapter over the shared path list; each cell decodes its bitmap from the file on every
	 * getView call.
	 */
	public class WriteLogPhotoAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> path;

		public WriteLogPhotoAdapter(Context context, ArrayList<String> path) {
			this.context = context;
			this.path = path;
		}

		public int getCount() {
			return path == null ? 0 : path.size();
		}

		/**
		 * Returns the position itself; nothing in the shown code reads items through getItem.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled cell's holder when one exists. A tap records the position in ImgPos
		 * and switches to the viewer.
		 */
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHoder hoder;
			if (null == convertView) {
				convertView = View.inflate(context, R.layout.gv_write_log, null);
				hoder = new ViewHoder();
				hoder.imageView = (ImageView) convertView
						.findViewById(R.id.image_writelog);
				convertView.setTag(hoder);
			} else {
				hoder = (ViewHoder) convertView.getTag();
			}
			hoder.imageView.setImageBitmap(ImageUtils
					.decodeBitmap(path.get(position)));
			hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			hoder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImgPos = position;
					Bitmap bitmap = ImageUtils.decodeBitmap(path.get(position));
					imageSwitcher1.setImageDrawable(ImageUtils
							.bitmapToDrawable(bitmap));
					rlWrite.setVisibility(View.GONE);
					rlLog.setVisibility(View.VISIBLE);
				}
			});
			return convertView;
		}

		class ViewHoder {
			ImageView imageView;
		}

	}

	/**
	 * Any type other than "camera" opens the gallery.
	 */
	class ImageListener implements View.OnClickListener {
		String type;

		public ImageListener(String type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			if (type.equals("camera")) {
				takePicture();
			} else {
				openGallery();
			}
		}

	}

	/**
	 * Prefers the external directory when storage is mounted, falls back to the internal cache,
	 * and returns null (with a warning) only when both are unavailable.
	 */
	public File getCacheDirectory(Context context) {
		File appCacheDir = null;
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			appCacheDir = getExternalCacheDir(context);
		}
		if (appCacheDir == null) {
			appCacheDir = context.getCacheDir();
		}
		if (appCacheDir == null) {
			Log.w(TAG, "Can't define system cache directory! "
					+ "The app should be re-installed.");
		}
		return appCacheDir;
	}

	/**
	 * Builds <external storage>/Android/data/<package name>, creates it if needed and adds a
	 * .nomedia file so the media scanner skips it. A failure to create the directory returns null,
	 * so the caller falls back.
	 */
	private File getExternalCacheDir(Context context) {
		File dataDir = new File(new File(
				Environment.getExternalStorageDirectory(), "Android"), "data");
		File appCacheDir = new File(dataDir, context.getPackageName());
		if (!appCacheDir.exists()) {
			if (!appCacheDir.mkdirs()) {
				Log.w(TAG, "Unable to create external cache directory");
				return null;
			}
			try {
				new File(appCacheDir, ".nomedia").createNewFile();
			} catch (IOException e) {
				Log.w(TAG,
						"Can't create \".nomedia\" file in application external cache directory");
			}
		}
		return appCacheDir;
	}

	/**
	 * EXTRA_OUTPUT tells the camera app to write the full image into mFileTemp; the returned
	 * Intent is not read, and onActivityResult uploads that file instead.
	 */
	public void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (Exception e) {
			Log.d(TAG, "cannot take picture", e);
		}
	}

	public void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	/**
	 * Passes mFileTemp's path together with the scale and 1:1 aspect extras to CropImage.
	 */
	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getAbsolutePath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * Any result other than RESULT_OK returns early, so nothing is uploaded and super is not
	 * called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			// The picked content is copied into mFileTemp so that gallery and camera photos end up
			// in the same file and follow the same path afterwards.
			try {
				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(
						mFileTemp);
				copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				if (isCropImage) {
					startCropImage();
				} else {
					setResult();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while creating temp file", e);
			}
			break;
		case REQUEST_CODE_TAKE_PICTURE:
			if (isCropImage) {
				startCropImage();
			} else {
				setResult();
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			// This local path is a String from the crop result and hides the path list field; it
			// is only checked for null, and mFileTemp is what gets uploaded.
			String path = data.getStringExtra("image-path");
			if (path == null) {
				return;
			}
			setResult();
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Private no-argument helper: it only starts an upload and does not set an activity result.
	 * Nothing is uploaded if mFileTemp does not exist, for instance after a cancelled capture.
	 */
	private void setResult() {
		if (mFileTemp != null && mFileTemp.exists()) {
			upload(mFileTemp);
		}
	}

	/**
	 * Empties the shared list that the adapter also reads.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		path.clear();
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
	 * closes both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {

		byte[] buffer = new byte[1024]; // Adjust if you want
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	// 显示大图
	private void InitialImageSwitcher() {
		// Runs once, on the first successful upload; setFactory makes the switcher call makeView
		// for its child views, and the fade animations play on each image change.
		imageSwitcher1 = (ImageSwitcher) findViewById(R.id.imageswitcher1);
		imageSwitcher1.setFactory(this);
		imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		BindTouchListener();

	}

	private void BindTouchListener() {
		imageSwitcher1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 记住用户按下时的x座标
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Returning true for the press keeps this listener receiving the gesture, so
					// the matching release arrives here.
					downX = (int) event.getX();
					return true;
				}
				// 获取用户抬起时的x座标
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					upX = (int) event.getX();
					// 如果抬起的x座标比按下的x座标大,显示上一张图片,当然第1张时从最后一张开始,以下同理
					if (upX - downX > 100) {
						// The release must be more than 100 pixels away from the press: pressing
						// at 300 and releasing at 450 gives 150 and shows the previous photo,
						// while a release at 350 (only 50) changes nothing.
						Bitmap bitmap = ImageUtils
								.decodeBitmap(GetPreviousPicture());
						imageSwitcher1.setImageDrawable(ImageUtils
								.bitmapToDrawable(bitmap));
					} else if (downX - upX > 100) {
						Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
						imageSwitcher1.setImageDrawable(ImageUtils
								.bitmapToDrawable(bitmap));
					}
				}
				return false;
			}
		});

	}

	/**
	 * Each switcher child fills its parent, is scaled to fit inside it and sits on an opaque black
	 * background.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public View makeView() {
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(0xFF000000);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return iv;
	}

	/**
	 * Moves forward with wrap-around: with three photos and ImgPos 2, it becomes 3, which is above
	 * 2, so it wraps to 0.
	 */
	private String GetNextPicture() {
		ImgPos++;

		if (ImgPos > path.size() - 1)
			ImgPos = 0;
		return path.get(ImgPos);
	}

	// 显示上一张图片
	private String GetPreviousPicture() {
		// Moves back with wrap-around: from 0 it goes to -1 and then to the last index,
		// path.size() - 1.
		ImgPos--;

		if (ImgPos < 0)
			ImgPos = path.size() - 1;

		return path.get(ImgPos);

	}

}
