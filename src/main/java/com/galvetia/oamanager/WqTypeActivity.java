/*
 * Lets the user fill in and submit a field-work request: times, reason, title, address, vehicle,
 * map point and photos. On creation it loads the approver's name from the server. Photos come from
 * the camera or the gallery, are optionally cropped, and are then uploaded one at a time. Each
 * successful upload appends a local file path to path and a server id to imageId, and these two
 * lists stay index-aligned. A full-screen ImageSwitcher browses the photos by swipe and can delete
 * the current one, and commit() sends the form with the comma-joined photo ids. Start and end
 * times are shared through the static Constant.startTime and Constant.endTime.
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

public class WqTypeActivity extends BaseActivity implements
		ViewSwitcher.ViewFactory {

	/**
	 * Request codes for startActivityForResult. Code 1 is also used for the map picker, and
	 * onActivityResult tells the two apart by result code.
	 */
	public static final int REQUEST_CODE_GALLERY = 1,REQUEST_CODE_TAKE_PICTURE = 2,REQUEST_CODE_CROP_IMAGE = 3;
	public static final int TYPE_FROM_CAMERA = 1,TYPE_FROM_GALLERY = 2,TYPE_OPTION = 3;
	public static final String TAG = "PictureTakeActivity";
	/**
	 * Absolute local paths of uploaded photos. Index i here matches imageId index i, and the grid
	 * adapter holds this same list instance.
	 */
	private ArrayList<String> path = new ArrayList<String>();
	public int i = 0;
	public Topbar topbarWriteLog;// 工作日志
	private ImageView imageWritelogCamera, imageWritelogPhoto;
	private GridView gvWritelog;
	private WriteLogPhotoAdapter adapter;
	private ImageView imageTrash;
	private File mFileTemp;// 照相后的图片
	/**
	 * Read from the launching intent's "crop" extra and false by default; when true, every picked
	 * or captured image goes through CropImage before upload.
	 */
	private boolean isCropImage = false;
	private LinearLayout llWqStime, llWqEtime, llWqLocal;
	private TextView textWqSmonth, textWqShour;
	private TextView textWqEmonth, textWqEhour;
	private ContainsEmojiEditText edWqReason;// 事由
	private ContainsEmojiEditText etWqName, etWqCar;
	private SetTimeUtils utils;// 时间选择工具
	/**
	 * Uploads go through this xUtils client, built with 10000 as its timeout in milliseconds; the
	 * other requests use FinalHttp.
	 */
	private HttpUtils httpUtils = new HttpUtils(10000);
	/**
	 * Server picture ids returned by upload_img, in the same order as path.
	 */
	private ArrayList<String> imageId = new ArrayList<String>();
	private TextView textWqPersion;
	private String fileName;// 文件名字
	public ImageSwitcher imageSwitcher1;
	private RelativeLayout rlWrite,rlLog;
	private Topbar topbarImage;
	/**
	 * Index into path and imageId of the photo in the full-screen viewer, moved by swipes, grid
	 * taps and deletions.
	 */
	public int ImgPos=0;
	/**
	 * Counts successful uploads; only the first upload uses it, to set up the ImageSwitcher once.
	 */
	private int photoNum;//保存上传图片的数量(上传一次之后会变)
	private TextView etWqAddress;
	private String position;
	/**
	 * X coordinates of the last touch-down and touch-up on the viewer, compared to detect a
	 * horizontal swipe.
	 */
	private int downX,upX;//手势事件
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wq);
		// initView must run before the restore below, because it creates a fresh temp file that
		// the saved path then replaces.
		initView();
		if (savedInstanceState != null) {// 重建时还用相机正在写的那个文件
			mFileTemp = new File(savedInstanceState.getString("mFileTemp"));
		}
		getApprovalsPersion();// 从网络拿去审批人
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the temp file path across recreation, because the camera writes to this exact file
		// while the activity may be destroyed.
		outState.putString("mFileTemp", mFileTemp.getAbsolutePath());
	}
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'PNG' is literal, so names are "PNG_" plus date and time to the second,
		// followed by ".png".
		SimpleDateFormat dateFormat = new SimpleDateFormat("'PNG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) +".png";
	}
	private void initView() {
		llWqStime = (LinearLayout) findViewById(R.id.ll_wq_stime);
		llWqEtime = (LinearLayout) findViewById(R.id.ll_wq_etime);
		llWqLocal = (LinearLayout) findViewById(R.id.ll_wq_local);
		textWqSmonth = (TextView) findViewById(R.id.text_wq_smonth);
		textWqShour = (TextView) findViewById(R.id.text_wq_shour);
		textWqEmonth = (TextView) findViewById(R.id.text_wq_emonth);
		textWqEhour = (TextView) findViewById(R.id.text_wq_ehour);
		textWqPersion = (TextView) findViewById(R.id.text_wq_persion);
		// 显示日期
		textWqSmonth.setText(TimeUtils.getNowTime(0, "MM月dd日"));
		textWqEmonth.setText(TimeUtils.getNowTime(0, "MM月dd日"));
		// 显示时间
		textWqShour.setText(TimeUtils.getNowTime(0, "HH:mm"));
		textWqEhour.setText(TimeUtils.getNowTime(2, "HH:mm"));
		// commit() reads these shared defaults; both use the "yyyy-MM-dd HH:mm" pattern that
		// commit parses.
		Constant.startTime = TimeUtils.getNowTime(0, "yyyy-MM-dd HH:mm");
		Constant.endTime = TimeUtils.getNowTime(2, "yyyy-MM-dd HH:mm");
		edWqReason = (ContainsEmojiEditText) findViewById(R.id.ed_wq_reason);
		etWqName = (ContainsEmojiEditText) findViewById(R.id.et_wq_name);
		etWqAddress = (TextView) findViewById(R.id.et_wq_address);
		etWqCar = (ContainsEmojiEditText) findViewById(R.id.et_wq_car);
		utils = new SetTimeUtils(llWqStime, llWqEtime, this, textWqSmonth,
				textWqShour, textWqEmonth, textWqEhour);
		utils.setTime();
		
		topbarWriteLog = (Topbar) findViewById(R.id.topbar_wq);
		topbarWriteLog.setOnTopbarClickListener(new WriteTopBarListener());
		isCropImage = getIntent().getBooleanExtra("crop", false);
		fileName = getPhotoFileName();
		// The temp file that the camera or gallery copy writes into; it is replaced after each
		// successful upload so later photos do not overwrite earlier ones.
		mFileTemp = new File(getCacheDirectory(this),fileName);
		if(mFileTemp.exists())
      	{
      		mFileTemp.delete();
      	}
		imageWritelogCamera = (ImageView) findViewById(R.id.image_writelog_camera);
		imageWritelogCamera.setOnClickListener(new ImageListener("camera"));
		imageWritelogPhoto = (ImageView) findViewById(R.id.image_writelog_photo);
		imageWritelogPhoto.setOnClickListener(new ImageListener("photo"));
		gvWritelog = (GridView) findViewById(R.id.gv_wq_image);
		// The adapter gets the activity's own path list, so every notifyDataSetChanged reflects
		// changes made here.
		adapter = new WriteLogPhotoAdapter(this, path);
		gvWritelog.setAdapter(adapter);
		rlWrite = (RelativeLayout) findViewById(R.id.rl_wq);
		rlLog = (RelativeLayout) findViewById(R.id.rl_log);
		// The full-screen viewer starts hidden; a grid tap shows it and hides the form.
		rlLog.setVisibility(View.GONE);
		imageTrash = (ImageView) findViewById(R.id.image_trash);
		imageTrash.setVisibility(View.VISIBLE);
		imageTrash.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//删除网络上的当前图片
				removeImage();
			}
		});
		llWqLocal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WqTypeActivity.this,MyMapActivity.class);
				// Uses request code 1, the same as REQUEST_CODE_GALLERY; onActivityResult handles
				// the map's result before the RESULT_OK check.
				startActivityForResult(intent, 1);
			}
		});
		//看大图片的时候到topbar
		topbarImage = (Topbar) findViewById(R.id.topbar_image);
        topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			
			@Override
			public void rightClick() {
			}
			
			@Override
			public void leftClick() {
				//点击返回
				rlLog.setVisibility(View.GONE);
				rlWrite.setVisibility(View.VISIBLE);
				// Redraws the grid after returning from the viewer, where deletions may have
				// changed path.
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	
	
	/**
	 * Deletes the photo at ImgPos. With server ids, it asks remove_img to drop that pic_id and
	 * passes the full id list; only on success are both lists trimmed at the same index.
	 */
	private void removeImage() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "remove_img");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform","android");
		loginPara.put("ip",AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// An empty imageId means no upload has succeeded, so the photo exists only locally and no
		// request is sent.
		if(imageId.size()>0)
		{
			StringBuffer picid = new StringBuffer();
			for (int i = 0; i < imageId.size(); i++) {
				picid.append("," + imageId.get(i));
			}
			// Joins ids with a leading "0", e.g. ids 12 and 15 build ",12,15" and become
			// "0,12,15".
			String picid1 = "0" + picid.toString();
			loginPara.put(
					"arguments",
					"{\"pic_id\":\""+imageId.get(ImgPos)+"\","+"\"pics\":\""+picid1+"\"}");
		}
		else
		{
			// 没有图片id: 服务器上没有这张图, 只在本地去掉
			closeDialog();
			// Requires ImgPos to be a valid index into path.
			path.remove(ImgPos);
			rlLog.setVisibility(View.GONE);
			rlWrite.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			return;
		}
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/index.php",
				loginPara, new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(WqTypeActivity.this, "网络错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						closeDialog();
						try {
							System.out.println(t.toString());
							JSONObject result = new JSONObject(t.toString());
							// Error "0" is success, "2" means the session was taken over
							// elsewhere, and anything else is a plain failure; commit and upload
							// use the same codes.
							if(result.getString("error").equals("0")){
								//刷新数据
								imageId.remove(ImgPos);
								path.remove(ImgPos);
								if(imageId.size()>0){
									// Moving back one lets GetNextPicture step forward onto
									// whatever slid into the removed slot. Example: three photos
									// at ImgPos 1; after removal, ImgPos 0 goes to 1, showing the
									// former third photo. Removing the last of three sets ImgPos
									// to 1, then wraps to 0.
									ImgPos--;
									Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
									imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
								}
								else
								{
									rlLog.setVisibility(View.GONE);
									rlWrite.setVisibility(View.VISIBLE);
								}
                                ToastUtils.show(WqTypeActivity.this, "删除图片成功");
                                adapter.notifyDataSetChanged();
                                
							}else if (result.getString("error").equals("2")) {
								// 非法人员保护,在其他地方登陆
								Intent intent = new Intent(WqTypeActivity.this,LoginActivity.class);
								// Clearing the task and starting login as a new task removes this
								// screen and any below it; saved preferences, including userId,
								// are wiped too.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(WqTypeActivity.this);
								ToastUtils.show(WqTypeActivity.this, "您的账号已在别处登录,请重新登录");
							}
							else{
								ToastUtils.show(WqTypeActivity.this, "删除图片失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						super.onSuccess(t);
					}
				});
	}
	/**
	 * 获取审批人
	 */
	private void getApprovalsPersion() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_approvals_user");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id",
				PrefUtils.getString("userId", "", WqTypeActivity.this));
		// Type "2" is also sent as the request type in commit.
		loginPara.put("arguments", "{\"type\":\"2\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php",
				loginPara, new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(WqTypeActivity.this, "网络错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							if (jsonObject.getString("error").equals("0")) {
								// The approver name is read from body.approvals_user.user_name;
								// any missing key throws JSONException, which is only printed.
								textWqPersion.setText(jsonObject.getJSONObject(
										"body").getJSONObject("approvals_user")
										.getString("user_name"));
							} else if (jsonObject.getString("error").equals("2")) {
								Intent intent = new Intent(
										WqTypeActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(WqTypeActivity.this);
								ToastUtils.show(WqTypeActivity.this,
										"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(WqTypeActivity.this, "获取审批人失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	/**
	 * 上传图片
	 * @param tempFile
	 */
	protected void upload(File tempFile) {
		// Sends the file as a multipart POST body with the same identity fields as the other
		// calls. The loading dialog closes in both callbacks.
		showDialog();
		RequestParams params = new RequestParams();
		params.addBodyParameter("func_name", "upload_img");
		params.addBodyParameter("eq_id", AppUtils.getDeviceId(this));
		params.addBodyParameter("ip", AppUtils.getIpAddress());
		params.addBodyParameter("appver", AppUtils.getVersion(this));
		params.addBodyParameter("platform", "android");
		params.addBodyParameter("user_id", PrefUtils.getString("userId", "", this));
		params.addBodyParameter("image", tempFile);
		httpUtils.send(
				HttpRequest.HttpMethod.POST,
				"http://oa.example/interface_app/approvals_interface.php",
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException e, String msg) {
						Log.i("MainActivity", e.getExceptionCode() + "=====" + msg);
						ToastUtils.show(WqTypeActivity.this, "图片上传失败");
						closeDialog();

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						closeDialog();
						Log.i("MainActivity",
								"====upload_error=====" + responseInfo.result);
						// 解析返回的数据得到图片id
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if (jsonObject.getString("error").equals("0")) {
								ToastUtils.show(WqTypeActivity.this, "图片上传成功");
								
								//解析数据显示出图片
								path.add(mFileTemp.getAbsolutePath());
								photoNum++;
							    adapter.notifyDataSetChanged();
                                // A new timestamped name gives the next capture its own file, so
                                // the path just stored is not overwritten.
                                fileName = getPhotoFileName();
							    mFileTemp = new File(getCacheDirectory(WqTypeActivity.this),fileName);
							    if(mFileTemp.exists())//调用一次图片只保存一次
			      		      	{
			      		      		mFileTemp.delete();
			      		      	}
			      		      	// The viewer is set up only after the first photo exists, and grid
			      		      	// items, the only way to open it, exist only from then on.
			      		      	if(photoNum==1){
			    					InitialImageSwitcher();
			    				}
								// Appended in the same success branch as path, keeping index i of
								// both lists on the same photo.
								imageId.add(jsonObject.getJSONObject("body").getString(
										"pic_id"));
							} else if (jsonObject.getString("error").equals("2")) {
								Intent intent = new Intent(
										WqTypeActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(WqTypeActivity.this);
								ToastUtils.show(WqTypeActivity.this,
										"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(WqTypeActivity.this, "图片上传失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

		
	// 内部嵌套类
	class ImageListener implements View.OnClickListener {
		/**
		 * "camera" opens the camera; any other value opens the gallery.
		 */
		String type;

		public ImageListener(String type) {
			super();
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			if (type.equals("camera")) {
				takePicture();
				// 点击摄像机
			} else {
				openGallery();
			}
		}
	}

	// 内部嵌套类
	class WriteTopBarListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			// 点击返回
			finish();
		}

		/**
		 * The right top-bar button submits the form through commit().
		 */
		@Override
		public void rightClick() {
			// 点击上传数据
			// 上传到网络请求
			commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the grid whenever the screen returns to the foreground, e.g. after the camera
		// or cropper closes.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns application cache directory. Cache directory will be created on
	 * SD card <i>("/Android/data/[app_package_name]")</i> if card is
	 * mounted. Else - Android defines cache directory on device's file system.
	 * 
	 * @param context
	 *            Application context
	 * @return Cache {@link File directory}.<br />
	 *         <b>NOTE:</b> Can be null in some unpredictable cases (if SD card
	 *         is unmounted and {@link Context#getCacheDir()} returns null).
	 */
	public File getCacheDirectory(Context context) {
		File appCacheDir = null;
		// Prefers the external app folder when storage is mounted, then the internal cache dir,
		// and may return null if both fail.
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
    /*获取外置sd卡*/
	private File getExternalCacheDir(Context context) {
		// Builds "Android/data/<package name>" under external storage root.
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
		File appCacheDir = new File(dataDir, context.getPackageName());
		if (!appCacheDir.exists()) {
			if (!appCacheDir.mkdirs()) {
				Log.w(TAG, "Unable to create external cache directory");
				return null;
			}
			try {
				// A ".nomedia" file keeps media scanners from indexing the photos; it is created
				// only with a new folder, and failing to create it is just logged.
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
			// The camera writes the full image into mFileTemp through EXTRA_OUTPUT, so the result
			// intent carries no image data.
			Uri mImageCaptureUri = Uri.fromFile(mFileTemp);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (Exception e) {
			Log.d(TAG, "cannot take picture", e);
		}
		
	}
	
	public void openGallery(){
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}
	
	//剪切图片
     private void startCropImage() {
         // CropImage receives the temp file path, a scale flag and a 1:1 aspect ratio.
         Intent intent = new Intent(this, CropImage.class);
         intent.putExtra("image-path", mFileTemp.getAbsolutePath());
         intent.putExtra("scale", true);
         intent.putExtra("aspectX", 1);
         intent.putExtra("aspectY", 1);
         startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
     }
     /**
      * 结果处理
      */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The map picker returns result code 1, not RESULT_OK (-1), so its result is handled here
		// and then dropped by the check below. A gallery result with the same request code passes
		// that check instead.
		if(requestCode ==1 && resultCode== 1){
			//获取地图选点的坐标
			position = data.getStringExtra("position");
			System.out.println("00000000000000000000000000000000"+position);
			String city = data.getStringExtra("city");
			etWqAddress.setText(city);
			}
		
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			try {
				// Copies the picked image into mFileTemp, so camera and gallery images both end up
				// in the same file for cropping and upload.
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
				try {
					copyStream(inputStream, fileOutputStream);
				} finally {// 复制出错也要关上
					fileOutputStream.close();
					inputStream.close();
				}
				// Either path finishes in setResult(), directly or after the cropper returns.
				if (isCropImage) {
					startCropImage();
				} else {
					setResult();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while creating temp file", e);
			}
			break;
		// The camera has already written mFileTemp by now.
		case REQUEST_CODE_TAKE_PICTURE:
			if(isCropImage){
				startCropImage();
			}
			else{
				setResult();
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			// A null "image-path" is treated as a cancelled crop and returns before anything is
			// uploaded; otherwise mFileTemp, not the returned path, is uploaded.
			String path = data.getStringExtra("image-path");
			if (path == null) {
				return;
			}
			setResult();
			break;
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void setResult() {
		// Uploads only if the file exists, so a capture that produced no file sends nothing.
		if(mFileTemp != null && mFileTemp.exists()){
 		   upload(mFileTemp);
		}
 		   
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Constant times are static and outlive this activity; nulling them makes the next
		// form start from its own defaults.
		path.clear();
		Constant.startTime = null;
		Constant.endTime = null;
	}

	public static void copyStream(InputStream input,OutputStream output)
	        throws IOException {
	    // Copies in 1024-byte chunks until read returns -1; it closes neither stream, so the
	    // caller does.
	    byte[] buffer = new byte[1024]; 
	    int bytesRead;
	    while ((bytesRead = input.read(buffer)) != -1) {
	        output.write(buffer, 0, bytesRead);
	    }
	}
	
	private void InitialImageSwitcher(){
		// Gives the switcher this activity as its view factory and a fade-in/fade-out pair, then
		// adds swipe handling.
		imageSwitcher1 = (ImageSwitcher)findViewById(R.id.imageswitcher1);
		imageSwitcher1.setFactory(this);
		imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		
		//初始化滑动屏事件
		BindTouchListener();
	}
	private void BindTouchListener() {
        imageSwitcher1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN keeps the gesture coming to this listener, so the
                // matching ACTION_UP arrives.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = (int) event.getX();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    upX = (int) event.getX();
                    // A horizontal move over 100 pixels counts as a swipe. Example: down at 300
                    // and up at 150 gives 150 on the left-swipe branch and shows the next photo; a
                    // right swipe shows the previous one.
                    if (upX - downX > 100) {
                    	Bitmap bitmap = ImageUtils.decodeBitmap(GetPreviousPicture());
            			imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
                    } else if (downX - upX > 100) {
                    	Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
            			imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
                    }
                }
                return false;
            }
        });
    }
	
    @SuppressLint("InlinedApi")
	@Override
    public View makeView() {
        // Builds one of the switcher's two child views: black, fit-centred and filling the parent.
        ImageView iamgeView = new ImageView(this);
        iamgeView.setBackgroundColor(0xFF000000);
        iamgeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iamgeView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return iamgeView;
    }

    /**
     * 上传数据
     */
	private void commit() {
		// Null times mean no time was chosen, so nothing is sent and a prompt is shown instead.
		if (Constant.startTime != null && Constant.endTime != null) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");//设置日期格式
		Date thisDate;
		try {
			thisDate = df.parse(Constant.startTime);
			Date afterDate= df.parse(Constant.endTime);
			// Rejects only a start strictly after the end; equal times pass. A parse failure is
			// just printed, and submission goes on.
			if(thisDate.after(afterDate)){
				ToastUtils.show(WqTypeActivity.this,"起始时间必须小于结束时间");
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
					PrefUtils.getString("userId", "", WqTypeActivity.this));
			String startTime = Constant.startTime;
			String endTime = Constant.endTime;
			// Turns any "月" into "-" and any "日" into a space; the default "yyyy-MM-dd HH:mm"
			// values contain neither and pass through unchanged.
			startTime = startTime.replace("月", "-").replace("日"," ");
			endTime = endTime.replace("月", "-").replace("日"," ");
			
			// The two branches build the same JSON except for "pics", which is sent only when
			// photos were uploaded. User text goes through JSONObject.quote, and the times and map
			// point are placed inside quotes as they are.
			if(imageId.size()>0)
			{
				StringBuffer picid = new StringBuffer();
				for (int i = 0; i < imageId.size(); i++) {
					picid.append("," + imageId.get(i));
				}
				String picid1 = "0" + picid.toString();
				System.out.println("picid1picid1picid1picid1picid1picid1"+picid1);
				loginPara.put(
						"arguments",
						"{\"content\":" + JSONObject.quote(edWqReason.getText().toString()) + "," +
								"\"title\":" + JSONObject.quote(etWqName.getText().toString())
								+ ",\"type\":\"2\","
								+ "\"pics\":\"" + picid1 + "\","
                                + "\"start_time\":\"" + startTime
								+ "\",\"end_time\":\"" + endTime + "\","
						        + "\"address\":" + JSONObject.quote(etWqAddress.getText().toString()) + "," +
						        "\"vehicle\":" + JSONObject.quote(etWqCar.getText().toString()) + "," +
						              "\"points\":\"" + position + "\"}");
			}
			else
			{
				loginPara.put(
						"arguments",
						"{\"content\":" + JSONObject.quote(edWqReason.getText().toString())
								+ ",\"title\":" + JSONObject.quote(etWqName.getText().toString())
								+ ",\"type\":\"2\","
                                + "\"start_time\":\"" + startTime
								+ "\",\"end_time\":\"" + endTime + "\"," 
								+ "\"address\":" + JSONObject.quote(etWqAddress.getText().toString()) + "," +
								"\"vehicle\":" + JSONObject.quote(etWqCar.getText().toString()) + "," +
									"\"points\":\"" + position + "\"}");
			}
			
			FinalHttp fh = new FinalHttp();
			fh.get("http://oa.example/interface_app/approvals_interface.php",
					loginPara, new AjaxCallBack<Object>() {
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							ToastUtils.show(WqTypeActivity.this, "网络错误");
							closeDialog();
						}

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);

							closeDialog();
							try {
								JSONObject jsonObject = new JSONObject(t.toString());
								// On success the activity closes; on failure it stays open with
								// the form intact.
								if (jsonObject.getString("error").equals("0")) {
									ToastUtils.show(WqTypeActivity.this, "发布成功");
									finish();
								} else if (jsonObject.getString("error")
										.equals("2")) {
									Intent intent = new Intent(
											WqTypeActivity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									finish();
									PrefUtils.clear(WqTypeActivity.this);
									ToastUtils.show(WqTypeActivity.this,
											"您的账号已在别处登录,请重新登录");
								} else {
									ToastUtils.show(WqTypeActivity.this, "发布失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
		else
		{
			ToastUtils.show(this, "请选择时间");
		}
	}
	/*
	 * 得到下一张图片
	 */
	private String GetNextPicture() {
		// Moves forward with wraparound: with three photos, ImgPos 2 becomes 3, which is past the
		// end, so it resets to 0. Requires path to be non-empty.
		ImgPos++;
		if (ImgPos > path.size()-1) {
			ImgPos = 0;
		}
		return path.get(ImgPos);
	}
	/*
	 * 得到上一张图片
	 */
	private String GetPreviousPicture() {
		// Moves back with wraparound: ImgPos 0 becomes -1 and then path.size() - 1.
		ImgPos--;
		if (ImgPos<0) {
			ImgPos = path.size()-1;
		}
		return path.get(ImgPos);
	}
	/**
	 * Returns the current date as "MM月dd日" when given "month", and the current time as "HH:mm" for
	 * any other value.
	 */
	private String getDate(String date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM月dd日");
		SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"HH:mm");
		return date.equals("month") ? dateFormat.format(new Date())
				: dateFormat1.format(new Date());
	}
	/**
	 * Shows each path entry as a thumbnail in the grid; tapping one opens it in the full-screen
	 * viewer.
	 */
	public class WriteLogPhotoAdapter extends BaseAdapter {
		private ArrayList<String> path = new ArrayList<String>();
		private Context context;

		public WriteLogPhotoAdapter(Context context, ArrayList<String> path) {
			super();
			this.context = context;
			// Replaces the initial empty list with the activity's list, so both refer to one list.
			this.path = path;
		}

		@Override
		public int getCount() {
			return path == null ? 0 : path.size();// 返回显示数量
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the path string.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled view and its holder when one is given, so only new cells inflate
			// the layout and look up the ImageView.
			ViewHoder hoder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.gv_write_log, null);
				hoder = new ViewHoder();
				hoder.imageView = (ImageView) convertView.findViewById(R.id.image_writelog);
				convertView.setTag(hoder);
			} else {
				hoder = (ViewHoder) convertView.getTag();
			}
			hoder.imageView.setImageBitmap(ImageUtils.decodeBitmap(path
					.get(position)));
			hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// 点击大图，全屏显示
			hoder.imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sets the viewer index to the tapped cell before showing it, so swipes and
					// deletion start from this photo.
					ImgPos = position;
					Bitmap bitmap = ImageUtils.decodeBitmap(path
							.get(position));
        			imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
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
}
