/*
 * Builds an expense-claim form. On start it fetches the default approver's name. The user can then
 * attach photos from the camera or the gallery, and finally submits a title, an amount, the
 * content and the server ids of the uploaded pictures. Every photo passes through one temp file,
 * mFileTemp: the camera writes into it or a gallery pick is copied into it, an optional crop
 * follows, and then it is uploaded. After a successful upload its path joins the list path, its
 * server id joins imageId, and a fresh temp name is made for the next photo. The thumbnail grid
 * shares the path list, and tapping a thumbnail swaps the form for a full-screen ImageSwitcher
 * whose index ImgPos drives swiping and deletion.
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
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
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
	 * Serves as the ViewFactory of its own ImageSwitcher, so makeView below supplies the views the
	 * switcher alternates between.
	 */
	public class BxTypeActivity extends BaseActivity implements ViewSwitcher.ViewFactory {

				/**
				 * Local paths of successfully uploaded photos, in upload order. The same list
				 * instance is handed to the grid adapter, so changes appear after
				 * notifyDataSetChanged.
				 */
				private ArrayList<String> path = new ArrayList<String>();
				
				private HttpUtils httpUtils;
				private ImageView imageWritelogCamera; // 拍照按钮
				private ImageView imageWritelogPhoto; // 相册按钮
				private ImageView imageTrash;
				private GridView gvWritelog; // 九宫格里面显示看刚刚拍好的照片
				private WriteLogPhotoAdapter adapter; // 适配器
				public ImageSwitcher imageSwitcher1;
				public Topbar topbarWriteLog; // 写日志界面的标题栏
				private RelativeLayout rlWrite; // 写日志界面的布局
				private RelativeLayout rlLog; // 大图显示界面的布局
				/**
				 * Timestamp name of the current temp file; it is regenerated after every
				 * successful upload.
				 */
				private String fileName;
				private Topbar topbarImage; // 图片界面的标题栏
				
				
				public static final String TAG = "PictureTakeActivity";
				/**
				 * The single file each new photo passes through before upload; its path survives
				 * activity recreation through the saved state.
				 */
				private File mFileTemp;
				/**
				 * The three request codes select the branches of onActivityResult.
				 */
				public static final int REQUEST_CODE_GALLERY = 0x1;
				public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
				public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
				public static final int TYPE_FROM_CAMERA = 0x1;
				public static final int TYPE_FROM_GALLERY = 0x2;
				public static final int TYPE_OPTION = 0x3;
				
				public int i = 0;
				/**
				 * Read from the "crop" intent extra; when true, camera and gallery photos go
				 * through CropImage before they are uploaded.
				 */
				private boolean isCropImage = false; // 是否裁剪照片
				
				private ContainsEmojiEditText edBxContent; // 报销内容
				private TextView textBxPersion;
				private ContainsEmojiEditText etBxName; // 报销标题
				private ContainsEmojiEditText etBxMoney; // 报销金额
				
				
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					setContentView(R.layout.activity_bx_type);
					httpUtils = new HttpUtils(10000);
					initView();
					if (savedInstanceState != null) {// 重建时还用相机正在写的那个文件
						// Restoring replaces the fresh name initView just generated, so a camera
						// result that arrives after recreation reads the file the camera actually
						// wrote to.
						mFileTemp = new File(savedInstanceState.getString("mFileTemp"));
					}
					// Runs after initView because its callback writes into textBxPersion.
					getApprovalsPersion();
				}

				@Override
				protected void onSaveInstanceState(Bundle outState) {
					super.onSaveInstanceState(outState);
					// Stores the temp file path so onCreate can point mFileTemp back at the same
					// file.
					outState.putString("mFileTemp", mFileTemp.getAbsolutePath());
				}
				
				private String getPhotoFileName() {

					Date date = new Date(System.currentTimeMillis());
					// The quoted parts are literal, so the result is "PNG_", then the date as
					// yyyyMMdd, "_", the time as HHmmss and ".png". Resolution is one second, so
					// two calls within the same second give the same name.
					SimpleDateFormat sdf = new SimpleDateFormat("'PNG'_yyyyMMdd_HHmmss'.png'");
					return sdf.format(date);
				
				}
				
				private void initView() {
				// 初始化写日志界面的标头
				topbarWriteLog = (Topbar) findViewById(R.id.topbar_bx);
				topbarWriteLog.setOnTopbarClickListener(new WriteTopBarListener()); 
				
				textBxPersion = (TextView) findViewById(R.id.text_bx_persion);
				etBxName = (ContainsEmojiEditText) findViewById(R.id.et_bx_name);
				etBxMoney = (ContainsEmojiEditText) findViewById(R.id.et_bx_money);
				edBxContent = (ContainsEmojiEditText) findViewById(R.id.ed_bx_content);
				
				Intent intent = getIntent();
				isCropImage = intent.getBooleanExtra("crop", false); // 取得传过来的这个图片应该裁剪
				fileName = getPhotoFileName();
				// The temp file lives in the cache directory chosen by getCacheDirectory; a
				// leftover file of the same name is deleted so the camera writes into a fresh one.
				mFileTemp = new File(getCacheDirectory(BxTypeActivity.this), fileName);
				if (mFileTemp.exists()) {
				mFileTemp.delete();
				}
				// 相机按钮
				imageWritelogCamera = (ImageView) findViewById(R.id.image_writelog_camera);
				imageWritelogCamera.setOnClickListener(new ImageListener("camera"));
				// 相册按钮
				imageWritelogPhoto = (ImageView) findViewById(R.id.image_writelog_photo);
				imageWritelogPhoto.setOnClickListener(new ImageListener("photo"));
				
				gvWritelog = (GridView) findViewById(R.id.gv_bx_image);
				// The adapter receives the activity's own path list rather than a copy, so uploads
				// and deletions show up in the grid.
				adapter = new WriteLogPhotoAdapter(this, path);
				gvWritelog.setAdapter(adapter);
				rlWrite = (RelativeLayout) findViewById(R.id.rl_bx);
				rlLog = (RelativeLayout) findViewById(R.id.rl_log);
				// The screen starts with the form visible and the full-screen viewer hidden.
				rlLog.setVisibility(View.GONE);
				imageTrash = (ImageView) findViewById(R.id.image_trash);
				imageTrash.setVisibility(View.VISIBLE);
				imageTrash.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Removes the photo currently shown in the viewer, which ImgPos indexes.
						path.remove(ImgPos);
						if (ImgPos < imageId.size()) {// 没有图片id的图只在本地去掉
							imageId.remove(ImgPos);
						}
						// ImgPos steps back one and GetNextPicture steps it forward again, so the
						// viewer shows the photo that slid into the removed slot. Example: with 3
						// photos, removing index 1 leaves ImgPos at 0, and the next call shows old
						// index 2, now index 1. Removing index 2 gives ImgPos 1, then 2, which
						// wraps to 0.
						if (path.size() > 0) {
							ImgPos--;
							Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
							imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
						}else {
							// With no photos left there is nothing to show, so the form comes
							// back.
							rlLog.setVisibility(View.GONE);
							rlWrite.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					}
				});
				
				topbarImage = (Topbar) findViewById(R.id.topbar_image);
				// The viewer's own top bar has no right action; its left button returns to the
				// form and refreshes the grid.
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
			 * 获取默认审批人的名字 getApprovalsPersion
			 */
			private void getApprovalsPersion() {
				// The progress dialog opened here is closed in both the failure and the success
				// callback.
				showDialog();
				AjaxParams loginPara = new AjaxParams();
				loginPara.put("func_name", "get_approvals_user");
				loginPara.put("eq_id", AppUtils.getDeviceId(BxTypeActivity.this));
				loginPara.put("ip", AppUtils.getIpAddress());
				loginPara.put("appver", AppUtils.getVersion(BxTypeActivity.this));
				loginPara.put("platform", "android");
				loginPara.put("user_id", PrefUtils.getString("userId", "", BxTypeActivity.this));
				// The arguments value is a JSON string; the same "type" value "6" is sent again by
				// commit.
				loginPara.put("arguments", "{\"type\":\"6\"}");
				
				FinalHttp fh = new FinalHttp(); fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {
				
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(BxTypeActivity.this, "网络错误");
						closeDialog();
					}
					
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							// Error code "0" means success and the name is read from
							// body.approvals_user.user_name. "2" sends the user back to login. Any
							// other code shows a failure toast, and a missing field only prints
							// the JSONException.
							if (jsonObject.getString("error").equals("0")) {
								
								textBxPersion.setText(jsonObject.getJSONObject("body").getJSONObject("approvals_user").getString("user_name"));
								
							}else if (jsonObject.getString("error").equals("2")) {
								Intent intent = new Intent(BxTypeActivity.this, LoginActivity.class);
								// NEW_TASK together with CLEAR_TASK empties the back stack, so the
								// login screen becomes the only activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(BxTypeActivity.this);
								ToastUtils.show(BxTypeActivity.this, "您的账号已在别处登录,请重新登录");
							}else {
								ToastUtils.show(BxTypeActivity.this, "获取审批人失败");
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
					// Refreshes the grid whenever the screen returns, for example from the camera
					// or the gallery.
					adapter.notifyDataSetChanged();
				}

				/**
				 * Prefers the external Android/data/<package> folder when storage is mounted and
				 * falls back to the internal cache directory. It can still return null, which is
				 * only logged.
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
				// The path is built by hand under external storage; the .nomedia file, created
				// only when the folder is first made, keeps media scanners from indexing these
				// photos.
				File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
				File appCacheDir = new File(dataDir, context.getPackageName());
				if (!appCacheDir.exists()) {
				if (!appCacheDir.mkdirs()) {
				Log.w(TAG, "Unable to create external cache directory");
				// Returning null makes getCacheDirectory fall back to the internal cache.
				return null;
				}
				try {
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
				Uri mImageCaptureUri = null;
				mImageCaptureUri = Uri.fromFile(mFileTemp);
				// With EXTRA_OUTPUT the camera writes the full image into mFileTemp, which is why
				// the camera branch of onActivityResult checks that file instead of reading the
				// result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
				} catch (Exception e) {
				// Failures to launch, such as having no camera app, are only logged.
				Log.d(TAG, "cannot take picture", e);
				}
				}
				
				public void openGallery() {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// The picked image comes back as a content URI in data.getData().
				startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
				}
				
				private void startCropImage() {
				Intent intent = new Intent(this, CropImage.class);
				// CropImage receives the temp file's path with a 1:1 aspect ratio and the scale
				// flag. The crop branch of onActivityResult then uploads mFileTemp itself, not the
				// returned image-path.
				intent.putExtra("image-path", mFileTemp.getAbsolutePath());
				intent.putExtra("scale", true);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
				}
				
				
				@Override
				protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				// A cancelled or failed result returns here without uploading, so mFileTemp keeps
				// its name for the next attempt; super.onActivityResult is skipped in this case.
				if (resultCode != RESULT_OK) {
				return;
				}
				
				if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK) { // 用户照完相片返回时
				if (isCropImage) {
				startCropImage();
				} else {
				// Without cropping, the camera photo is uploaded only if the camera actually
				// created the file.
				if (null != mFileTemp && mFileTemp.exists())
				setResult();
				}
				} else if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK) { // 从相册选择时
				try {
				// Copies the picked content into mFileTemp, so gallery photos follow the same crop
				// and upload path as camera photos.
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
				
				} else if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == RESULT_OK) { // 在编辑照片选择后
				// The returned image-path is only checked for null; setResult uploads mFileTemp.
				String path = data.getStringExtra("image-path");
				if (path == null) {
				return;
				}
				setResult();
				}
				
				super.onActivityResult(requestCode, resultCode, data);
				}
				
				/**
				 * Counts successful uploads and is never decremented when photos are deleted, so
				 * it equals 1 only once, which triggers the one-time switcher setup.
				 */
				private int photoNum; // 用来显示现在照了多少照
				/**
				 * A private overload with no arguments; it does not touch the activity's result
				 * code the way Activity.setResult(int) would. It uploads only if the temp file
				 * exists.
				 */
				private void setResult() {
				
				if (null != mFileTemp && mFileTemp.exists()) {
				upload(mFileTemp);
				}
				}
				
				/**
				* 上传图片
				* 
				* @param tempFile
				*/
				protected void upload(File tempFile) {
					showDialog();
				// 上传图片
				
				RequestParams params = new RequestParams();
				params.addBodyParameter("func_name", "upload_img");
				params.addBodyParameter("eq_id", AppUtils.getDeviceId(BxTypeActivity.this));
				params.addBodyParameter("ip", AppUtils.getIpAddress());
				params.addBodyParameter("appver", AppUtils.getVersion(BxTypeActivity.this));
				params.addBodyParameter("platform", "android");
				params.addBodyParameter("user_id", PrefUtils.getString("userId", "", BxTypeActivity.this));
				
				// The photo is sent as the multipart body part named "image", next to the same
				// identifying fields the other requests send.
				params.addBodyParameter("image", tempFile);
				
				httpUtils.send(HttpRequest.HttpMethod.POST, "http://oa.example/interface_app/approvals_interface.php", params,
				new RequestCallBack<String>() {
				
					@Override
					public void onFailure(HttpException e, String msg) {
						
						Log.i("MainActivity", e.getExceptionCode() + "=====" + msg);
						ToastUtils.show(BxTypeActivity.this, "图片上传失败");
						closeDialog();
					}
				
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						closeDialog();
						Log.i("MainActivity", "====upload_error=====" + responseInfo.result);
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							
							if (jsonObject.getString("error").equals("0")) {
								ToastUtils.show(BxTypeActivity.this,
								"图片上传成功");
								// The path is read from the field before mFileTemp is replaced a
								// few lines below; reversing the order would record the new, empty
								// file instead.
								path.add(mFileTemp.getAbsolutePath());
								photoNum++;
								adapter.notifyDataSetChanged();
								fileName = getPhotoFileName();
								// A new timestamped temp file is prepared for the next photo so
								// the uploaded file is not overwritten.
								mFileTemp = new File(getCacheDirectory(BxTypeActivity.this), fileName);
								if (mFileTemp.exists()) {
								mFileTemp.delete();
								}
								// The switcher is set up on the first successful upload.
								// Thumbnails exist only after an upload, so imageSwitcher1 is
								// ready before any thumbnail can be tapped.
								if (photoNum == 1) {
								InitialImageSwitcher();
								}
								// Server ids are appended in the same order as path, so one index,
								// ImgPos, addresses both lists during deletion.
								imageId.add(jsonObject.getJSONObject("body").getString("pic_id"));
								
							} else {
								ToastUtils.show(BxTypeActivity.this, "图片上传失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				}
				
				/**
				 * "camera" launches the camera; any other type string opens the gallery.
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
				
				@Override
				protected void onDestroy() {
				super.onDestroy();
				path.clear();
				}
				
				/* 复制文件用的 */
				public static void copyStream(InputStream input, OutputStream output) throws IOException {
				// Copies in 1024-byte chunks until read returns -1; it leaves closing both streams
				// to the caller.
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
				}
				}
					/**
					 * Thumbnail grid over the activity's path list; each cell is an ImageView that
					 * opens the full-screen viewer when tapped.
					 */
					public class WriteLogPhotoAdapter extends BaseAdapter {
						private ArrayList<String> path = new ArrayList<String>();
						private Context context;
		
						public WriteLogPhotoAdapter(Context context, ArrayList<String> path) {
							this.context = context;
							this.path = path;
						}
		
						@Override
						public int getCount() {
							// A null list counts as empty.
							return path == null ? 0 : path.size();
						}
		
						@Override
						public Object getItem(int position) {
							// The item is just its position; callers index path directly.
							return position;
						}
		
						@Override
						public long getItemId(int position) {
							return position;
						}
		
						@SuppressLint("NewApi")
						@Override
						public View getView(final int position, View convertView, ViewGroup parent) {
							// Reuses recycled cells through the tag-held holder, but decodes the
							// bitmap again on every bind.
							ViewHoder hoder;
							if (convertView == null) {
								convertView = View.inflate(context, R.layout.gv_write_log, null);
								hoder = new ViewHoder();
								hoder.imageView = (ImageView) convertView.findViewById(R.id.image_writelog);
								convertView.setTag(hoder);
							} else {
								hoder = (ViewHoder) convertView.getTag();
							}
							hoder.imageView.setImageBitmap(ImageUtils.decodeBitmap(path.get(position)));
							hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							// The listener is replaced on every bind, so the captured position
							// always matches the photo now in this cell.
							hoder.imageView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Setting ImgPos makes later swipes and deletions start from
									// the tapped photo.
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
					
					/**
					 * Top bar of the form: the right button submits the claim and the left button
					 * closes the screen.
					 */
					class WriteTopBarListener implements Topbar.topbarCilkListener {
						
						@Override
						public void rightClick() {
							commit();
						}
						
						@Override
						public void leftClick() {
							finish();
						}
					}
					
					// 左右滑动切换图片，还有进场出场动画
					private void InitialImageSwitcher() {
						imageSwitcher1 = (ImageSwitcher) findViewById(R.id.imageswitcher1);
						imageSwitcher1.setFactory(this);
						imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
						imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
						BindTouchListener();
					}
					private int downX;
					private int upX;
					
					private void BindTouchListener() {
						// A swipe counts only when the horizontal travel between down and up
						// exceeds 100 pixels. Finger moving right shows the previous photo, moving
						// left shows the next one.
						imageSwitcher1.setOnTouchListener(new View.OnTouchListener() {
					
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								
								if(event.getAction() == MotionEvent.ACTION_DOWN) {
									downX = (int) event.getX();
									// Returning true for ACTION_DOWN is what makes the view go on
									// to receive the matching ACTION_UP.
									return true;
								}else if(event.getAction() == MotionEvent.ACTION_UP) {
									upX = (int) event.getX();
									if (upX - downX > 100) {
										Bitmap bitmap = ImageUtils.decodeBitmap(GetPreviousPicture());
										imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
									}else if (downX - upX > 100) {
										Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
										imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
									}
								}
								return false;
							}
						});
					}
					// 创建ImageSwitcher中显示图片的视图
					@SuppressLint("InlinedApi")
					@Override
					public View makeView() {
						ImageView iv = new ImageView(this);
						// Each switcher view has a black background, keeps the image's proportions
						// with FIT_CENTER and fills the whole frame.
						iv.setBackgroundColor(0xFF000000);
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
						return iv;
					}
					
					/**
					 * Index into path and imageId, shared by the viewer, the swipe handler and the
					 * trash button.
					 */
					public int ImgPos = 0;
					private ArrayList<String> imageId = new ArrayList<String>();
					/**
					 * Steps forward with wrap-around: with 3 photos, 2 becomes 3, which is past
					 * the end, so it becomes 0.
					 */
					private String GetNextPicture() {
						ImgPos++;
						if (ImgPos > path.size() - 1) {
							ImgPos = 0;
						}
						return path.get(ImgPos);
					}
					private String GetPreviousPicture() {
						// Steps back with wrap-around: with 3 photos, 0 becomes -1 and wraps to 2.
						ImgPos--;
						if (ImgPos < 0) {
							ImgPos = path.size() - 1;
						}
						return path.get(ImgPos);
					}
					/**
					 * 验证金额
					 */
					private boolean checkNum(ContainsEmojiEditText edit) {
						// Empty or non-numeric text makes Double.valueOf throw, which is caught;
						// zero and negative amounts are rejected too. For example "0" and "abc"
						// fail, while "12.5" passes.
						try {
							double num = Double.valueOf(edit.getText().toString());
							if (num <= 0) {
								ToastUtils.show(BxTypeActivity.this, "请输入正确的金额");
								return false;
							}
						} catch (Exception e) {
							ToastUtils.show(BxTypeActivity.this, "请输入正确的金额");
							return false;
						}
						return true;
					}
					private void commit() {
						
						// Nothing is sent unless the amount passes checkNum.
						if (checkNum(etBxMoney)) {
							showDialog();
							AjaxParams loginPara = new AjaxParams();
							loginPara.put("func_name", "add");
							loginPara.put("eq_id", AppUtils.getDeviceId(BxTypeActivity.this));
							loginPara.put("ip", AppUtils.getIpAddress());
							loginPara.put("appver", AppUtils.getVersion(BxTypeActivity.this));
							loginPara.put("platform", "android");
							loginPara.put("user_id", PrefUtils.getString("userId", "", BxTypeActivity.this));
							// 用户输入的文字经过转义后再拼进JSON
							if (imageId.size()>0) {
								StringBuffer picid = new StringBuffer();
								for (int i = 0; i < imageId.size(); i++) {
									picid.append(","+imageId.get(i));
								}
								String picid1 = "0"+picid.toString();
								System.out.println("picid1picid1picid1picid1picid1picid1"+picid1);
								loginPara.put("arguments", "{\"content\":"+JSONObject.quote(edBxContent.getText().toString())+"," +
										"\"title\":"+ JSONObject.quote(etBxName.getText().toString())+"," +
										"\"type\":\"6\",\"pics\":\""+ picid1+"\",\"money\":"+ JSONObject.quote(etBxMoney.getText().toString())+"}");
							}else {
								// Without uploaded photos the pics key is left out entirely.
								loginPara.put("arguments", "{\"content\":"+JSONObject.quote(edBxContent.getText().toString())+"," +
										"\"title\":"+ JSONObject.quote(etBxName.getText().toString())+"," +
										"\"type\":\"6\",\"money\":"+ JSONObject.quote(etBxMoney.getText().toString())+"}");
							}
							FinalHttp fh = new FinalHttp();
							fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {
					
								@Override
								public void onFailure(Throwable t, int errorNo, String strMsg) {
									super.onFailure(t, errorNo, strMsg);
									ToastUtils.show(BxTypeActivity.this, "网络错误");
									closeDialog();
								}
					
								@Override
								public void onSuccess(Object t) {
									super.onSuccess(t);
									closeDialog();
									try {
										JSONObject jsonObject = new JSONObject(t.toString());
										// Error code "0" closes the form after a success toast,
										// "2" forces a new login like the approver request does,
										// and any other code shows a failure toast.
										if (jsonObject.getString("error").equals("0")) {
											ToastUtils.show(BxTypeActivity.this, "发布成功");
											finish();
										}else if (jsonObject.getString("error").equals("2")) {
											Intent intent = new Intent(BxTypeActivity.this, LoginActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											finish();
											PrefUtils.clear(BxTypeActivity.this);
											ToastUtils.show(BxTypeActivity.this, "您的账号已在别处登录,请重新登录");
										}  else {
											ToastUtils.show(BxTypeActivity.this, "发布失败");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
					
							});
						}
					}
	}
