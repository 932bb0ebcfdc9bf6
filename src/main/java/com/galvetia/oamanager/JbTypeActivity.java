/*
 * Runs a form for an approval request of type 3, with start and end times, a title, a reason and
 * attached photos. onCreate fetches the approver's name from the server. Each photo comes from the
 * camera or the gallery into a cache file, is cropped if the launching intent asks for it, and is
 * uploaded. Each successful upload appends the local path to path and the returned pic_id to
 * imageId at the same index. Tapping a thumbnail swaps the form for a full-screen ImageSwitcher
 * paged by ImgPos, where the trash icon deletes the shown image. The topbar's right button sends
 * the form, reading times from the shared Constant.startTime and Constant.endTime, which onDestroy
 * resets to null.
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

public class JbTypeActivity extends BaseActivity implements
		ViewSwitcher.ViewFactory {

	// text
	private TextView textJbSmonth, textJbShour, textJbEmonth, textJbEhour,
			textJbPersion;
	private ContainsEmojiEditText etJbName, edJbReason;
	// other
	private LinearLayout llJbStime, llJbEtime;

	/**
	 * Built in initView from the two time rows and the four date and time labels, so it can change
	 * the labels that the user sees.
	 */
	private SetTimeUtils utils;

	public Topbar topbarWriteLog;
	private GridView gvWritelog;
	/**
	 * Absolute local paths of the uploaded photos, in upload order. The adapter holds this same
	 * list object, so changes made here show in the grid after notifyDataSetChanged. Index k here
	 * matches index k in imageId.
	 */
	private ArrayList<String> path = new ArrayList<String>();;
	private WriteLogPhotoAdapter adapter;

	private ImageView imageWritelogCamera, imageWritelogPhoto, imageTrash;
	public ImageSwitcher imageSwitcher1;
	/**
	 * X positions of the last press and the last release on the switcher; BindTouchListener
	 * compares their difference with 100 pixels.
	 */
	private int downX;
	private int upX;

	/**
	 * rlWrite holds the form and rlLog the full-screen viewer; every handler that shows one of
	 * them hides the other.
	 */
	private RelativeLayout rlWrite, rlLog;

	private Topbar topbarImage;
	public int i = 0;

	/* 照片属性 */
	public static final String TAG = "PictureTakeActivity";

	public static final int TYPE_FROM_CAMERA = 1;
	public static final int TYPE_FROM_GALLERY = 2;
	public static final int TYPE_OPTION = 3;

	/**
	 * Tell onActivityResult which launched activity is returning.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

	/**
	 * The file that the camera writes into, that gallery content is copied into, and that upload
	 * sends. After each successful upload it gets a fresh timestamped name, so the next photo
	 * cannot overwrite a file that path still lists.
	 */
	private File mFileTemp;
	private String fileName;

	/**
	 * Read from the intent extra "crop", false when that extra is absent; it decides whether a
	 * chosen photo goes through CropImage before upload.
	 */
	private boolean isCropImage = false;
	/**
	 * Counts successful uploads; the switcher is set up only when this first reaches 1.
	 */
	private int photoNum;

	/**
	 * Used only for the multipart image upload, which needs a file body; 10000 is passed to the
	 * constructor as its timeout.
	 */
	private HttpUtils httpUtils = new HttpUtils(10000);

	// 存储图片的id
	private ArrayList<String> imageId = new ArrayList<String>();

	/**
	 * Index into path and imageId of the image shown in the viewer. A thumbnail tap sets it,
	 * swipes move it with wrap-around, and deletion adjusts it.
	 */
	public int ImgPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jb_type);
		initView();
		// Replaces the new name that initView just chose, so a camera result that arrives after
		// the activity is rebuilt is read from the file the camera was told to write.
		if (savedInstanceState != null) {// 重建时还用相机正在写的那个文件
			mFileTemp = new File(savedInstanceState.getString("mFileTemp"));
		}
		// Called after initView because its callback writes into textJbPersion.
		getApprovalsPersion();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so that onCreate can reopen this exact file after the activity is recreated.
		outState.putString("mFileTemp", mFileTemp.getAbsolutePath());
	}

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'PNG' is literal text, so names look like PNG_yyyyMMdd_HHmmss.png; two names
		// made within the same second are equal.
		SimpleDateFormat sdf = new SimpleDateFormat("'PNG'_yyyyMMdd_HHmmss");
		return sdf.format(date) + ".png";
	}

	private void initView() {
		llJbStime = (LinearLayout) findViewById(R.id.ll_jb_stime);
		llJbEtime = (LinearLayout) findViewById(R.id.ll_jb_etime);

		textJbSmonth = (TextView) findViewById(R.id.text_jb_smonth);
		textJbShour = (TextView) findViewById(R.id.text_jb_shour);
		textJbEmonth = (TextView) findViewById(R.id.text_jb_emonth);
		textJbEhour = (TextView) findViewById(R.id.text_jb_ehour);
		textJbSmonth.setText(TimeUtils.getNowTime(0, "MM月dd日"));
		textJbEmonth.setText(TimeUtils.getNowTime(0, "MM月dd日"));
		textJbShour.setText(TimeUtils.getNowTime(0, "HH:mm"));
		// The default end time uses offset 2 of the same helper, while the start uses offset 0.
		textJbEhour.setText(TimeUtils.getNowTime(2, "HH:mm"));
		// commit parses these shared strings with "yyyy-MM-dd HH:mm", so anything that updates
		// them must keep that format; the labels above use separate display formats.
		Constant.startTime =TimeUtils.getNowTime(0, "yyyy-MM-dd HH:mm");
		Constant.endTime =TimeUtils.getNowTime(2, "yyyy-MM-dd HH:mm");
		
		textJbPersion = (TextView) findViewById(R.id.text_jb_persion);

		etJbName = (ContainsEmojiEditText) findViewById(R.id.et_jb_name);
		edJbReason = (ContainsEmojiEditText) findViewById(R.id.ed_jb_reason);

		utils = new SetTimeUtils(llJbStime, llJbEtime, this, textJbSmonth,
				textJbShour, textJbEmonth, textJbEhour);
		utils.setTime();

		topbarWriteLog = (Topbar) findViewById(R.id.topbar_jb);
		topbarWriteLog.setOnTopbarClickListener(new WriteTopBarListener());

		isCropImage = getIntent().getBooleanExtra("crop", false);

		fileName = getPhotoFileName();
		// Any file left over with the same name is removed, so the camera or the gallery copy
		// starts from an empty file.
		mFileTemp = new File(getCacheDirectory(JbTypeActivity.this), fileName);

		if (mFileTemp.exists()) {
			mFileTemp.delete();
		}

		imageWritelogCamera = (ImageView) findViewById(R.id.image_writelog_camera);
		imageWritelogCamera.setOnClickListener(new ImageListener("camera"));

		imageWritelogPhoto = (ImageView) findViewById(R.id.image_writelog_photo);
		imageWritelogPhoto.setOnClickListener(new ImageListener("photo"));

		gvWritelog = (GridView) findViewById(R.id.gv_jb_image);
		adapter = new WriteLogPhotoAdapter(JbTypeActivity.this, path);
		gvWritelog.setAdapter(adapter);

		rlWrite = (RelativeLayout) findViewById(R.id.rl_jb);
		rlLog = (RelativeLayout) findViewById(R.id.rl_log);

		// The viewer starts hidden; thumbnail clicks open it.
		rlLog.setVisibility(View.GONE);

		// Deletes the image at ImgPos, on the server when it has an id and otherwise only locally.
		imageTrash = (ImageView) findViewById(R.id.image_trash);
		imageTrash.setVisibility(View.VISIBLE);
		imageTrash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeImage();
			}
		});

		topbarImage = (Topbar) findViewById(R.id.topbar_image);
		topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			// The viewer's back button returns to the form and refreshes the grid, so images
			// deleted in the viewer disappear from it.
			@Override
			public void leftClick() {
				rlLog.setVisibility(View.GONE);
				rlWrite.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Sends remove_img with the id of the shown image and the whole id list. For example, imageId
	 * ["15","22"] with ImgPos 1 sends pic_id "22" and pics "0,15,22". With no ids it skips the
	 * network and only drops the local path.
	 */
	@SuppressWarnings("deprecation")
	private void removeImage() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "remove_img");
		loginPara.put("eq_id",
				AppUtils.getDeviceId(JbTypeActivity.this));
		loginPara.put("appver",
				AppUtils.getVersion(JbTypeActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id",
				PrefUtils.getString("userId", "", JbTypeActivity.this));
		if (imageId.size() > 0) {
			StringBuffer picid = new StringBuffer();
			for (int i = 0; i < imageId.size(); i++) {
				picid.append("," + imageId.get(i));
			}
			// Adding the int 0 to the string puts a leading "0" before the comma-prefixed ids, so
			// ",15,22" becomes "0,15,22"; commit builds pics the same way.
			String picid1 = 0 + picid.toString();
			System.out.println("picid1picid1picid1picid1picid1picid1" + picid1);
			System.out.println("picid1picid1picid1picid1picid1picid1" + imageId.get(ImgPos));
			loginPara
					.put("arguments", "{\"pic_id\":\"" + imageId.get(ImgPos)
							+ "\"" + "," + "\"pics\":\"" + picid1 + "\"}");

		} else {
			// 没有图片id: 服务器上没有这张图, 只在本地去掉
			closeDialog();
			// Nothing was registered on the server, so removing the entry at the current index is
			// enough.
			path.remove(ImgPos);
			rlLog.setVisibility(View.GONE);
			rlWrite.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			return;
		}
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.vendor.example/interface_app/index.php", loginPara,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(JbTypeActivity.this, "网络错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						closeDialog();
						try {
							System.out.println(t.toString());
							JSONObject result = new JSONObject(t.toString());
							if (result.getString("error").equals("0")) {

								// Removing the same index from both lists keeps each path paired
								// with its id.
								imageId.remove(ImgPos);

								path.remove(ImgPos);

								if (imageId.size() > 0) {
									// Stepping back one before GetNextPicture shows whatever now
									// sits at the old index, or wraps to 0. With 3 images and
									// ImgPos 1, deletion leaves 2; ImgPos drops to 0 and then
									// advances to 1, the former third image. Deleting the last of
									// 3 at ImgPos 2 gives 1, then 2 is past the end and wraps to
									// 0.
									ImgPos--;
									Bitmap bitmap = ImageUtils
											.decodeBitmap(GetNextPicture());
									imageSwitcher1.setImageDrawable(ImageUtils
											.bitmapToDrawable(bitmap));
								} else {

									// No images are left, so the viewer closes back to the form.
									rlLog.setVisibility(View.GONE);
									rlWrite.setVisibility(View.VISIBLE);

								}

								ToastUtils
										.show(JbTypeActivity.this, "删除图片成功");
								adapter.notifyDataSetChanged();
							} else if (result.getString("error").equals("2")) {
								Intent intent = new Intent(
										JbTypeActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(JbTypeActivity.this);
								ToastUtils.show(JbTypeActivity.this,
										"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(JbTypeActivity.this, "删除图片失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}
				});

	}

	/**
	 * Refuses to send when either shared time is null, and rejects a start strictly after the end,
	 * while equal times pass. If parsing throws, the order check is skipped and the request is
	 * still sent. Success closes the activity.
	 */
	private void commit() {
		if (Constant.startTime != null && Constant.endTime != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date thisDate = null;
			Date afterDate = null;
			try {
				thisDate = df.parse(Constant.startTime);
				afterDate = df.parse(Constant.endTime);
				if (thisDate.after(afterDate)) {
					ToastUtils.show(JbTypeActivity.this, "起始时间必须小于结束时间");
					return;
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "add");
			loginPara.put("eq_id",
					AppUtils.getDeviceId(JbTypeActivity.this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver",
					AppUtils.getVersion(JbTypeActivity.this));
			loginPara.put("platform", "android");
			loginPara.put("user_id",
					PrefUtils.getString("userId", "", JbTypeActivity.this));
			String startTime = Constant.startTime;
			String endTime = Constant.endTime;
			// Turns any month and day markers into "-" and " "; strings already in yyyy-MM-dd
			// HH:mm form pass through unchanged.
			startTime = startTime.replace("月", "-").replace("日", " ");
			endTime = endTime.replace("月", "-").replace("日", " ");
			if (imageId.size() > 0) {
				StringBuffer picid = new StringBuffer();
				for (int i = 0; i < imageId.size(); i++) {
					picid.append("," + imageId.get(i));
				}
				String picid1 = 0 + picid.toString();
				System.out.println("picid1picid1picid1picid1picid1picid1" + picid1);
				// Title and reason go through JSONObject.quote, so quotes and backslashes typed by
				// the user are escaped. The type, pic list and times are pasted in raw between
				// literal quotes.
				loginPara
						.put("arguments",
								"{\"content\":" + JSONObject.quote(edJbReason.getText().toString())
										+ "," + "\"title\":"
										+ JSONObject.quote(etJbName.getText().toString())
										+ "," + "\"type\":\"" + 3 + "\""
										+ ","
										+ "\"pics\":" + "\"" + picid1 + "\"" + ","
										+ "\"start_time\":\"" + startTime
										+ "\",\"end_time\":\"" + endTime + "\"}");

			} else {
				// With no uploaded images the pics key is left out entirely rather than sent
				// empty.
				loginPara
						.put("arguments",
								"{\"content\":" + JSONObject.quote(edJbReason.getText().toString())
										+ "," + "\"title\":"
										+ JSONObject.quote(etJbName.getText().toString())
										+ "," + "\"type\":\"" + 3 + "\""
										+ "," + "\"start_time\":\"" + startTime
										+ "\",\"end_time\":\"" + endTime + "\"}");
			}
			FinalHttp fh = new FinalHttp();
			fh.get("http://oa.vendor.example/interface_app/approvals_interface.php", loginPara,
					new AjaxCallBack<Object>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							ToastUtils.show(JbTypeActivity.this, "网络错误");
							closeDialog();
						}

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							closeDialog();
							try {
								JSONObject jsonObject = new JSONObject(t
										.toString());
								if (jsonObject.getString("error").equals("0")) {
									ToastUtils.show(JbTypeActivity.this, "发布成功");
									JbTypeActivity.this.finish();
								} else if (jsonObject.getString("error").equals(
										"2")) {
									Intent intent = new Intent(
											JbTypeActivity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									finish();
									PrefUtils.clear(JbTypeActivity.this);
									ToastUtils.show(JbTypeActivity.this,
											"您的账号已在别处登录,请重新登录");
								} else {
									ToastUtils.show(JbTypeActivity.this, "发布失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} else {
			ToastUtils.show(JbTypeActivity.this, "请选择时间");
		}

	}

	/**
	 * Asks the server for the type-3 approver and shows body.approvals_user.user_name in
	 * textJbPersion; the progress dialog opened here closes in either callback.
	 */
	private void getApprovalsPersion() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_approvals_user");
		loginPara.put("eq_id",
				AppUtils.getDeviceId(JbTypeActivity.this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver",
				AppUtils.getVersion(JbTypeActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("user_id",
				PrefUtils.getString("userId", "", JbTypeActivity.this));
		loginPara.put("arguments", "{\"type\":\"" + 3 + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.vendor.example/interface_app/approvals_interface.php", loginPara,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(JbTypeActivity.this, "网络错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							if (jsonObject.getString("error").equals("0")) {
								textJbPersion.setText(jsonObject
										.getJSONObject("body")
										.getJSONObject("approvals_user")
										.getString("user_name"));
							} else if (jsonObject.getString("error")
									.equals("2")) {
								Intent intent = new Intent(JbTypeActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(JbTypeActivity.this);
								ToastUtils.show(JbTypeActivity.this, "您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(JbTypeActivity.this, "获取审批人失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Posts the image as a multipart body with the same identifying fields as the other requests.
	 * Only a response with error "0" adds the photo to path, imageId and the grid.
	 */
	protected void upload(File tempFile) {
		showDialog();
		RequestParams params = new RequestParams();
		params.addBodyParameter("func_name", "upload_img");
		params.addBodyParameter("eq_id",
				AppUtils.getDeviceId(JbTypeActivity.this));
		params.addBodyParameter("ip", AppUtils.getIpAddress());
		params.addBodyParameter("appver",
				AppUtils.getVersion(JbTypeActivity.this));
		params.addBodyParameter("platform", "android");
		params.addBodyParameter("user_id",
				PrefUtils.getString("userId", "", JbTypeActivity.this));
		params.addBodyParameter("image", tempFile);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://oa.vendor.example/interface_app/approvals_interface.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String msg) {
						Log.i("MainActivity", e.getExceptionCode() + "====="
								+ msg);
						ToastUtils.show(JbTypeActivity.this, "图片上传失败");
						closeDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						closeDialog();
						Log.i("MainActivity", "====upload_error====="
								+ responseInfo.result);
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.getString("error").equals("0")) {
								ToastUtils.show(JbTypeActivity.this, "图片上传成功");
								// mFileTemp still names the file just sent, because setResult
								// passes mFileTemp as tempFile, so it must be recorded before the
								// reassignment below.
								path.add(mFileTemp.getAbsolutePath());
								photoNum++;
								adapter.notifyDataSetChanged();
								fileName = getPhotoFileName();
								mFileTemp = new File(
										getCacheDirectory(JbTypeActivity.this),
										fileName);
								if (mFileTemp.exists()) {
									mFileTemp.delete();
								}
								// The first successful upload sets up the switcher. The viewer
								// opens only from a thumbnail, and thumbnails exist only after an
								// upload, so imageSwitcher1 is ready before any tap can use it.
								if (photoNum == 1) {
									InitialImageSwitcher();
								}
								// Appended in the same callback as the path, so both lists grow
								// together.
								imageId.add(jsonObject.getJSONObject("body")
										.getString("pic_id"));
							} else {
								ToastUtils.show(JbTypeActivity.this, "图片上传失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the grid whenever the activity comes back, for example from the camera,
		// gallery or crop screen.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Prefers the external cache when storage is mounted and falls back to the internal cache dir.
	 * If both are null it logs a warning and returns null.
	 */
	public File getCacheDirectory(Context context) {
		File appCacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			appCacheDir = getExternalCacheDir(context);
		}
		if (appCacheDir == null) {
			appCacheDir = context.getCacheDir();
		}

		if (appCacheDir == null) {
			Log.w(TAG,
					"Can't define system cache directory! The app should be re-installed.");
		}
		return appCacheDir;
	}

	/**
	 * Builds <external storage>/Android/data/<package>. When it first creates that directory it
	 * adds a .nomedia marker so media scanners skip the cached photos. A failed mkdirs returns
	 * null, which makes getCacheDirectory fall back to internal storage.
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
	 * EXTRA_OUTPUT makes the camera write the full image straight into mFileTemp, so
	 * onActivityResult needs no data from the intent. Any failure to launch is only logged.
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

	/**
	 * The picked image comes back as a content Uri that onActivityResult copies into mFileTemp.
	 */
	public void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	/**
	 * CropImage reads the image at image-path; the extras ask for a scaled 1:1 crop.
	 */
	private void startCropImage() {

		Intent intent = new Intent(JbTypeActivity.this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getAbsolutePath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so nothing is uploaded.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case REQUEST_CODE_GALLERY:

			try {
				// Copying the picked content into mFileTemp lets the crop and upload steps always
				// work on a local file.
				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(
						mFileTemp);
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
		// The camera has already written into mFileTemp.
		case REQUEST_CODE_TAKE_PICTURE:
			if (isCropImage) {
				startCropImage();
			} else {
				setResult();
			}
			break;
		// Only checks that the crop reported an image-path; the upload itself still sends
		// mFileTemp. This local variable hides the field of the same name.
		case REQUEST_CODE_CROP_IMAGE:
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
	 * Uploads only when the temp file exists, so a camera that returned OK without writing
	 * anything leads to no request.
	 */
	private void setResult() {
		if (mFileTemp != null && mFileTemp.exists()) {
			upload(mFileTemp);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Constant.startTime and endTime are shared statics; nulling them keeps this form's times
		// from reaching a later one, and commit refuses to send while they are null.
		path.clear();
		Constant.startTime = null;
		Constant.endTime = null;

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. It does not close either stream; the
	 * caller does that in its finally block.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Setting the factory to this makes the switcher call makeView for its two child views; the
	 * fade animations run on every image change.
	 */
	private void InitialImageSwitcher() {

		/** Get ImageSwitcher instance from layout xml */
		imageSwitcher1 = (ImageSwitcher) findViewById(R.id.imageswitcher1);

		/** Set the ViewFactory of the ImageSwitcher that will create ImageView object when asked */
		imageSwitcher1.setFactory(this);

		/** Set fade animations to ImageSwitcher */
		imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		/** Just binds OnTouchListener to ImageSwitcher */
		BindTouchListener();

	}

	/**
	 * A release more than 100 px right of the press shows the previous image, more than 100 px
	 * left shows the next. For example, down 300 and up 150 gives 150 > 100, so the next image
	 * shows. Returning true on ACTION_DOWN is what makes the matching ACTION_UP arrive here.
	 */
	private void BindTouchListener() {

		imageSwitcher1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					return true;
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						upX = (int) event.getX();

						if (upX - downX > 100) {
							// show previous image with effect

							Bitmap bitmap = ImageUtils
									.decodeBitmap(GetPreviousPicture());
							imageSwitcher1.setImageDrawable((ImageUtils
									.bitmapToDrawable(bitmap)));
						} else if (downX - upX > 100) {
							// show next image with effect

							Bitmap bitmap = ImageUtils
									.decodeBitmap(GetNextPicture());
							imageSwitcher1.setImageDrawable((ImageUtils
									.bitmapToDrawable(bitmap)));
						}

					}

				}

				return false;
			}

		});
	}

	/**
	 * Each child fills the switcher on a black background, and FIT_CENTER keeps the photo's aspect
	 * ratio.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public View makeView() {
		/** Create a new ImageView set it's properties */
		ImageView iv = new ImageView(this);

		iv.setBackgroundColor(0xFF000000);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return iv;
	}

	/**
	 * Left closes the form without sending; right sends it through commit.
	 */
	class WriteTopBarListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			JbTypeActivity.this.finish();
		}

		@Override
		public void rightClick() {
			commit();
		}
	}

	/**
	 * "camera" opens the camera; any other type string opens the gallery.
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
	 * Advances ImgPos and wraps past the end to 0, e.g. size 3 goes 2 → 0. path must be non-empty,
	 * or get(0) throws.
	 */
	private String GetNextPicture() {
		ImgPos = ImgPos + 1;
		if (ImgPos > path.size() - 1)
			ImgPos = 0;
		return path.get(ImgPos);
	}

	/**
	 * Steps ImgPos back and wraps below 0 to the last index, e.g. size 3 goes 0 → 2.
	 */
	private String GetPreviousPicture() {
		ImgPos = ImgPos - 1;
		if (ImgPos < 0)
			ImgPos = path.size() - 1;
		return path.get(ImgPos);
	}

	/**
	 * Shows one thumbnail per entry of the path list it was given. getItem returns the position
	 * rather than the path.
	 */
	public class WriteLogPhotoAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<String> path = new ArrayList<String>();

		public WriteLogPhotoAdapter(Context context, ArrayList<String> path) {
			this.context = context;
			this.path = path;
		}

		@Override
		public int getCount() {
			return path == null ? 0 : path.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Reuses the holder stored in the recycled view's tag, so findViewById runs only when
			// a new row is inflated.
			ViewHoder hoder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.gv_write_log, null);
				hoder = new ViewHoder();
				hoder.imageView = (ImageView) convertView
						.findViewById(R.id.image_writelog);

				convertView.setTag(hoder);
			} else {
				hoder = (ViewHoder) convertView.getTag();
			}
			hoder.imageView.setImageBitmap(ImageUtils.decodeBitmap(path
					.get(position)));
			hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			hoder.imageView.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {

					// Setting ImgPos here means later swipes and the trash button start from the
					// tapped image.
					ImgPos = position;
					Bitmap bitmap = ImageUtils.decodeBitmap(path.get(position));
					imageSwitcher1.setImageDrawable((ImageUtils
							.bitmapToDrawable(bitmap)));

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
	 * "month" gives today's date as MM月dd日; any other value gives the current time as HH:mm.
	 */
	private String getDate(String date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm");
		Date d = new Date();
		String s;
		if (date.equals("month")) {
			System.out.println();
			s = dateFormat.format(d);
		} else {
			s = dateFormat1.format(d);
		}

		return s;
	}
}
