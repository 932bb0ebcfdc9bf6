/*
 * Collects a document-submission form and its photos, then sends them to the approvals interface.
 * On start it fetches the approver, whose user id is kept for the submission. Each photo from the
 * camera or gallery lands in one temp file, may pass through CropImage, and is uploaded. On
 * success its path joins the list the grid adapter shows, its server id joins imageId, and a fresh
 * temp file name is picked. Tapping a thumbnail swaps the form for a full-screen ImageSwitcher
 * viewer that pages by swipe and can delete the current photo. A server error of "2" clears
 * preferences and returns to login.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ViewFactory so that makeView supplies the ImageViews the ImageSwitcher flips between.
 */
public class FileTypeActivity extends BaseActivity implements
		ViewSwitcher.ViewFactory {
	public static final String TAG = "PictureTakeActivity";

	/**
	 * Request codes that onActivityResult uses to tell gallery, camera and crop results apart.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

	public static final int TYPE_FROM_CAMERA = 0x1;
	public static final int TYPE_FROM_GALLERY = 0x2;
	public static final int TYPE_OPTION = 0x3;

	public Topbar topbarWriteLog;
	private GridView gvWritelog;
	/**
	 * Absolute paths of successfully uploaded photo files, in upload order. The adapter holds this
	 * same list, so changes here show after notifyDataSetChanged. Indices line up with imageId.
	 */
	private ArrayList<String> path = new ArrayList<>();
	private ImageView imageWritelogcamera;
	private ImageView imageWritelogphoto;
	private RelativeLayout rlWrite;
	private RelativeLayout rlLog;
	// 查看图片
	public ImageSwitcher imageSwitcher1;
	private ImageView imageTrash;
	public int i= 0;

	/**
	 * Read from the "crop" intent extra in initView; when true, every picked or taken photo goes
	 * through CropImage before upload.
	 */
	private boolean isCropImage = false;
	/**
	 * The single file that camera output and gallery copies are written into. It is replaced with
	 * a newly named file after each successful upload, so earlier listed photos are not
	 * overwritten.
	 */
	private File mFileTemp;
	private WriteLogPhotoAdapter adapter;
	private Topbar topbarImage;
	// 已上传的图片数量
	private int photoNum;

	/**
	 * Used only for the multipart image upload; the form and approver requests go through
	 * FinalHttp instead.
	 */
	private HttpUtils httpUtils = new HttpUtils(10000);
	private TextView textFilePersion;
	/**
	 * Filled from the get_approvals_user response and sent as rank_user_id; it stays empty if that
	 * fetch fails.
	 */
	private String approvalsUserId = "";// 审批人id
	private ContainsEmojiEditText etFileName;// 文件名
	private ContainsEmojiEditText etFileNum;// 文件编号
	private TextView etFileBm;// 拟稿部门
	private TextView etFileType;// 文件类别
	private ContainsEmojiEditText edFileReason;// 拟稿原因
	private LinearLayout llFileBm;
	private LinearLayout llFileType;
	private SetTimeUtils util;
	/**
	 * Server pic_id values returned by uploads, in the same order as path; commit joins them into
	 * the pics argument.
	 */
	private ArrayList<String> imageId = new ArrayList<>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_type);
		
		// initView must run first: it builds the adapter and a fresh temp file, which the restored
		// path below then replaces.
		initView();
		if (savedInstanceState != null) {// 重建时还用相机正在写的那个文件
			mFileTemp = new File(savedInstanceState.getString("mFileTemp"));
		}
		getApprovalsPersion();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate, so a camera result arriving after recreation is read
		// from the file the camera was told to write.
		outState.putString("mFileTemp", mFileTemp.getAbsolutePath());
	}

	/**
	 * Yields "PNG_" followed by the yyyyMMdd_HHmmss time and ".png"; the quotes make PNG a
	 * literal, not a pattern letter. Names only differ between calls made in different seconds.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'PNG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".png";
	}
	private void initView(){
		topbarWriteLog = (Topbar) findViewById(R.id.topbar_file);
		topbarWriteLog.setOnTopbarClickListener(new WriteTopBarListener());
		textFilePersion = (TextView) findViewById(R.id.text_file_persion);
		etFileName = (ContainsEmojiEditText) findViewById(R.id.et_file_name);
		etFileNum = (ContainsEmojiEditText) findViewById(R.id.et_file_num);
		etFileBm = (TextView) findViewById(R.id.et_file_bm);
		etFileType = (TextView) findViewById(R.id.et_file_type);
		edFileReason = (ContainsEmojiEditText) findViewById(R.id.ed_file_reason);
		llFileBm = (LinearLayout) findViewById(R.id.ll_file_bm);
		llFileType = (LinearLayout) findViewById(R.id.ll_file_type);
		isCropImage = getIntent().getBooleanExtra("crop", false);
		
		fileName = getPhotoFileName();
		// A leftover file with this name is deleted because setResult uploads whenever mFileTemp
		// exists. A stale file would otherwise be sent even if nothing new was written.
		mFileTemp = new File(getCacheDirectory(this), fileName);

		if (mFileTemp.exists()) {
			mFileTemp.delete();
		}

		imageWritelogcamera = (ImageView) findViewById(R.id.image_writelog_camera);
		imageWritelogcamera.setOnClickListener(new ImageListener("camera"));
		imageWritelogphoto = (ImageView) findViewById(R.id.image_writelog_photo);
		imageWritelogphoto.setOnClickListener(new ImageListener("photo"));

		gvWritelog = (GridView) findViewById(R.id.gv_file_image);
		adapter = new WriteLogPhotoAdapter(this, path);
		gvWritelog.setAdapter(adapter);

		rlWrite = (RelativeLayout) findViewById(R.id.rl_file);
		rlLog = (RelativeLayout) findViewById(R.id.rl_log);
		// rlWrite is the form and rlLog the photo viewer; only one is visible at a time, and the
		// viewer starts hidden.
		rlLog.setVisibility(View.GONE);

		imageTrash = (ImageView) findViewById(R.id.image_trash);
		imageTrash.setVisibility(View.VISIBLE);
		// Deletes the photo currently shown in the viewer, at ImgPos. It steps ImgPos back one,
		// then GetNextPicture steps forward, so the photo that moved into the freed slot is shown.
		// With three photos at ImgPos 1, removal leaves two, ImgPos goes to 0 then back to 1,
		// showing the former third photo. Removing the last slot wraps to the first, and emptying
		// the list returns to the form.
		imageTrash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				path.remove(ImgPos);
				if (ImgPos < imageId.size()) {// 没有图片id的图只在本地去掉
					imageId.remove(ImgPos);
				}
				if (path.size() > 0) {
					ImgPos--;
					Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
					imageSwitcher1.setImageDrawable(ImageUtils
							.bitmapToDrawable(bitmap));
				} else {
					rlLog.setVisibility(View.GONE);
					rlWrite.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
		});

		topbarImage = (Topbar) findViewById(R.id.topbar_image);
		// The viewer's back button returns to the form and refreshes the grid; its right button
		// does nothing.
		topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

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
		// Hooks the department and category rows to SetTimeUtils with the TextView each fills.
		// util is reassigned, so the field ends up holding the category helper.
		util = new SetTimeUtils("fileBm", llFileBm, FileTypeActivity.this, etFileBm);
		util.replyType();
		
		util = new SetTimeUtils("fileType", llFileType, FileTypeActivity.this, etFileType);
		util.replyType();
		
	}
	// 获取审批人
	private void getApprovalsPersion(){
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_approvals_user");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments","{\"type\":\""+"4"+"\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(FileTypeActivity.this, "网络错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						System.out.println(t.toString());

						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							if (jsonObject.getString("error").equals("0")) {
								textFilePersion.setText(jsonObject.getJSONObject("body").getJSONObject("approvals_user").getString("user_name"));
								approvalsUserId = jsonObject.getJSONObject("body").getJSONObject("approvals_user").getString("user_id");
								System.out.println("textFilePersiontextFilePersiontextFilePersion:"+textFilePersion.getText().toString());
							} else if (jsonObject.getString("error")
									.equals("2")) {
								Intent intent = new Intent(
										FileTypeActivity.this,
										LoginActivity.class);
								// NEW_TASK with CLEAR_TASK drops every activity in the task, so
								// login becomes the only screen. Saved preferences are then wiped.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								FileTypeActivity.this.finish();
								PrefUtils.clear(FileTypeActivity.this);
								ToastUtils.show(FileTypeActivity.this,
										"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(FileTypeActivity.this, "获取审批人失败");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}
	//提交发布文件
	private void commit(){
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "add");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// The pics key is only included when at least one image uploaded; otherwise the second
		// branch omits it.
		if (imageId.size()>0) {
			StringBuffer picid = new StringBuffer();
			for(int i=0;i<imageId.size();i++) {
			picid.append(","+ imageId.get(i));
			}
			// A leading "0" precedes the comma-joined ids, so uploads with ids 12 and 15 produce
			// "0,12,15".
			String picid1 = "0"+ picid.toString();
			System.out.println("picid1picid1picid1picid1picid1picid1"+picid1);
			loginPara.put("arguments","{\"content\":"+JSONObject.quote(edFileReason.getText().toString())+",\"title\":"+JSONObject.quote(etFileName.getText().toString())+",\"type\":\"" +"4"+"\",\"pics\":\"" +picid1+"\",\"rank_user_id\":"+JSONObject.quote(approvalsUserId)+",\"sign_type\":"+JSONObject.quote(etFileType.getText().toString())+",\"rank_name\":"+JSONObject.quote(etFileBm.getText().toString())+",\"rank_id\":\""+""+"\",\"number\":"+JSONObject.quote(etFileNum.getText().toString())+"}");
		} else {
			loginPara.put("arguments","{\"content\":"+JSONObject.quote(edFileReason.getText().toString())+",\"title\":"+JSONObject.quote(etFileName.getText().toString())+",\"type\":\"" +"4"+"\",\"rank_user_id\":"+JSONObject.quote(approvalsUserId)+",\"sign_type\":"+JSONObject.quote(etFileType.getText().toString())+",\"rank_name\":"+JSONObject.quote(etFileBm.getText().toString())+",\"rank_id\":\""+""+"\",\"number\":"+JSONObject.quote(etFileNum.getText().toString())+"}");
		}
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(FileTypeActivity.this, "网络错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							// On success the activity closes; on any other outcome the form stays
							// open with its contents.
							if (jsonObject.getString("error").equals("0")) {
								ToastUtils.show(FileTypeActivity.this, "发布成功");
								FileTypeActivity.this.finish();
							} else if (jsonObject.getString("error")
									.equals("2")) {
								Intent intent = new Intent(
										FileTypeActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								FileTypeActivity.this.finish();
								PrefUtils.clear(FileTypeActivity.this);
								ToastUtils.show(FileTypeActivity.this,
										"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(FileTypeActivity.this, "发布失败");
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
		// Refreshes thumbnails when returning from the camera, gallery or crop screens.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Prefers the external cache when storage is mounted and falls back to the internal cache. It
	 * logs and returns null only if neither is available.
	 */
	public File getCacheDirectory(Context context) {
		File appCacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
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
	 * Builds Android/data/<package name> under the external storage root. On first creation it
	 * adds a .nomedia file so media scanners skip the cached photos. It returns null only when the
	 * directory cannot be created, which makes getCacheDirectory fall back to internal storage.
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

	public void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// EXTRA_OUTPUT makes the camera write the full image straight into mFileTemp. The
			// result intent is therefore not read for the camera case.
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
	 * CropImage receives the temp file path and a 1:1 aspect request; its result is handled under
	 * REQUEST_CODE_CROP_IMAGE.
	 */
	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getAbsolutePath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	private String fileName;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are dropped, leaving mFileTemp untouched for the next
		// attempt.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			try {
				// The picked content is copied into mFileTemp, so gallery and camera photos both
				// end up in the same file before cropping or uploading.
				InputStream inputStream = getContentResolver()
						.openInputStream(data.getData());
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
		case REQUEST_CODE_TAKE_PICTURE:
			if (isCropImage) {
				startCropImage();
			} else {
				setResult();
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			// This local path shadows the field and is only checked for null. The upload still
			// sends mFileTemp, and a null path returns without calling super.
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
	 * Uploads only when the temp file really exists, which is why fresh temp names have any old
	 * file deleted first.
	 */
	private void setResult() {

		if (mFileTemp != null && mFileTemp.exists()) {
			upload(mFileTemp);
		}
	}

	/**
	 * Posts func_name "upload_img" with the file as a multipart body part. Only a response with
	 * error "0" adds the photo to the list. Failures and other codes leave the list unchanged and
	 * toast.
	 */
	protected void upload(File tempFile) {
		showDialog();
		RequestParams params = new RequestParams();
		params.addBodyParameter("func_name", "upload_img");
		params.addBodyParameter("eq_id", AppUtils.getDeviceId(this));
		params.addBodyParameter("ip", AppUtils.getIpAddress());
		params.addBodyParameter("appver", AppUtils.getVersion(this));
		params.addBodyParameter("platform", "android");
		params.addBodyParameter("user_id",
				PrefUtils.getString("userId", "", this));
		params.addBodyParameter("image", tempFile);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://oa.example/interface_app/approvals_interface.php",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String msg) {
						Log.i("MainActivity", e.getExceptionCode() + "====="
								+ msg);
						ToastUtils.show(FileTypeActivity.this, "图片上传失败");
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
								ToastUtils.show(FileTypeActivity.this,
										"图片上传成功");
								// This must run before mFileTemp is reassigned below, since it
								// records the file just uploaded.
								path.add(mFileTemp.getAbsolutePath());
								photoNum = photoNum + 1;
								adapter.notifyDataSetChanged();
								
								// A new file name keeps the next capture from overwriting the
								// photo just added to path.
								fileName = getPhotoFileName();
								
								mFileTemp = new File(getCacheDirectory(FileTypeActivity.this), fileName);
								if (mFileTemp.exists()) {
									mFileTemp.delete();
								}
								
								// The viewer is wired only once, on the first successful upload;
								// before that no thumbnail exists to open it.
								if(photoNum==1){
									InitialImageSwitcher();
								}
								
								imageId.add(jsonObject.getJSONObject("body").getString("pic_id"));
							} else {
								ToastUtils.show(FileTypeActivity.this,
										"图片上传失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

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
	 * Top bar of the form: the left button closes the screen and the right one submits.
	 */
	class WriteTopBarListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {
		commit();
		}
	}

	/**
	 * The constructor replaces the initial empty list with the activity's list, so both share one
	 * list. getItem returns the position rather than the path.
	 */
	public class WriteLogPhotoAdapter extends BaseAdapter {

		private ArrayList<String> path = new ArrayList<>();
		private Context context;

		public WriteLogPhotoAdapter(Context context, ArrayList<String> path) {
			this.context = context;
			this.path = path;
		}

		@Override
		public int getCount() {
			return this.path == null ? 0 : this.path.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Reuses the holder stored in a recycled view's tag so findViewById runs only when a
			// new cell is inflated.
			ViewHoder hoder = null;
			if (null == convertView) {
				convertView = View.inflate(this.context,
						R.layout.gv_write_log, null);
				hoder = new ViewHoder();
				hoder.imageView = (ImageView) convertView
						.findViewById(R.id.image_writelog);
				convertView.setTag(hoder);
			} else {
				hoder = (ViewHoder) convertView.getTag();
			}
			// The bitmap is decoded from disk every time a cell is bound.
			hoder.imageView.setImageBitmap(ImageUtils.decodeBitmap(path.get(position)));
			hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			hoder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The captured position becomes the viewer's index, so swipes and deletion
					// continue from the tapped photo.
					ImgPos = position;
					Bitmap bitmap = ImageUtils.decodeBitmap(path.get(position));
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared list the adapter reads.
		path.clear();
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. It does not close either stream; the
	 * caller does so in its finally block.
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
	 * The factory must be set before any setImageDrawable call, since the switcher builds its two
	 * ImageViews through makeView.
	 */
	private void InitialImageSwitcher() {
		imageSwitcher1 = (ImageSwitcher) findViewById(R.id.imageswitcher1);
		// set the ViewFactory of the ImageSwitcher that will create ImageView
		// object when asked
		imageSwitcher1.setFactory(this);
		// define the animation as instructions on how to do the animation
		imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		BindTouchListener();
	}
	/**
	 * X coordinates of touch-down and lift, compared to detect a horizontal swipe.
	 */
	private int downX;
	private int upX;
	/**
	 * Index into path of the photo in the viewer, shared by thumbnail clicks, swipes and deletion.
	 */
	public int ImgPos=0;
	private void BindTouchListener() {
		imageSwitcher1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning true on ACTION_DOWN is needed for the matching ACTION_UP to reach this
				// listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					upX = (int) event.getX();
					// Swipes need more than 100 pixels of travel: right shows the previous photo,
					// left the next. For example, a touch down at 300 and up at 150 moves 150
					// left, so the next photo appears.
					if (upX - downX > 100) {
						Bitmap bitmap =ImageUtils.decodeBitmap(GetPreviousPicture());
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
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(0xFF000000);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return iv;
	}
	/**
	 * Wraps past the end: with three photos, ImgPos 2 goes to 0.
	 */
	private String GetNextPicture() {
		if (ImgPos < (path.size() - 1)) {
			ImgPos++;
		} else {
			ImgPos = 0;
		}
		return path.get(ImgPos);
	}

	/**
	 * Wraps before the start: from ImgPos 0 it goes to the last index, path.size() - 1.
	 */
	private String GetPreviousPicture() {
		if (ImgPos > 0) {
			ImgPos--;
		} else {
			ImgPos =path.size() - 1;
		}
		return path.get(ImgPos);
	}
}
