/*
 * A screen for writing a log entry with attached pictures, kept in step with a remote blog
 * interface. On create it fetches any saved draft, filling the text box and the parallel lists
 * path and imageId. A picture from the camera or the gallery goes into one temp file, is cropped
 * if asked, and is then uploaded; on success its local path and the returned pic_id are appended.
 * Tapping a grid cell opens a full-screen viewer with swipe navigation and a delete action, all
 * driven by the shared index ImgPos. The right top-bar button publishes, and closing without
 * publishing saves a draft from onDestroy.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galvetia.oamanager.adapter.WriteLogPhotoAdapter;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.GridView;
import com.galvetia.oamanager.util.ImageUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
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
 * Implements ViewSwitcher.ViewFactory so that imageSwitcher1 builds its child views through
 * makeView once setFactory is called in initView.
 */
public class WriteLogActivity extends BaseActivity implements ViewSwitcher.ViewFactory{
	public Topbar topbarWriteLog;
	private Topbar topbarImage;
	private TextView textWritelogDate;
	private ContainsEmojiEditText etWritelog;
	private ImageView imageWritelogCamera,imageWritelogPhoto,imageTrash;
	/**
	 * Exactly one of these is visible at a time: rlWrite is the editor with the grid, and rlLog is
	 * the full-screen picture viewer.
	 */
	public static RelativeLayout rlWrite,rlLog;
	private GridView gvWritelog;
	private WriteLogPhotoAdapter adapter;
	/**
	 * Indexes path and imageId together, so it must stay below path.size() whenever a picture is
	 * read; GetNextPicture and GetPreviousPicture move it with wrap-around.
	 */
	public static int ImgPos = 0;  // 承载当前照片的索引标记
	public static ImageSwitcher imageSwitcher1; 
	private int downX;    // 滑动操作时手指按下的位置
    private int upX;      // 滑动操作时手指抬起的位置
    private Bitmap bmp ;
    /**
     * Entries added from the draft response are server URLs and are counted by Constant.number;
     * entries added after an upload are local absolute file paths, and indices at or above
     * Constant.number are decoded from disk.
     */
    private ArrayList<String> path= new ArrayList<String>(); // 保存获取到的全部照片路径
    /**
     * Counts successful additions; the switcher's fade animations and swipe listener are bound
     * only when this first reaches 1, so they are never bound twice.
     */
    private int photoNum;// 记录多少张相片的标志位
	public static final String TAG = "PictureTakeActivity";
	public static final int TYPE_FROM_CAMERA=1;
	public static final int TYPE_FROM_GALLERY=2;
	public static final int TYPE_OPTION= 3;
	/**
	 * The single file that the next picture is written to: the camera output, the gallery copy and
	 * the crop input. It is replaced with a fresh name after each successful upload, because path
	 * still points at the uploaded file.
	 */
	private File mFileTemp;
	private String fileName;
	/**
	 * Passed to startActivityForResult and matched in onActivityResult to tell which screen has
	 * returned.
	 */
	public static final int REQUEST_CODE_GALLERY      = 1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE   = 3;
	public int i=0;

 	/**
 	 * Read from the launching intent's "crop" extra; when false, pictures are uploaded without the
 	 * crop step.
 	 */
 	private boolean isCropImage = false;
 	
 	/**
 	 * Used only for the multipart image upload; the text requests go through FinalHttp.
 	 */
 	private HttpUtils httpUtils = new HttpUtils(10000);
 	
 	
 	/**
 	 * Loads the server-URL pictures (indices below Constant.number) into the switcher.
 	 */
 	private MyBitmapUtils bitmapUtils2 = new MyBitmapUtils();
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_log);
		// beforeInfo only binds etWritelog and starts a request. Its response fills the adapter
		// and may set up imageSwitcher1, so it depends on being handled after initView has created
		// them.
		beforeInfo();
		initView();
	}
	/**
	 * The quoted 'PNG' is literal text, so the name is PNG, an underscore, the date, an
	 * underscore, the 24-hour time, then .png. Two calls in the same second give the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
		"'PNG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".png";
	}

	private void initView(){	
		textWritelogDate=(TextView) findViewById(R.id.text_writelog_date);
		textWritelogDate.setText(getTime());
		topbarWriteLog=(Topbar)findViewById(R.id.topbar_writelog);
		topbarWriteLog.setOnTopbarClickListener(new WriteTopBarListener());
		// A file left over under the same name is deleted so that the exists() check in setResult
		// passes only once a new picture has really been written.
		isCropImage     = getIntent().getBooleanExtra("crop", false);
		fileName = getPhotoFileName();
		mFileTemp = new File(getCacheDirectory(this), fileName);
		if (mFileTemp.exists()) {
			mFileTemp.delete();
		}
		imageSwitcher1 = (ImageSwitcher) findViewById(R.id.imageswitcher1);
		imageSwitcher1.setFactory(this);
		imageWritelogCamera=(ImageView)findViewById(R.id.image_writelog_camera);
		imageWritelogCamera.setOnClickListener(new ImageListener("camera"));	
		imageWritelogPhoto=(ImageView)findViewById(R.id.image_writelog_photo);
		imageWritelogPhoto.setOnClickListener(new ImageListener("photo"));	
		gvWritelog=(GridView)findViewById(R.id.gv_writelog);
		adapter=new WriteLogPhotoAdapter(this,path);
		gvWritelog.setAdapter(adapter);
		gvWritelog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions below Constant.number hold server URLs and are loaded by bitmapUtils2;
			// later positions are local files decoded directly. The viewer then replaces the
			// editor.
			ImgPos=position;
          
			if(Constant.number>ImgPos){
				bitmapUtils2.display(imageSwitcher1, path.get(ImgPos));
			} else {
			    Bitmap bitmap = ImageUtils.decodeBitmap(path.get(position));
	            imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
			}
			rlWrite.setVisibility(View.GONE);
		    rlLog.setVisibility(View.VISIBLE);
			}
		});
		// These are assigned after the click listener is set, which works because the listener
		// reads them only when a cell is tapped.
		rlWrite=(RelativeLayout)findViewById(R.id.rl_write);
		rlLog=(RelativeLayout)findViewById(R.id.rl_log);
		topbarImage=(Topbar)findViewById(R.id.topbar_image);
		topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			
			@Override
			public void rightClick() {
				
			}
			
			@Override
			public void leftClick() {
				// Going back from the viewer refreshes the grid so that any deletions made there
				// show up.
				rlLog.setVisibility(View.GONE);	   
				rlWrite.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		});
		imageTrash=(ImageView)findViewById(R.id.image_trash);
		imageTrash.setVisibility(View.VISIBLE);
		imageTrash.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeImage();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the grid whenever the screen returns to the front.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Asks the server to remove the picture at ImgPos, sending pic_id plus the full id list as "0"
	 * followed by ",id" for each entry; for example imageId [12, 15] gives pics "0,12,15". The
	 * local lists are changed only after the server reports error "0".
	 */
	private void removeImage(){
		if(imageId.size()==0) return;// 没有图片id, 无图可删
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "remove_img");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		
		if(imageId.size()>0){
			StringBuffer picid = new StringBuffer();
			for (int i = 0; i < imageId.size(); i++) {
				picid.append("," + imageId.get(i));
			}
			String picid1 = "0"+picid.toString();
			System.out.println("picid1picid1picid1picid1picid1picid1"+picid1);
			System.out.println("picid1picid1picid1picid1picid1picid1" + imageId.get(ImgPos));
			loginPara.put("arguments", "{\"pic_id\":\"" + imageId.get(ImgPos) + "\",\"pics\":\""
					+ picid1 + "\"}");
		}else{
			loginPara.put("arguments", "{\"pic_id\":\"" + imageId.get(ImgPos) + "\",\"pics\":\""
					+0 +"\"}");
		}
		
		FinalHttp fh = new FinalHttp();  
        fh.get("http://api.example/interface_app/index.php", loginPara,new AjaxCallBack<Object>() {
        	@Override  
            public void onFailure(Throwable t, int errorNo,String strMsg) {  
                super.onFailure(t, errorNo, strMsg); 
                ToastUtils.show(WriteLogActivity.this, "网络错误");
                closeDialog();
            }  

            @Override  
            public void onSuccess(Object t) {
            	 closeDialog();
            	try {
					System.out.println(t.toString());
					JSONObject result = new JSONObject(t.toString());
        			
					if(result.getString("error").equals("0")){
						// If the removed entry was a server picture, the URL count drops by one so
						// that later indices still split correctly between URLs and files.
						if(ImgPos<Constant.number) Constant.number--;
						imageId.remove(ImgPos);
						path.remove(ImgPos);
						if(imageId.size()>0){
							// Steps back one so that GetNextPicture lands on the entry that slid
							// into the removed slot. Example: 3 pictures with ImgPos 2; after
							// removal the size is 2, ImgPos becomes 1, and next goes to 2, which
							// wraps to 0.
							ImgPos--;
							Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
				            imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
						}else{
							rlLog.setVisibility(View.GONE);
							rlWrite.setVisibility(View.VISIBLE);
						}
						ToastUtils.show(WriteLogActivity.this, "删除图片成功");
						adapter.notifyDataSetChanged();
					}else if(result.getString("error").equals("2")){
						Intent intent=new Intent(WriteLogActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(WriteLogActivity.this);
						ToastUtils.show(WriteLogActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						ToastUtils.show(WriteLogActivity.this, "删除图片失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				super.onSuccess(t);
			}
        });
	}
	
	/**
	 * Stays true until a publish succeeds; onDestroy saves a draft only while it is true.
	 */
	private boolean flag = true;
	
	/**
	 * is_draft 0 publishes and requires text; 1 saves a draft and is skipped only when both the
	 * text and the picture list are empty. The arguments JSON is built by hand, with the text
	 * passed through JSONObject.quote so quotes and newlines in it keep the JSON valid. blog_id is
	 * the loaded draft's id, or empty if there is none.
	 */
	private void submitLog(final int is_draft){
		if(is_draft == 0){
			if(etWritelog.getText().toString().equals("")){
				ToastUtils.show(this, "发布内容不允许为空");
				return;
			}
		}else{
			if(etWritelog.getText().toString().equals("") && path.size() == 0){
				return;
			}
		}
		
		// The progress dialog is shown only for a publish, and onSuccess closes it under the same
		// test.
		if(is_draft ==0)
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "add");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		if(imageId.size()>0){
			StringBuffer picid = new StringBuffer();
			for (int i = 0; i < imageId.size(); i++) {
				picid.append("," + imageId.get(i));
			}
			String picid1 = "0"+picid.toString();
			System.out.println("picid1picid1picid1picid1picid1picid1"+picid1);
			loginPara.put("arguments", "{\"content\":"+ JSONObject.quote(etWritelog.getText().toString()) + ",\"is_draft\":\""+is_draft+ "\",\"pics\":\""
					+picid1+ "\",\"blog_id\":\""+blog_id+"\"}");
			System.out.println("{\"content\":"+ JSONObject.quote(etWritelog.getText().toString()) + ",\"is_draft\":\""+is_draft+ "\",\"pics\":\""
					+picid1+ "\",\"blog_id\":\""+blog_id+"\"}");
		}else{
			loginPara.put("arguments", "{\"content\":"+ JSONObject.quote(etWritelog.getText().toString()) + ",\"is_draft\":\""+is_draft+ "\",\"blog_id\":\""+blog_id+"\"}");
			System.out.println("{\"content\":"+ JSONObject.quote(etWritelog.getText().toString()) + ",\"is_draft\":\""+is_draft+ "\",\"blog_id\":\""+blog_id+"\"}");
		}
		
		FinalHttp fh = new FinalHttp();  
        fh.get("http://api.example/interface_app/blog_interface.php", loginPara,new AjaxCallBack<Object>() {
        	@Override  
            public void onFailure(final Throwable t, int errorNo,String strMsg) {  
                super.onFailure(t, errorNo, strMsg); 
                // The toast and the dialog close are posted to the UI thread.
                runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ToastUtils.show(WriteLogActivity.this,"网络错误,请检查");
		                closeDialog();
					}
				});
            }

            @Override  
            public void onSuccess(Object t) {
				super.onSuccess(t);
            	if(is_draft==0)
            	closeDialog();
            	try {
					JSONObject result = new JSONObject(t.toString());
        			
					if(result.getString("error").equals("0")){
						if(is_draft==0){
							ToastUtils.show(WriteLogActivity.this, "发布日志成功");
							// Cleared before finish() so that the onDestroy that follows does not
							// save the published text again as a draft.
							flag = false;
						}else{
							ToastUtils.show(WriteLogActivity.this, "草稿已保存");
						}
						finish();
					}else if(result.getString("error").equals("2")){
						Intent intent=new Intent(WriteLogActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(WriteLogActivity.this);
						ToastUtils.show(WriteLogActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						ToastUtils.show(WriteLogActivity.this, "操作失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}System.out.println(t.toString());
				
			}
        });
	}
	private String blog_id = "";
	/**
	 * Resets Constant.number so that no index counts as a server URL until the draft's pictures
	 * arrive. It then requests the user's draft and, on success, restores its text, blog_id and
	 * pictures.
	 */
	public void beforeInfo() {
		etWritelog = (ContainsEmojiEditText)findViewById(R.id.et_writelog);
		Constant.number=0;
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_draft_blog");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		
		FinalHttp fh = new FinalHttp();  
        fh.get("http://api.example/interface_app/blog_interface.php", loginPara,new AjaxCallBack<Object>() {  
            @Override  
            public void onFailure(Throwable t, int errorNo,String strMsg) {  
                super.onFailure(t, errorNo, strMsg);  
                ToastUtils.show(WriteLogActivity.this, "网络错误");
                closeDialog();
            }  

            @Override  
            public void onSuccess(Object t) {
            	 closeDialog();
            	try {
            		System.out.println(t.toString());
					JSONObject result = new JSONObject(t.toString());
					if(result.getString("error").equals("0")){
						try {
							// An empty "blog" means there is no draft. The return leaves onSuccess
							// at once, so the pictures block and super.onSuccess are skipped.
							if(result.getJSONObject("body").getString("blog").equals("")){
								return ;
							}
							blog_id = result.getJSONObject("body").getJSONObject("blog").getString("blog_id");
					    	if(!blog_id.equals("")){
								String content = result.getJSONObject("body").getJSONObject("blog").getString("content");
								etWritelog.setText(content);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					    try {
					    	JSONArray netImageArr = result.getJSONObject("body").getJSONArray("pics");
					    	if(netImageArr.length()!=0){
					    	Constant.number=0;
						    for (int i = 0; i < netImageArr.length(); i++) {
									// url and pic_id are appended together to keep path and
									// imageId aligned index by index.
									path.add(netImageArr.getJSONObject(i).getString("url"));
									imageId.add(netImageArr.getJSONObject(i).getString("pic_id"));
							}
						    // Marks every entry loaded so far as a server URL for the display and
						    // swipe logic.
						    Constant.number=path.size();
						    if(Constant.number>0){
							// Counts the draft load as an addition, so a later upload does not
							// bind the switcher a second time.
							photoNum++;
							if(photoNum==1){
								InitialImageSwitcher(); 
							}
						    }
							adapter.notifyDataSetChanged();
					    	}
						} catch (Exception e) {
							e.printStackTrace();
						}
				    	 
					}else if(result.getString("error").equals("2")){
						Intent intent=new Intent(WriteLogActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(WriteLogActivity.this);
						ToastUtils.show(WriteLogActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						ToastUtils.show(WriteLogActivity.this, "获取草稿失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
				} 
				super.onSuccess(t);
			}
        });
	}
	/**
	 *add camera photo
	 *
	 */
		
	public File getCacheDirectory(Context context) {  
		// Prefers the external location when storage is mounted, then falls back to the internal
		// cache; it returns null only when both are unavailable.
		File appCacheDir = null;  
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {  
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
		// e.g. /sdcard/Android/data/<package name>/  
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(),"Android"), "data");  
		File appCacheDir = new File(dataDir, context.getPackageName());  
		if (!appCacheDir.exists()) {  
			if (!appCacheDir.mkdirs()) {  
				Log.w(TAG, "Unable to create external cache directory");  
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
	
	public	void takePicture() {
			// EXTRA_OUTPUT makes the camera write the full image into mFileTemp; the result then
			// arrives in onActivityResult under REQUEST_CODE_TAKE_PICTURE.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
			try {
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(mFileTemp));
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
			// The crop screen is given mFileTemp's path and 1:1 aspect extras.
			intent.putExtra("image-path", mFileTemp.getAbsolutePath());
			intent.putExtra("scale", true);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
		}	
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Cancelled or failed results are ignored, which leaves mFileTemp as it was for the
			// next try.
			if (resultCode != RESULT_OK)
				return;

			switch (requestCode) {
				case REQUEST_CODE_GALLERY:

					try {

						// The picked image is copied into mFileTemp so that gallery and camera
						// pictures go through the same crop and upload path.
						InputStream inputStream = getContentResolver().openInputStream(data.getData());
						FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
						copyStream(inputStream, fileOutputStream);
						fileOutputStream.close();
						inputStream.close();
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
					// This local path hides the field. A null image-path means the crop produced
					// nothing, and nothing is uploaded.
					String path = data.getStringExtra("image-path");
					if(path == null){
						return;
					}else{
						setResult();	
					}
					break;
				default:
					break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	
		/**
		 * Uploads only when mFileTemp exists, that is, when something has been written since it
		 * was last named and cleared.
		 */
		private void setResult(){   
			if (mFileTemp != null) {
				if (mFileTemp.exists()) {
					upload(mFileTemp);
				}
			}		
		}

		
		/**
		 * Sends the file as a multipart POST. On success it appends the local path and the
		 * returned pic_id, then moves mFileTemp to a fresh name so the next picture does not
		 * overwrite the one path refers to.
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
			params.addBodyParameter("image", tempFile);
			httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.example/interface_app/blog_interface.php", params, new RequestCallBack<String>(){

				@Override
				public void onFailure(HttpException e, String msg) {
					Log.i("MainActivity", e.getExceptionCode()+"====="+msg);
					ToastUtils.show(WriteLogActivity.this, "图片上传失败");
					closeDialog();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					closeDialog();
					Log.i("MainActivity", "====upload_error=====" + responseInfo.result);
					System.out.println(responseInfo.result);
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						if(jsonObject.getString("error").equals("0")){
							ToastUtils.show(WriteLogActivity.this, "图片上传成功");
							// Must run before mFileTemp is reassigned, because it records the path
							// of the file that was just uploaded.
							path.add(mFileTemp.getAbsolutePath());
							photoNum++;
							adapter.notifyDataSetChanged();
							fileName = getPhotoFileName();
							mFileTemp = new File(getCacheDirectory(WriteLogActivity.this), fileName);
								if (mFileTemp.exists()) {
									mFileTemp.delete();
								}
							if(photoNum==1){
								InitialImageSwitcher(); 
							}
							imageId.add(jsonObject.getJSONObject("body").getString("pic_id"));
						}else if(jsonObject.getString("error").equals("2")){
							Intent intent=new Intent(WriteLogActivity.this,LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
							PrefUtils.clear(WriteLogActivity.this);
							ToastUtils.show(WriteLogActivity.this, "您的账号已在别处登录,请重新登录");
						}else{
							ToastUtils.show(WriteLogActivity.this, "图片上传失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
			});
		}    

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the text and pictures as a draft whenever the screen closes without a successful
		// publish; submitLog(1) sends nothing if both are empty.
		if(flag)
			submitLog(1);
		path.clear();
	}
	
	 public static void copyStream(InputStream input, OutputStream output) throws IOException {
			// Copies in 1 KB chunks until read returns -1. It does not close either stream, so the
			// caller closes them.
			byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	
/**
 * server ids of the uploaded pictures
 * 
 */
	private ArrayList<String> imageId = new ArrayList<String>();

	private void InitialImageSwitcher() {
	
		// Called once, when the first picture is added; it sets the fade transitions and binds the
		// swipe handling.
		imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in)); 
        imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out)); 
		BindTouchListener();
	}
	
	//bind touch listener to movement analyse
		private void BindTouchListener(){
			// A horizontal move of more than 100 px between down and up counts as a swipe.
			// Returning true on ACTION_DOWN is what lets the ACTION_UP event reach this listener.
			imageSwitcher1.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						downX = (int)event.getX();
						return true;
					}else if(event.getAction() == MotionEvent.ACTION_UP){	
						upX = (int)event.getX();
						// A right swipe goes to the previous picture. When some pictures are
						// server URLs, it does nothing from index 0. When all are local files
						// (Constant.number 0), it wraps from 0 to the last one.
						if(upX - downX > 100){
							if(ImgPos-1<Constant.number){
							if(ImgPos-1>=0){
								bitmapUtils2.display(imageSwitcher1, GetPreviousPicture());
							}
							}else{
								Bitmap bitmap = ImageUtils.decodeBitmap(GetPreviousPicture());
								imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
							}
						}
						else if(downX - upX > 100){
							// A left swipe goes to the next picture. A server-URL target goes
							// through bitmapUtils2; a local target is shown only if one exists.
							// Example: 3 local files with ImgPos 2 gives 3 < 3, which is false, so
							// the view stays put.
							if(ImgPos+1>=Constant.number)
							{
								if(ImgPos+1<path.size())
								{
									bmp = ImageUtils.decodeBitmap(GetNextPicture());
									imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bmp));
								}
							}else
							{
								bitmapUtils2.display(imageSwitcher1, GetNextPicture());
							}
						}
					}
					return false;
				}
				
			});
		}
		@SuppressLint("InlinedApi") 
		@Override
		public View makeView() {
		 // Each view the switcher creates fills its parent on a black background, with the picture
		 // scaled to fit and centred.
		 ImageView iv = new ImageView(this);
		
         iv.setBackgroundColor(0xFF000000);
         iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		 iv.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		 return iv;
	}
		
		// get the next image 
	private String GetNextPicture()
		{
			// Changes the shared ImgPos, moving past the end back to 0. path must be non-empty.
			ImgPos++;		
			if (ImgPos > path.size() - 1)   
				ImgPos =0;
		return path.get(ImgPos);
		}
		 // get the previous image
	private String GetPreviousPicture()
		{		
			// Changes the shared ImgPos, moving before 0 to the last index. path must be
			// non-empty.
			ImgPos--;
			if (ImgPos < 0) 		
				ImgPos =path.size()- 1;
			return path.get(ImgPos);
		}
	private String getTime() {
		// Only the day is shown in the date field at the top.
		SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy/MM/dd");
		return myFmt3.format(new java.util.Date());
	}
	class ImageListener implements View.OnClickListener{
		String type;
		public ImageListener(String type) {
			this.type=type;
		}
		@Override
		public void onClick(View v) {
			// Only the exact string "camera" opens the camera; any other type opens the gallery.
			if(type.equals("camera")){
				takePicture();
			}else{
				openGallery();
			}
		}	
	}
	
    class WriteTopBarListener implements Topbar.topbarCilkListener{

		@Override
		public void leftClick() {
			// Closing here still runs onDestroy, which saves the unpublished text as a draft.
			finish();
		}

		@Override
		public void rightClick() {
			submitLog(0);
		}
    	
    }
}
