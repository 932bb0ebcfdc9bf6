/*
 * Leave-request form: the user picks start and end times and a leave type, sees the approver's
 * name fetched from the server, attaches photos and submits the request. Photos from the camera or
 * the gallery land in one temp cache file (mFileTemp), may pass through CropImage, and are
 * uploaded one at a time. Each successful upload appends the local path to path and the server's
 * pic_id to imageId, then picks a fresh temp file. The grid adapter shares the path list, and
 * tapping a thumbnail opens a swipeable full-screen ImageSwitcher that can delete the shown image
 * on the server. Times travel through the static Constant.startTime/endTime, and every server
 * reply is JSON whose "error" is "0" on success and "2" when the account logged in elsewhere.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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
import com.galvetia.oamanager.util.GridView;
import com.galvetia.oamanager.util.ImageUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.TimeUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanager.weight.cropimage.CropImage;
import com.galvetia.oamanger.constant.Constant;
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

import org.json.JSONException;
import org.json.JSONObject;

public class QjTypeActivity  extends BaseActivity implements ViewSwitcher.ViewFactory{
	public static final String TAG = "PictureTakeActivity";
	public static final int TYPE_FROM_CAMERA = 1;
	public static final int TYPE_FROM_GALLERY = 2;
	public static final int TYPE_OPTION = 3;
	// 请求码
	public static final int REQUEST_CODE_GALLERY = 1;
	/**
	 * Each request code routes its result to its own case in onActivityResult, so the values must
	 * stay distinct.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	
	// 图片临时保存在本地
	private File mFileTemp;
	private LinearLayout llQjStime;
	private LinearLayout llQjEtime;
	private SetTimeUtils utils;
	private TextView textQjSmonth;
	private TextView textQjEmonth;
	private TextView textQjShour;
	private TextView textQjEhour;
	private TextView textQjPersion;
	private TextView etQjName;
	private ContainsEmojiEditText edQjReason;

	private GridView gvWritelog;
	/**
	 * Absolute local paths of uploaded images, in upload order. The adapter holds this same list
	 * object, so changes show after notifyDataSetChanged, and index i matches index i of imageId.
	 */
	private ArrayList<String> path=new ArrayList<String>();

	private ImageView imageWritelogPhoto;
	private ImageView imageWritelogCamera;
	private RelativeLayout rlWrite;
	private RelativeLayout rlLog;
	private ImageView imageTrash;
	public Topbar topbarWriteLog;
	private WriteLogPhotoAdapter adapter;
	private Topbar topbarImage;
	/**
	 * Read from the "crop" intent extra; when true, every taken or picked image goes through
	 * CropImage before upload.
	 */
	private boolean isCropImage = false;
	private ImageSwitcher imageSwitcher1;
	/**
	 * Touch-down and touch-up x positions, compared in BindTouchListener to detect a swipe.
	 */
	private int downX;
	private int upX;
	private SetTimeUtils util;
	private LinearLayout llQjType;
	/**
	 * Used only by upload; the xUtils client is built with a 10000 ms connection timeout.
	 */
	private HttpUtils httpUtils =new HttpUtils(10000);
	/**
	 * Server pic_id of each uploaded image. Entries are appended in upload and removed together
	 * with path in removeImage, so the two lists stay aligned.
	 */
	private ArrayList<String> imageId=new ArrayList<String>();
	/**
	 * Counts successful uploads and is only ever incremented, so InitialImageSwitcher runs on the
	 * first success only.
	 */
	private int photoNum;
	public int i=0;
	private String fileName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initView first assigns a brand-new mFileTemp, and the restore below must
		// overwrite it afterwards, or the camera result would be looked for in the wrong file.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qj_type);
		initView();
		if (savedInstanceState != null) {// 重建时还用相机正在写的那个文件
			mFileTemp = new File(savedInstanceState.getString("mFileTemp"));
		}
		// Runs on every creation, including recreation after a configuration change.
		getApprovalsPersion();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mFileTemp is set in initView and only replaced by upload, so it is never null here.
		outState.putString("mFileTemp", mFileTemp.getAbsolutePath());
	}

	/**
	 * 根据系统时间、前缀、后缀产生一个文件名
	 */
	private String getPhotoFileName() {
		// The name only resolves to seconds, so two calls in the same second give the same name;
		// initView and upload therefore delete any existing file of that name before use.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'PNG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".png";
	}

	/**
	 * 获取审批人
	 */
	private void getApprovalsPersion() {
		showDialog();
		// The same identity fields (device id, IP, version, platform, user id) accompany every
		// request in this class; type "1" matches the type sent by commit.
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_approvals_user");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments", "{\"type\":\"1\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php",loginPara , new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(QjTypeActivity.this, "网络错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					// Missing keys such as body.approvals_user.user_name throw JSONException,
					// which is only printed and leaves the approver label unchanged.
					JSONObject jsonObject=new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						textQjPersion.setText(jsonObject.getJSONObject("body").getJSONObject("approvals_user").getString("user_name"));
					}else if (jsonObject.getString("error").equals("2")) {
						Intent intent=new Intent(QjTypeActivity.this,LoginActivity.class);
						// CLEAR_TASK together with NEW_TASK makes login the only activity in a
						// fresh task; the stored preferences, including userId, are cleared
						// afterwards.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						QjTypeActivity.this.finish();
						PrefUtils.clear(QjTypeActivity.this);
						ToastUtils.show(QjTypeActivity.this, "您的账号已在别处登录,请重新登录");
					}else {
						ToastUtils.show(QjTypeActivity.this, "获取审批人失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}
	/**
	 * 事件关联
	 */
	private void initView() {
		llQjStime = (LinearLayout) findViewById(R.id.ll_qi_stime);
		llQjEtime = (LinearLayout) findViewById(R.id.ll_qi_etime);
		textQjSmonth = (TextView) findViewById(R.id.text_qj_smonth);
		textQjShour = (TextView) findViewById(R.id.text_qj_shour);
		textQjEmonth = (TextView) findViewById(R.id.text_qj_emonth);
		textQjEhour = (TextView) findViewById(R.id.text_qj_ehour);
		// The labels are seeded with the same TimeUtils arguments as Constant.startTime/endTime
		// below, so what is shown and what commit submits agree until the user changes them.
		textQjSmonth.setText(TimeUtils.getNowTime(0, "MM月dd日"));
		textQjEmonth.setText(TimeUtils.getNowTime(0, "MM月dd日"));
		textQjShour.setText(TimeUtils.getNowTime(0, "HH:mm"));
		textQjEhour.setText(TimeUtils.getNowTime(2, "HH:mm"));

		Constant.startTime=TimeUtils.getNowTime(0, "yyyy-MM-dd HH:mm");
		Constant.endTime=TimeUtils.getNowTime(2, "yyyy-MM-dd HH:mm");
		textQjPersion=(TextView) findViewById(R.id.text_qj_persion);
		etQjName=(TextView) findViewById(R.id.et_qj_name);
		edQjReason=(ContainsEmojiEditText) findViewById(R.id.ed_qj_reason);
		// SetTimeUtils is handed both tappable rows and all four labels to update when the user
		// picks times.
		utils = new SetTimeUtils(llQjStime, llQjEtime, this, textQjSmonth, textQjShour, textQjEmonth, textQjEhour);
		utils.setTime();
		topbarWriteLog=(Topbar) findViewById(R.id.topbar_qj);
		topbarWriteLog.setOnTopbarClickListener(new WriteTopBarListener());
		isCropImage = this.getIntent().getBooleanExtra("crop", false);

		fileName = getPhotoFileName();
		// Any leftover file with this name is removed so the camera or gallery copy starts from an
		// empty file.
		mFileTemp = new File(getCacheDirectory(this), fileName);
		if (mFileTemp.exists()) {
			mFileTemp.delete();
		}
		imageWritelogCamera=(ImageView) findViewById(R.id.image_writelog_camera);
		imageWritelogCamera.setOnClickListener(new ImageListener("camera"));
		imageWritelogPhoto=(ImageView) findViewById(R.id.image_writelog_photo);
		imageWritelogPhoto.setOnClickListener(new ImageListener("photo"));
		gvWritelog=(GridView) findViewById(R.id.gv_qj_image);
		adapter=new WriteLogPhotoAdapter(this, path);
		gvWritelog.setAdapter(adapter);
		rlWrite=(RelativeLayout) findViewById(R.id.rl_qj);
		rlLog=(RelativeLayout) findViewById(R.id.rl_log);
		// The form (rlWrite) and the image viewer (rlLog) are shown alternately; the viewer starts
		// hidden.
		rlLog.setVisibility(View.GONE);
		imageTrash=(ImageView) findViewById(R.id.image_trash);
		imageTrash.setVisibility(View.VISIBLE);
		imageTrash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeImage();
			}
		});
		topbarImage=(Topbar) findViewById(R.id.topbar_image);
		topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			@Override
			public void leftClick() {
				rlLog.setVisibility(View.GONE);
				rlWrite.setVisibility(View.VISIBLE);
				// Returning from the viewer refreshes the grid, because deletions may have
				// shortened path.
				adapter.notifyDataSetChanged();
			}
		});
		llQjType=(LinearLayout) findViewById(R.id.ll_qj_type);
		// A second SetTimeUtils handles the leave-type row and writes the chosen type into
		// etQjName, which commit sends as "title".
		util = new SetTimeUtils("qjType", llQjType, this,etQjName);
		util.replyType();
	}
	/**
	 * 删除图片
	 */
	private void removeImage() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "remove_img");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// pics is "0" followed by ",id" for each id; for example, ids 12 and 15 give "0,12,15".
		// pic_id is the image currently shown, at ImgPos.
		if (imageId.size()>0) {
			StringBuffer picid=new StringBuffer();
			for (int i = 0; i < imageId.size(); i++) {
				picid.append(","+imageId.get(i));
			}
			String picid1="0"+picid.toString();
			loginPara.put("arguments", "{\"pic_id\":\""+imageId.get(ImgPos)+"\",\"pics\":\""+picid1+"\"}");
		}else{
			// 没有图片id: 服务器上没有这张图, 只在本地去掉
			closeDialog();
			path.remove(ImgPos);
			rlLog.setVisibility(View.GONE);
			rlWrite.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			return;
		}
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/index.php", loginPara, new AjaxCallBack<Object>(){

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(QjTypeActivity.this, "网络错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				closeDialog();
				try {
					System.out.println(t.toString());
					JSONObject result = new JSONObject(t.toString());
					if (result.getString("error").equals("0")) {
						// Both lists lose the same index, which keeps path and imageId aligned.
						imageId.remove(ImgPos);
						path.remove(ImgPos);
						if (imageId.size()>0) {
							// Stepping back one before GetNextPicture lands on the image that slid
							// into the deleted slot. For example, [a,b,c] at ImgPos 1 shows c
							// afterwards; at ImgPos 2 the list becomes [a,b], the index moves to
							// 1, then 2, and wraps to 0, showing a.
							ImgPos=ImgPos-1;
							Bitmap bitm = ImageUtils.decodeBitmap(GetNextPicture());
							imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitm));
						}else{
							// With no images left the viewer closes and the form returns.
							rlLog.setVisibility(View.GONE);
							rlWrite.setVisibility(View.VISIBLE);
						}
						ToastUtils.show(QjTypeActivity.this, "删除图片成功");
						adapter.notifyDataSetChanged();
					}else if (result.getString("error").equals("2")) {
						Intent intent=new Intent(QjTypeActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						QjTypeActivity.this.finish();
						PrefUtils.clear(QjTypeActivity.this);
						ToastUtils.show(QjTypeActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						ToastUtils.show(QjTypeActivity.this, "删除图片失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}});
	}
	/**
	 * Form top bar: the left button closes the form without saving, the right button submits.
	 */
	class WriteTopBarListener implements Topbar.topbarCilkListener{

		@Override
		public void leftClick() {
			QjTypeActivity.this.finish();
		}
		@Override
		public void rightClick() {
			commit();
		}
	}
	/**
	 * 提交
	 */
	private void commit() {
		// Both times must be set. onDestroy nulls them, and initView or SetTimeUtils sets them
		// again.
		if (Constant.startTime!=null&& Constant.endTime!=null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date thisDate;
			try {
				thisDate = df.parse(Constant.startTime);
				Date afterDate = df.parse(Constant.endTime);
				// Equal times pass because after() is false: 09:00 to 09:00 submits, 10:00 to
				// 09:00 is refused. A ParseException is only printed and submission continues.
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
			loginPara.put("user_id", PrefUtils.getString("userId", "", this));
			String startTime = Constant.startTime;
			String endTime = Constant.endTime;
			// Any 月 becomes "-" and any 日 a space; values already in yyyy-MM-dd HH:mm come through
			// unchanged.
			startTime=startTime.replace("月", "-").replace("日", " ");
			endTime=endTime.replace("月", "-").replace("日", " ");
			// 用户输入需转义后再拼入JSON
			if(imageId.size()>0){	
				StringBuffer picid=new StringBuffer();
				for (int i = 0; i < imageId.size(); i++) {
					picid.append(","+imageId.get(i));
				}
				String picid1="0"+picid.toString();
				System.out.println("picid1picid1picid1picid1picid1picid1"+picid1);
				loginPara.put("arguments", "{\"content\":"+JSONObject.quote(edQjReason.getText().toString())+",\"title\":"+JSONObject.quote(etQjName.getText().toString())+",\"type\":\"1\",\"pics\":\""+picid1+"\",\"start_time\":\""+startTime+"\",\"end_time\":\""+endTime+"\"}");
			}else{
				loginPara.put("arguments", "{\"content\":"+JSONObject.quote(edQjReason.getText().toString())+",\"title\":"+JSONObject.quote(etQjName.getText().toString())+",\"type\":\"1\","+"\"start_time\":\""+startTime+"\",\"end_time\":\""+endTime+"\"}");
			}
			FinalHttp fh = new FinalHttp();
			fh.get("http://oa.example/interface_app/approvals_interface.php",loginPara ,new AjaxCallBack<Object>(){

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					ToastUtils.show(QjTypeActivity.this, "网络错误");
					closeDialog();
				}
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					closeDialog();
					System.out.println(t.toString());
					try {
						JSONObject jsonObject=new JSONObject(t.toString());
						if (jsonObject.getString("error").equals("0")) {
							ToastUtils.show(QjTypeActivity.this, "发布成功");
							// On success the form closes.
							finish();
						}else if (jsonObject.getString("error").equals("2")) {
							Intent intent=new Intent(QjTypeActivity.this,LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							QjTypeActivity.this.finish();
							PrefUtils.clear(QjTypeActivity.this);
							ToastUtils.show(QjTypeActivity.this, "您的账号已在别处登录,请重新登录");
						}else {
							ToastUtils.show(QjTypeActivity.this, "发布失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
		}else{
			ToastUtils.show(this, "请选择时间");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the grid when returning from the camera, gallery or crop screens.
		adapter.notifyDataSetChanged();
	}
	/**
	 * 上传图片
	 * @param tempFile
	 */
	protected void upload(File tempFile) {
		// Multipart POST with the file under "image"; a successful reply carries body.pic_id.
		showDialog();
		RequestParams params = new RequestParams(); 
		params.addBodyParameter("func_name", "upload_img");
		params.addBodyParameter("eq_id", AppUtils.getDeviceId(this));
		params.addBodyParameter("ip", AppUtils.getIpAddress());
		params.addBodyParameter("appver", AppUtils.getVersion(this));
		params.addBodyParameter("platform", "android");
		params.addBodyParameter("user_id", PrefUtils.getString("userId", "", this));
		params.addBodyParameter("image", tempFile);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://oa.example/interface_app/approvals_interface.php",params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String msg) {
						Log.i("MainActivity", e.getExceptionCode()+"====="+msg);
						ToastUtils.show(QjTypeActivity.this, "图片上传失败");
						closeDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						closeDialog();
						Log.i("MainActivity", "====upload_error====="+responseInfo.result);
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject=new JSONObject(responseInfo.result);
							if (jsonObject.getString("error").equals("0")) {
								ToastUtils.show(QjTypeActivity.this, "图片上传成功");
								// Records the path before mFileTemp is replaced below, while it
								// still points at the file just uploaded.
								path.add(mFileTemp.getAbsolutePath());
								photoNum=photoNum+1;
								adapter.notifyDataSetChanged();
								fileName=getPhotoFileName();
								// A new temp name keeps the next capture from overwriting a file
								// the grid still decodes from disk.
								mFileTemp = new File(getCacheDirectory(QjTypeActivity.this), fileName);
								imageId.add(jsonObject.getJSONObject("body").getString("pic_id"));
								if (mFileTemp.exists()) {
									mFileTemp.delete();
								}
								// The first successful upload is also the first time path gains an
								// item, so imageSwitcher1 is ready before any thumbnail can be
								// tapped.
								if (photoNum==1) {
									InitialImageSwitcher(); 
								}
							}else{
								ToastUtils.show(QjTypeActivity.this, "图片上传失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}


	/**
	 * Uses the external directory when storage is mounted and the directory can be created;
	 * otherwise it falls back to the internal cache. The result can still be null, which is only
	 * logged.
	 */
	private File getCacheDirectory(Context context) {
		File appCacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			appCacheDir = getExternalCacheDir(context);
		}
		if (appCacheDir == null) {
			appCacheDir = context.getCacheDir();
		}
		if (appCacheDir == null) {
			Log.w(TAG, "Can't define system cache directory! The app should be re-installed.");
		}
		return appCacheDir;
	}

	private File getExternalCacheDir(Context context) {
		// Builds Android/data/<package name> under external storage.
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
		File appCacheDir = new File(dataDir, context.getPackageName());
		if (!appCacheDir.exists()) {
			if (!appCacheDir.mkdirs()) {
				Log.w(TAG, "Unable to create external cache directory");
				return null;
			}
			try {
				// The .nomedia marker is written only when the directory is first created; if that
				// fails it is logged and the directory is still returned.
				new File(appCacheDir, ".nomedia").createNewFile();
			} catch (IOException e) {
				Log.w(TAG, "Can't create \".nomedia\" file in application external cache directory");
			}
		}
		return appCacheDir;
	}

	public void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// EXTRA_OUTPUT makes the camera write the full image into mFileTemp. Failures, such as
			// having no camera app, are only logged.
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

	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		// CropImage receives the temp file's path and a 1:1 aspect; its result comes back as
		// REQUEST_CODE_CROP_IMAGE.
		intent.putExtra("image-path", mFileTemp.getAbsolutePath());
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return here, without calling super.
		if (resultCode != RESULT_OK){
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			try {
				// Gallery content is copied into mFileTemp, so later steps treat gallery and
				// camera images the same way.
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
				try {
					copyStream(inputStream, fileOutputStream);
				} finally {// 复制出错也要关上
					fileOutputStream.close();
					inputStream.close();
				}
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
			// The camera has already written into mFileTemp through EXTRA_OUTPUT.
			if (isCropImage) {
				startCropImage();
			} else {
				setResult();
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			// This local variable hides the path field and is only checked for null; the upload
			// always reads mFileTemp.
			String path = data.getStringExtra("image-path");
			if (path == null) {
				return;
			}
			setResult();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setResult(){
		// A missing file skips the upload silently.
		if (mFileTemp != null && mFileTemp.exists()){
			System.out.println("pathpathpathpathpathpathpath"+path);
			upload(mFileTemp);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Constant is static and outlives this activity; nulling the times keeps the next form
		// from reusing them.
		path.clear();
		Constant.startTime=null;
		Constant.endTime=null;
	}
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		// Copies in 1024-byte chunks until read returns -1. It leaves both streams open; the
		// caller closes them.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	class ImageListener implements View.OnClickListener{
		String type;
		public ImageListener(String type) {
			this.type=type;
		}

		@Override
		public void onClick(View v) {
			// Any type other than "camera" opens the gallery.
			if (type.equals("camera")) {
				takePicture();
			}else {
				openGallery();
			}
		}
	}

	public class WriteLogPhotoAdapter extends BaseAdapter{
		private Context context;
		/**
		 * This initial list is replaced by the constructor, which keeps a reference to the
		 * activity's list.
		 */
		private ArrayList<String> path=new ArrayList<String>();


		public WriteLogPhotoAdapter(Context context, ArrayList<String> path) {
			this.context=context;
			this.path=path;
		}

		public int getCount() {
			return path==null?0:path.size();
		}

		/**
		 * Returns the position, not the path string.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHoder hoder;
			if (convertView==null) {
				convertView=View.inflate(context, R.layout.gv_write_log, null);
				hoder=new ViewHoder();
				hoder.imageView=(ImageView) convertView.findViewById(R.id.image_writelog);
				convertView.setTag(hoder);
			}else {
				hoder=(ViewHoder) convertView.getTag();
			}
			// The full file is decoded again on every bind.
			hoder.imageView.setImageBitmap(ImageUtils.decodeBitmap(path.get(position))); 
			hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			hoder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sets the shared ImgPos so that swipes and deletion start from the tapped
					// image.
					ImgPos=position;
					Bitmap bitm = ImageUtils.decodeBitmap(path.get(position));
					imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitm));
					rlWrite.setVisibility(View.GONE);
					rlLog.setVisibility(View.VISIBLE);
				}
			});
			return convertView;
		}
		class ViewHoder{
			ImageView imageView;
		}
	}
	private void InitialImageSwitcher()
	{
		imageSwitcher1 = (ImageSwitcher) findViewById(R.id.imageswitcher1);
		// makeView (this activity) supplies both child views that the switcher alternates between.
		imageSwitcher1.setFactory(this);
		imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this,  android.R.anim.fade_in));
		imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		BindTouchListener();
	} 
	// 左右滑动超过100像素时切换上一张/下一张图片
	private void BindTouchListener()
	{
		imageSwitcher1.setOnTouchListener(new View.OnTouchListener(){ 
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					downX = (int) event.getX();
					// Returning true on ACTION_DOWN is what lets this listener receive the
					// matching ACTION_UP.
					return true;
				}else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					upX = (int) event.getX();
					// A move of more than 100 px decides the direction. For example, down at 300
					// and up at 150 gives downX - upX = 150, which shows the next image; down at
					// 100 and up at 250 shows the previous one.
					if(upX - downX > 100){
						Bitmap bitmap1 = ImageUtils.decodeBitmap(GetPreviousPicture());
						imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap1));
					} else if(downX - upX > 100)
					{
						Bitmap bitmap1 = ImageUtils.decodeBitmap(GetNextPicture());
						imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap1));
					}
				}
				return false;
			}
		});
	}
	@SuppressLint("InlinedApi")
	@Override
	public View makeView() {
		ImageView iv = new ImageView(this);
		// Opaque black fills the area around an image scaled with FIT_CENTER.
		iv.setBackgroundColor(0xFF000000);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return iv;
	}
	/**
	 * Index in path of the image shown in the switcher, shared by thumbnail clicks, swipes and
	 * removeImage.
	 */
	public int ImgPos=0;

	private String GetNextPicture()
	{
		ImgPos++;
		// Wraps past the end: with 3 images, ImgPos 2 becomes 3, then 0. path must not be empty,
		// or path.get throws IndexOutOfBoundsException.
		if (ImgPos > path.size()-1) {ImgPos = 0;}
		return path.get(ImgPos);
	} 
	private String GetPreviousPicture()
	{
		ImgPos = ImgPos-1;
		// Wraps before the start: ImgPos 0 becomes the last index, path.size()-1.
		if (ImgPos < 0) {ImgPos = path.size()-1;}
		return path.get(ImgPos);
	}
	private String getDate(String date) {
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("MM月dd日");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
		String date1;
		// "month" gives today's date as MM月dd日; any other value gives the current time as HH:mm.
		if (date.equals("month")) {
			System.out.println();
			date1=dateFormat1.format(new Date());
		}else {
			date1=dateFormat2.format(new Date());
		}
		return date1; 
	}
}
