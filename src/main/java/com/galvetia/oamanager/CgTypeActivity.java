/*
 * Builds a form for submitting an approval request of type "5" with a title, content and attached
 * images, and shows the approver's name fetched when the screen opens. Each image comes from the
 * camera or the gallery into the temp file mFileTemp, is optionally cropped, then uploaded; the
 * server's pic_id goes into imageId while the local path goes into path at the same index. The
 * grid adapter shares path; tapping a thumbnail sets ImgPos and opens a full-screen switcher panel
 * where swipes move ImgPos and the trash button deletes that image on the server. Publishing sends
 * the title, content and the collected pic_ids.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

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
 * Implements ViewFactory so the ImageSwitcher creates its two child views through makeView.
 */
public class CgTypeActivity extends BaseActivity implements ViewSwitcher.ViewFactory{
	private GridView gvWritelog;
	public Topbar topbarWriteLog;
	private ImageView imageWritelogCamera;
	private ImageView imageWritelogPhoto;
	
	/**
	 * Destination for the next camera shot or gallery copy; it is replaced by a fresh timestamped
	 * file after each successful upload, so files already listed in path are not overwritten.
	 */
	private File mFileTemp;
	/**
	 * Absolute paths of uploaded images, index-aligned with imageId; the adapter holds this same
	 * list object, so changes appear after notifyDataSetChanged.
	 */
	private ArrayList<String> path = new ArrayList<String>();
	public int i = 0;
	private WriteLogPhotoAdapter adapter;
	
	
	public static final String TAG = "PictureTakeActivity";
	
	public static final int REQUEST_CODE_GALLERY      = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
	
	public static final int TYPE_FROM_CAMERA = 1;
	public static final int TYPE_FROM_GALLERY = 2;
	public static final int TYPE_OPTION = 3;
	
	/** 是否裁剪 */
	private boolean isCropImage = false;
	private Topbar topbarImage;
	/** 拍照之后文件名 */
	private String fileName;
	private RelativeLayout rlWrite;
	private RelativeLayout rlLog;
	private ImageView imageTrash;
	/**
	 * Incremented on each successful upload; the switcher is set up when it first reaches 1.
	 */
	private int photoNum;
	/**
	 * Client used only for the multipart image upload.
	 */
	private HttpUtils httpUtils = new HttpUtils(10000);
	/**
	 * Holds server pic_id strings in upload order, matching path entry for entry.
	 */
	private ArrayList<String> imageId = new ArrayList<String>();//图片id的列表
	public ImageSwitcher imageSwitcher1;
	/**
	 * Horizontal touch coordinates recorded on ACTION_DOWN and ACTION_UP to detect a swipe on the
	 * switcher.
	 */
	private int downX;
	private int upX;
	private TextView textCgPersion;
	private ContainsEmojiEditText etCgName;
	private ContainsEmojiEditText edCgContent;
	/**
	 * Index into path and imageId of the image shown in the full-screen panel; set by a thumbnail
	 * tap, moved by swipes and read by removeImage.
	 */
	public int ImgPos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cg_type);
		// initView assigns a fresh mFileTemp, so the restore below must come after it to point
		// back at the file the camera was writing.
		initView();
		if (savedInstanceState != null) {// 重建时还用相机正在写的那个文件
			mFileTemp = new File(savedInstanceState.getString("mFileTemp"));
		}
		// Fetches the approver's name as soon as the form opens.
		getApprovalsPersion();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera's output path across activity recreation while the camera app is in
		// front; onCreate reads it back.
		outState.putString("mFileTemp", mFileTemp.getAbsolutePath());
	}

	  /**
	   * The pattern yields "PNG_", an 8-digit date, "_", a 6-digit time, then ".png"; two calls
	   * within the same second return the same name.
	   */
	  private String getPhotoFileName() {  
		  Date date = new Date(System.currentTimeMillis());  
		  SimpleDateFormat dateFormat = new SimpleDateFormat("'PNG'_yyyyMMdd_HHmmss");  
		  return dateFormat.format(date) + ".png";  
		  }  
	  
	private void initView() {
		topbarWriteLog = (Topbar) findViewById(R.id.topbar_cg);
		topbarWriteLog.setOnTopbarClickListener(new CgTypeActivity.WriteTopBarListener());
		textCgPersion = (TextView) findViewById(R.id.text_cg_persion);
		etCgName = (ContainsEmojiEditText) findViewById(R.id.et_cg_name);
		edCgContent = (ContainsEmojiEditText) findViewById(R.id.ed_cg_content);
		// Cropping is chosen by the launching intent and is off unless "crop" is true.
		isCropImage = getIntent().getBooleanExtra("crop", false);
		fileName = getPhotoFileName();
		mFileTemp = new File(getCacheDirectory(this),fileName);
		// Removes any leftover file with that name so the next capture or copy starts from an
		// empty target.
		if (mFileTemp.exists())mFileTemp.delete();
		
		imageWritelogCamera = (ImageView) findViewById(R.id.image_writelog_camera);
		imageWritelogCamera.setOnClickListener(new ImageListener("camera"));
		imageWritelogPhoto = (ImageView) findViewById(R.id.image_writelog_photo);
		imageWritelogPhoto.setOnClickListener(new ImageListener("photo"));
		
		gvWritelog = (GridView) findViewById(R.id.gv_cg_image);
		adapter = new WriteLogPhotoAdapter(this, path);
		gvWritelog.setAdapter(adapter);
		
		rlWrite = (RelativeLayout) findViewById(R.id.rl_cg);
		rlLog = (RelativeLayout) findViewById(R.id.rl_log);
		// Only the form is visible at first; the viewer panel opens when a thumbnail is tapped.
		rlLog.setVisibility(View.GONE);
		imageTrash = (ImageView) findViewById(R.id.image_trash);
		imageTrash.setVisibility(View.VISIBLE);
		imageTrash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeImage();
			}
		});
		
		topbarImage = (Topbar) findViewById(R.id.topbar_image);
		// Back in the viewer returns to the form and refreshes the grid, since deletions may have
		// changed path.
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
		
		
	}

	/**
	 * Deletes the image at ImgPos, on the server when pic_ids exist, otherwise only from the local
	 * list.
	 */
	private void removeImage() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();//加载请求参数
		loginPara.put("func_name", "remove_img");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		if (imageId.size()>0) {
			StringBuffer picid = new StringBuffer();
			for (int i = 0; i < imageId.size(); i++) {
				picid.append(","+imageId.get(i));
			}
			// The pics list starts with "0" and appends every id, e.g. ids "12" and "15" give
			// "0,12,15"; it still includes the id being removed.
			String picid1 = "0"+picid.toString();
			System.out.println("picid1picid1picid1picid1picid1picid1"+picid1);
			System.out.println("picid1picid1picid1picid1picid1picid1"+imageId.get(ImgPos));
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
		fh.get("http://oa.example/interface_app/index.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(CgTypeActivity.this, "网络错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				closeDialog();
				try {
					System.out.println(t.toString());
					JSONObject result = new JSONObject(t.toString());
					if (result.getString("error").equals("0")) {
						// Removing the same index from both lists keeps path and imageId aligned.
						imageId.remove(ImgPos);
						path.remove(ImgPos);
						if (imageId.size()>0) {
							// Stepping back one and then calling GetNextPicture shows the image
							// that followed the removed one: removing index 2 of 4 leaves 3 items,
							// ImgPos becomes 1, then advances to 2. Removing index 0 gives -1,
							// then 0; removing the last index wraps to 0.
							ImgPos = ImgPos-1;
						Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
						imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
						}else{
							rlLog.setVisibility(View.GONE);
							rlWrite.setVisibility(View.VISIBLE);
						}
						ToastUtils.show(CgTypeActivity.this, "删除图片成功");
						adapter.notifyDataSetChanged();
					}else if(result.getString("error").equals("2")){
						Intent intent = new Intent(CgTypeActivity.this, LoginActivity.class);  
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(intent);
						finish();
						PrefUtils.clear(CgTypeActivity.this);
						ToastUtils.show(CgTypeActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						ToastUtils.show(CgTypeActivity.this, "删除图片失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				super.onSuccess(t);
			}
		});
	}
	

	//获取审批人的名字
	private void getApprovalsPersion() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();//加载请求参数
		loginPara.put("func_name", "get_approvals_user");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Uses the same type "5" that commit sends, so the approver shown matches the request
		// being filed.
		loginPara.put("arguments", "{\"type\":\"5\"}");
		
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(CgTypeActivity.this, "网络错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				String s = t.toString();
				try {
					JSONObject jsonObject = new JSONObject(s);
					if (jsonObject.getString("error").equals("0")) {
						// The name is read from body.approvals_user.user_name; a missing key
						// throws JSONException, which is only printed and leaves the text
						// unchanged.
						textCgPersion.setText(jsonObject.getJSONObject("body").getJSONObject("approvals_user").getString("user_name"));
					}else if (jsonObject.getString("error").equals("2")) {
						Intent intent = new Intent(CgTypeActivity.this, LoginActivity.class);  
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(intent);
						finish();
						PrefUtils.clear(CgTypeActivity.this);
						ToastUtils.show(CgTypeActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						ToastUtils.show(CgTypeActivity.this, "获取审批人失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	//发布
	private void commit() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();//加载请求参数
		loginPara.put("func_name", "add");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Pics are attached only when at least one upload has returned a pic_id, built the same
		// "0,id,..." way as in removeImage.
		if (imageId.size()>0) {
			StringBuffer picid = new StringBuffer();
			for (int i = 0; i < imageId.size(); i++) {
				picid.append(","+imageId.get(i));
			}
			String picid1 = "0"+picid.toString();
			System.out.println("picid1picid1picid1picid1picid1picid1"+picid1);
			// JSONObject.quote escapes the user's text, so quotes or line breaks in the title or
			// content still produce valid JSON in arguments.
			loginPara.put("arguments", "{\"content\":"+JSONObject.quote(edCgContent.getText().toString())+",\"title\":"+JSONObject.quote(etCgName.getText().toString())+",\"type\":\"5\",\"pics\":\""+picid1+"\"}");
		}else{
			loginPara.put("arguments", "{\"content\":"+JSONObject.quote(edCgContent.getText().toString())+",\"title\":"+JSONObject.quote(etCgName.getText().toString())+",\"type\":\"5\"}");
		}
		
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(CgTypeActivity.this, "网络错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						ToastUtils.show(CgTypeActivity.this, "发布成功");
						// On success the screen closes; any other error code just shows a failure
						// toast and keeps the form.
						finish();
					}else if (jsonObject.getString("error").equals("2")) {
						Intent intent = new Intent(CgTypeActivity.this, LoginActivity.class);  
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(intent);
						finish();
						PrefUtils.clear(CgTypeActivity.this);
						ToastUtils.show(CgTypeActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						ToastUtils.show(CgTypeActivity.this, "发布失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Right button publishes via commit, left button leaves without saving.
	 */
	class WriteTopBarListener implements Topbar.topbarCilkListener {
		
		@Override
		public void rightClick() {
			//提交
			commit();
		}

		@Override
		public void leftClick() {
			//返回
			finish();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the grid when returning from the camera, gallery or crop screens.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Renders one thumbnail per entry in the activity's shared path list, which the constructor
	 * assigns over the field's initial empty list.
	 */
	public class WriteLogPhotoAdapter extends BaseAdapter {
		private ArrayList<String> path = new ArrayList<String>();
		private Context context;

		public WriteLogPhotoAdapter(Context context,
				ArrayList<String> path) {
			this.context = context;
			this.path = path;
		}

		@Override
		public int getCount() {
			return path == null ? 0 : path.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId both return the position itself; callers get no path from
			// them.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHoder {
			ImageView  imageView ;
		}

		@SuppressLint("NewApi") @Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHoder hoder;
			// Inflates the cell layout once and reuses it through the holder stored in the view
			// tag.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.gv_write_log, null);
				hoder = new ViewHoder();
				hoder.imageView = (ImageView) convertView.findViewById(R.id.image_writelog);
				convertView.setTag(hoder);
			} else {
				hoder = (ViewHoder) convertView.getTag();
			}
			// The bitmap is decoded from the file on every bind, including when scrolling reuses a
			// cell.
			hoder.imageView.setImageBitmap(ImageUtils.decodeBitmap(path.get(position)));
			hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The listener captures this cell's position, so the viewer opens on that image and
			// ImgPos points to it for swipes and deletion.
			hoder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImgPos = position;
					Bitmap bitmap = ImageUtils.decodeBitmap(path.get(position));
					imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
					rlWrite.setVisibility(View.GONE);
					rlLog.setVisibility(View.VISIBLE);
				}
			});
			return convertView;
		}

	}

	
	/**
	 * "camera" starts a capture; any other type string opens the gallery.
	 */
	class ImageListener implements View.OnClickListener{
		String type;
		
		public ImageListener(String type){
			this.type = type;
		}
		
		@Override
		public void onClick(View v) {
			if (type.equals("camera")) {
				takePicture();
			}else{
				openGallery();
			}
		}
	}
	
	/**
	 * 获取拍照或保存文件目录
	 * 
	 * @param context
	 * @return 缓存目录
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
			Log.w(TAG, "Can't define system cache directory! The app should be re-installed.");
		}
		return appCacheDir;
	}

	private File getExternalCacheDir(Context context) {
		// Builds Android/data/<package> under the external storage root by hand rather than asking
		// the Context for its external cache.
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
		File appCacheDir = new File(dataDir, context.getPackageName());
		if (!appCacheDir.exists()) {
			// Returns null when the folder cannot be created, so getCacheDirectory falls back to
			// internal cache.
			if (!appCacheDir.mkdirs()) {
				Log.w(TAG, "Unable to create external cache directory");
				return null;
			}
			try {
				// The ".nomedia" file, written only when the folder is first created, tells media
				// scanners to skip these images.
				new File(appCacheDir, ".nomedia").createNewFile();
			} catch (IOException e) {
				Log.w(TAG, "Can't create \".nomedia\" file in application external cache directory");
			}
		}
		return appCacheDir;
	}

	/**
	 * 相机拍摄
	 */
	public void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// EXTRA_OUTPUT makes the camera write the full image into mFileTemp, which is why the
			// result intent's data is never read for this request.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (Exception e) {
			// Any failure to launch a camera is only logged; nothing is shown to the user.
			Log.d(TAG, "cannot take picture", e);
		}
	}

	/**
	 * 从相册中取图片
	 */
	public void openGallery() {
		// The picked content is later copied into mFileTemp so both sources continue through the
		// same file.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	/**
	 * 裁剪图片方法实现
	 */
	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		// Passes mFileTemp's path with a 1:1 aspect and scaling; setResult afterwards uploads
		// mFileTemp, not the path the cropper returns.
		intent.putExtra("image-path", mFileTemp.getAbsolutePath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return at once, skipping super.onActivityResult as well.
		if (resultCode != RESULT_OK)return;
		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			try {
				// Copies the selected content into mFileTemp; any error, including a missing data
				// URI, is caught below and no upload happens.
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(
						mFileTemp);
				try {
					copyStream(inputStream, fileOutputStream);
				} finally {// 复制出错也要关上
					fileOutputStream.close();
					inputStream.close();
				}

				if(isCropImage){
					startCropImage();
				}else{
					setResult();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while creating temp file", e);
			}

			break;
		case REQUEST_CODE_TAKE_PICTURE:
			if(isCropImage){
				startCropImage();
			}else{
				setResult();
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			// The returned path is only checked for null before uploading mFileTemp.
			String path = data.getStringExtra("image-path");
			if (path == null) {
				return;
			}
			//裁剪完成后上传图片
			setResult();

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * 上传临时图片文件
	 */
	private			void setResult(){
		// Uploads only when the temp file exists, e.g. when the camera returned OK without writing
		// it, nothing is sent.
		if(mFileTemp!=null && mFileTemp.exists()){
			upload(mFileTemp);
		}
	}
	
	/**
	 * 上传图片
	 * @param tempFile 文件
	 */
	protected void upload(File tempFile) {
		showDialog();
		RequestParams params = new RequestParams();
		params.addBodyParameter("func_name", "upload_img");
		params.addBodyParameter("eq_id", AppUtils.getDeviceId(this));
		params.addBodyParameter("ip", AppUtils.getIpAddress());
		params.addBodyParameter("appver", AppUtils.getVersion(this));
		params.addBodyParameter("platform", "android");
		params.addBodyParameter("user_id", PrefUtils.getString("userId", "", this));
		params.addBodyParameter("image",tempFile);

		
		httpUtils.send(HttpRequest.HttpMethod.POST,"http://oa.example/interface_app/approvals_interface.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.i("MainActivity", e.getExceptionCode()+"====="+msg);
				ToastUtils.show(CgTypeActivity.this, "图片上传失败");
				closeDialog();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				closeDialog();
				Log.i("MainActivity", "====upload_error====="+responseInfo.result);
				System.out.println(responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.getString("error").equals("0")) {
						ToastUtils.show(CgTypeActivity.this, "图片上传成功");
						// The path must be recorded before mFileTemp is replaced a few lines
						// below, or the new empty file's path would be stored instead.
						path.add(mFileTemp.getAbsolutePath());
						photoNum++;
						adapter.notifyDataSetChanged();
						fileName = getPhotoFileName();
						mFileTemp = new File(getCacheDirectory(CgTypeActivity.this), fileName);
						if (mFileTemp.exists()) {
							mFileTemp.delete();
						}
						// The switcher is configured once, on the first successful upload, before
						// any thumbnail can be tapped.
						if (photoNum ==1) {
							InitialImageSwitcher();
						}
						// The pic_id is appended last, after path, keeping both lists at the same
						// index for this image.
						imageId.add(jsonObject.getJSONObject("body").getString("pic_id"));
					}else{
						ToastUtils.show(CgTypeActivity.this, "图片上传失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Empties the shared list that the adapter also reads.
		path.clear();
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1; it never closes either stream, so the
	 * caller must.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while (true) {
			bytesRead = input.read(buffer);
			if (bytesRead == -1)
				break;
			output.write(buffer, 0, bytesRead);
		}
	}
	
	/**
	 * The factory must be set before the first setImageDrawable so the switcher has child views;
	 * images cross-fade when changed.
	 */
	private void InitialImageSwitcher() {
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
				// Returning true on ACTION_DOWN is needed to receive the matching ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					upX = (int) event.getX();
					// A drag of more than 100 pixels picks the direction: down 300 and up 150
					// differ by 150 leftward, so the next image shows; moves of 100 or less change
					// nothing.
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
	
	@Override
	@SuppressLint("InlinedApi") 
	public View makeView() {
		// Each switcher child fills its parent on a black background, scaling the image to fit
		// without cropping.
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(0xFF000000);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return iv;
	}
	
	/**
	 * Advances ImgPos and wraps past the end: with 3 paths, index 2 becomes 3, which exceeds 2, so
	 * it resets to 0.
	 */
	private String GetNextPicture() {
		ImgPos=ImgPos+1;//返回下一个图片的路径
		if(ImgPos >(path.size()-1)){
			 ImgPos=0;
		}
		return path.get(ImgPos);
	}

	/**
	 * Steps ImgPos back and wraps below zero: from 0 it becomes -1, then size minus one, the last
	 * image.
	 */
	private String GetPreviousPicture() {
		ImgPos=ImgPos-1;
		if(ImgPos<0){
			ImgPos=(path.size()-1);
		}
		return path.get(ImgPos);
	}

}
