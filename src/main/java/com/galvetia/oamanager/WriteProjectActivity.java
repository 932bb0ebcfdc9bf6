/*
 * Runs a form for creating or editing a project, with a logo, name, description, Kh, Bh, Lc, start
 * and end dates and a person shown in the Fzr row. The "boss" extra picks the mode: 1 shows the
 * new-project bar and today's dates, and any other value loads the project named by "projectId"
 * through getEditProject. Pickers for Kh, Ht and Lc return through onActivityResult by request
 * code. The logo goes from camera or gallery to a crop, then to tempFile, then to upload, which
 * stores the returned URL in imagePath. Responses from getEditProject and getProjectFzr arrive in
 * either order and fill the shared fields cId, lcId, fzrId, rank_id, imagePath and fzrProjectArr.
 * commitProject then checks those fields and sends "insert" or "update".
 */
package com.galvetia.oamanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvetia.oamanager.entity.SetTimeUtils;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.DensityUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.TimeUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Each network call opens the BaseActivity progress dialog with showDialog and closes it with
 * closeDialog in both its failure and success callbacks.
 */
public class WriteProjectActivity extends BaseActivity {
	
	private Topbar topbarWriteproject;
	private CircleImageView circleWriteproject;
	private ContainsEmojiEditText etWriteprojectName;
	private ContainsEmojiEditText etWriteprojectContent;
	private TextView textWriteprojectFzr;
	private TextView textWriteprojectKh;
	private TextView textWriteprojectBh;
	private TextView textWriteprojectLc;
	private TextView textWriteprojectStart;
	private TextView textWriteprojectEnd;
	private LinearLayout llWriteprojectFzr;
	private LinearLayout llWriteprojectKh;
	private LinearLayout llWriteprojectHt;
	private LinearLayout llWriteprojectLc;
	private LinearLayout llWriteprojectStart;
	private LinearLayout llWriteprojectEnd;
	private LinearLayout llWriteprojectDelete;
	private LinearLayout llWriteprojectFinish;
	
	private RelativeLayout rlWriteProject;
	private LinearLayout llWriteprojectBottom;
	private ImageView imageRight;
	private ScrollView svWriteproject;
	
	
	
	/**
	 * Drives the start and end date rows, writing yyyy-MM-dd text into textWriteprojectStart and
	 * textWriteprojectEnd, which commitProject parses later.
	 */
	private SetTimeUtils setTimes;
	
	/* 用来标识请求照相功能的activity */
    private static final int PHOTO_CARMERA = 1;
    /* 用来标识请求gallery的activity */
    private static final int PHOTO_PICK = 2;
    /* 用来标识结果 */
    private static final int PHOTO_CUT = 3;
    /**
     * These request codes differ from the photo codes 1 to 3, so onActivityResult can send each
     * returned Intent to the right branch.
     */
    private static final int KH = 4;
    private static final int HT = 5;
    private static final int LC = 6;
    /**
     * showPop replaces this with a new popup on every call, and the button handlers dismiss
     * whichever instance is current.
     */
    private PopupWindow mSetPhotoPop;
    private HttpUtils httpUtils;
	
    
    //为1时表示新建项目
    private int boss = 0;
    
    /**
     * The name is built once, when the activity object is created, from getPhotoFileName. The
     * camera output, the cropped save and the upload all use this one file, so each new photo
     * overwrites the last.
     */
    private File tempFile = new File(Environment.getExternalStorageDirectory(),getPhotoFileName());
    /**
     * Stays null until getProjectFzr succeeds. Index i here matches entry i of arr and the
     * position reported by setTimeUtil, which commitProject uses to read rank_id and user_id.
     */
    private JSONArray fzrProjectArr;
    /**
     * The server URL of the logo. It is set by a successful upload or by getEditProject, and
     * commitProject refuses to submit while it is null.
     */
    private String imagePath = null;
    /**
     * Labels for the person picker, in the same order as fzrProjectArr. The list is handed to
     * SetTimeUtils in checkBOrA before the asynchronous reply adds its entries.
     */
    ArrayList<String> arr = new ArrayList<String>();
    /**
     * Created only in checkBOrA when credit_line is "3". selectFzr and commitProject call it only
     * on that path.
     */
    private  SetTimeUtils setTimeUtil;
    /**
     * Null until a customer is picked or loaded. SetHtListener will not open the Ht list while it
     * is null, and a change of customer clears the Bh text.
     */
    private String cId = null;
    private String htName = null;
    private String lcId = null;
    private String fzrId = null;
    private String rank_id = null;
    private int position = 0;
    /**
     * -1 means no existing project, so commitProject sends "insert". getEditProject replaces it
     * with the server's id, which leads to "update".
     */
    private int projectId = -1;
    private MyBitmapUtils bitmapUtils = new MyBitmapUtils();
    private Topbar topbarWriteprojectNew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_project);
		// Both extras are read before initView, because checkIsNew branches on boss and
		// getEditProject sends projectId.
		boss = getIntent().getIntExtra("boss", 0);
		projectId = getIntent().getIntExtra("projectId", -1);
		initView();
	}

	private void initView() {
		topbarWriteproject = (Topbar) findViewById(R.id.topbar_writeproject);
		topbarWriteprojectNew = (Topbar) findViewById(R.id.topbar_writeproject_new);
		circleWriteproject = (CircleImageView) findViewById(R.id.circle_writeproject);
		etWriteprojectName = (ContainsEmojiEditText) findViewById(R.id.et_writeproject_name);
		etWriteprojectContent = (ContainsEmojiEditText) findViewById(R.id.et_writeproject_content);
		textWriteprojectFzr = (TextView) findViewById(R.id.text_writeproject_fzr);
		textWriteprojectKh = (TextView) findViewById(R.id.text_writeproject_kh);
		textWriteprojectBh = (TextView) findViewById(R.id.text_writeproject_bh);
		textWriteprojectLc = (TextView) findViewById(R.id.text_writeproject_lc);
		textWriteprojectStart = (TextView) findViewById(R.id.text_writeproject_start);
		textWriteprojectEnd = (TextView) findViewById(R.id.text_writeproject_end);
		llWriteprojectFzr = (LinearLayout) findViewById(R.id.ll_writeproject_fzr);
		llWriteprojectKh = (LinearLayout) findViewById(R.id.ll_writeproject_kh);
		llWriteprojectHt = (LinearLayout) findViewById(R.id.ll_writeproject_ht);
		llWriteprojectLc = (LinearLayout) findViewById(R.id.ll_writeproject_lc);
		llWriteprojectStart = (LinearLayout) findViewById(R.id.ll_writeproject_start);
		llWriteprojectEnd = (LinearLayout) findViewById(R.id.ll_writeproject_end);
		llWriteprojectDelete = (LinearLayout) findViewById(R.id.ll_writeproject_delete);
		llWriteprojectFinish = (LinearLayout) findViewById(R.id.ll_writeproject_finish);
		rlWriteProject = (RelativeLayout) findViewById(R.id.rl_write_project);
		llWriteprojectBottom = (LinearLayout) findViewById(R.id.ll_writeproject_bottom);
		imageRight = (ImageView) findViewById(R.id.image_right);
		svWriteproject = (ScrollView) findViewById(R.id.sv_writeproject);
		
		// Used only by upload. The other requests create their own FinalHttp.
		httpUtils = new HttpUtils(10000);
		// The start and end rows are wired here for both modes. checkIsNew then writes today's
		// date, or getEditProject overwrites the rows with the stored project dates.
		setTimes = new SetTimeUtils(llWriteprojectStart, llWriteprojectEnd, this, textWriteprojectStart, textWriteprojectEnd);
		setTimes.setProjectTime();
		topbarWriteproject.setOnTopbarClickListener(new SetTopBarListener());
		topbarWriteprojectNew.setOnTopbarClickListener(new SetTopBarNewListener());
		circleWriteproject.setOnClickListener(new SetImageListener());
		llWriteprojectKh.setOnClickListener(new SetKhListener());
		llWriteprojectHt.setOnClickListener(new SetHtListener());
		llWriteprojectLc.setOnClickListener(new SetLcListener());
		llWriteprojectDelete.setOnClickListener(new SetDeleteListener());
		llWriteprojectFinish.setOnClickListener(new SetFinishListener());
		// checkIsNew may start getEditProject, and checkBOrA may start getProjectFzr. Both are
		// asynchronous, so selectFzr runs after each reply and acts only once both have arrived.
		checkIsNew();
		
		checkBOrA();
	}
	
	/**
	 * Nothing happens when Constant.homeJsonObject is null. Otherwise credit_line "3" fetches the
	 * selectable list and attaches a picker. Any other value fills the row with the current user's
	 * rank_name and user_name and swaps the right-hand image.
	 */
	private void checkBOrA(){
		if(Constant.homeJsonObject != null){
			try {
				if(Constant.homeJsonObject.getJSONObject("body").getString("credit_line").equals("3")){
					getProjectFzr();
					setTimeUtil = new SetTimeUtils(llWriteprojectFzr, this, textWriteprojectFzr, arr);
					setTimeUtil.setProjectFzr();
				}else{
					textWriteprojectFzr.setText(Constant.homeJsonObject.getJSONObject("body").getString("rank_name")+"\t\t"+Constant.homeJsonObject.getJSONObject("body").getString("user_name"));
					imageRight.setImageResource(R.drawable.touming_right);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends func_name "add_user" with the device, address, version and user fields and fills
	 * fzrProjectArr and arr from body.person. Error "0" fills the list, error "2" logs the user
	 * out, and any other code shows a toast.
	 */
	private void getProjectFzr(){
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "add_user");
		loginPara.put("eq_id", AppUtils.getDeviceId(WriteProjectActivity.this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(WriteProjectActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", WriteProjectActivity.this));
		FinalHttp fh = new FinalHttp();
		fh.get("http://api.oa-manager.example/interface_app/project_interface.php", loginPara,
		 new AjaxCallBack<Object>() {
			 @Override
			 public void onFailure(Throwable t, int errorNo,
					 String strMsg) {
				 super.onFailure(t, errorNo, strMsg);
				 // The failure path posts its toast and the dialog close through runOnUiThread.
				 // The success path updates views directly.
				 runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ToastUtils.show(WriteProjectActivity.this, "网络错误");
						closeDialog();
					}
				});
			 }
			 @Override
			 public void onSuccess(Object t) {
				 super.onSuccess(t);
				 closeDialog();
				JSONObject resultUser;
				try {
					resultUser = new JSONObject(t.toString());
					if(resultUser.getString("error").equals("0")){
						fzrProjectArr = resultUser.getJSONObject("body").getJSONArray("person");
						// The first person is shown until another is picked (an edited project's
						// own person, once selectFzr finds it). An empty person array throws here
						// and is caught below, leaving arr empty.
						textWriteprojectFzr.setText(fzrProjectArr.getJSONObject(0).getString("rank_name")+"\t\t"+fzrProjectArr.getJSONObject(0).getString("user_name"));
						
						// Each label is user_name then rank_name, each wrapped in two tabs. For a
						// user "A" with rank "B" the label is "\t\tA\t\tB\t\t", a different order
						// from the rank-then-name text in the row.
						for(int i = 0; i < fzrProjectArr.length(); i++){
							
								try {
									arr.add("\t\t"+fzrProjectArr.getJSONObject(i).getString("user_name")+"\t\t"+fzrProjectArr.getJSONObject(i).getString("rank_name")+"\t\t");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							
						}
						selectFzr();
							
					}else if(resultUser.getString("error").equals("2")){
						// Error "2" starts a fresh task on LoginActivity, which clears the back
						// stack, then finishes this screen and wipes the stored preferences. The
						// getEditProject, upload and commitProject callbacks follow the same
						// pattern.
						Intent intent = new Intent(WriteProjectActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(WriteProjectActivity.this);
						ToastUtils.show(WriteProjectActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ToastUtils.show(WriteProjectActivity.this, "获取负责人失败");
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
	 * 编辑项目时负责人从项目原来的负责人那一行开始;负责人列表和项目信息两个回复都到了才找得到
	 */
	private void selectFzr() throws JSONException {
		// Returns early until both the list and the project's person id exist, so the first of the
		// two replies does nothing here and the second does the match.
		if (fzrProjectArr == null || fzrId == null) {
			return;
		}
		// The loop does not stop at a match, so if two entries share the user_id, the last one
		// sets the picker position and the row text.
		for (int i = 0; i < fzrProjectArr.length(); i++) {
			if (fzrProjectArr.getJSONObject(i).getString("user_id").equals(fzrId)) {
				setTimeUtil.setPosition(i);
				textWriteprojectFzr.setText(fzrProjectArr.getJSONObject(i).getString("rank_name")+"\t\t"+fzrProjectArr.getJSONObject(i).getString("user_name"));
			}
		}
	}
	
	/**
	 * 判断是新建还是编辑
	 */
	private void checkIsNew() {
		if(boss == 1){
			topbarWriteprojectNew.setVisibility(View.VISIBLE);
			llWriteprojectBottom.setVisibility(View.GONE);
			
			// Offsets the scroll view 48 dp from the top, converted to pixels by DensityUtils. The
			// bottom bar is hidden because its delete and finish actions send projectId, which is
			// -1 for a new project.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) svWriteproject.getLayoutParams();
			layoutParams.setMargins(0, DensityUtils.dp2px(WriteProjectActivity.this, 48), 0, 0);
			svWriteproject.setLayoutParams(layoutParams);
			
			// Both dates start as today. commitProject accepts a start of today but rejects an end
			// of today, so the user must change the end date before submitting.
			textWriteprojectStart.setText(getTime());
			textWriteprojectEnd.setText(getTime());
		}else{
			topbarWriteproject.setVisibility(View.VISIBLE);
			llWriteprojectBottom.setVisibility(View.VISIBLE);
			getEditProject();
		}
	}
	
	private String getPhotoFileName() {  
        Date date = new Date(System.currentTimeMillis());  
        // The quotes make PNG literal text, so the result looks like PNG_yyyyMMdd_HHmmss.png with
        // the current date and time.
        SimpleDateFormat sdf = new SimpleDateFormat("'PNG'_yyyyMMdd_HHmmss");  
        return sdf.format(date)+".png";  
    }
	
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // A DEL key-down is consumed here by returning true, so the activity does no further
         // handling of it.
         if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
    
             return true;
         }
         // Back never leaves at once. Only the positive button of the dialog calls finish, and the
         // negative one just closes the dialog.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
             new AlertDialog.Builder(WriteProjectActivity.this)
                     .setMessage("是否放弃此次编辑？")
                     .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                        	 finish();
                         }
                     })
                     .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                         }
                     }).create().show();
             return true;
         }
         // Other keys return false without calling super.onKeyDown.
         return false;
     }
	
	/**
	 * Builds a bottom sheet from alert_setphoto and anchors it at the bottom of rlWriteProject.
	 * Each button dismisses the sheet before starting the camera or the gallery.
	 */
	public void showPop() {
		LayoutInflater mInflater = LayoutInflater.from(WriteProjectActivity.this);
		View mainView = mInflater.inflate(R.layout.alert_setphoto, null);

		Button btnTakePhoto = (Button) mainView.findViewById(R.id.btn_take_photo);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetPhotoPop.dismiss();
				startCamera();
			}
		});

		Button btnCheckFromGallery = (Button) mainView.findViewById(R.id.btn_check_from_gallery);
		btnCheckFromGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetPhotoPop.dismiss();
				startPick();
			}
		});

		Button btnCancle = (Button) mainView.findViewById(R.id.btn_cancel);
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetPhotoPop.dismiss();
			}
		});

		mSetPhotoPop = new PopupWindow(WriteProjectActivity.this);
		// A background drawable together with setOutsideTouchable lets a tap outside the popup
		// dismiss it.
		mSetPhotoPop.setBackgroundDrawable(new BitmapDrawable());
		mSetPhotoPop.setFocusable(true);
		mSetPhotoPop.setTouchable(true);
		mSetPhotoPop.setOutsideTouchable(true);
		mSetPhotoPop.setContentView(mainView);
		mSetPhotoPop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mSetPhotoPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mSetPhotoPop.setAnimationStyle(R.style.bottomStyle);
		mSetPhotoPop.showAtLocation(rlWriteProject, Gravity.BOTTOM, 0, 0);
		mSetPhotoPop.update();

	}
	
	/**
	 * 调用相机拍照
	 */
	protected void startCamera() {
		 // EXTRA_OUTPUT tells the camera to write into tempFile, which the PHOTO_CARMERA branch
		 // then hands to the crop.
		 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		 intent.putExtra("camerasensortype", 2);  
		 intent.putExtra("autofocus", true); // 自动对焦  
		 intent.putExtra("fullScreen", false); // 非全屏  
		 intent.putExtra("showActionIcons", false);  
		 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile)); 
		 startActivityForResult(intent, PHOTO_CARMERA);  
	}
	
	protected void startPick() {
		// Opens an image picker over external media. The chosen item's Uri comes back as
		// data.getData() in the PHOTO_PICK branch.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, PHOTO_PICK);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_CARMERA:
			// The camera writes straight into tempFile through EXTRA_OUTPUT and returns no image
			// data, so the crop starts from the file, not from data; a cancelled camera starts no crop.
			if (resultCode == RESULT_OK) {
				startPhotoZoom(Uri.fromFile(tempFile), 300);
			}
			break;
		// There is no resultCode check here. A cancelled pick normally returns null data, which
		// skips the crop.
		case PHOTO_PICK:
			if (data != null) {
				startPhotoZoom(data.getData(), 300);
			}
			break;
		case PHOTO_CUT:
			// A null Intent from the crop ends the flow before anything is saved or uploaded.
			if (data != null) {
				setPicToView(data);
			}
			break;
		case KH:
			if (data != null) {
				String name = data.getStringExtra("name");
				// Picking a different customer empties the Bh text, because the Ht list is fetched
				// for a specific cId. For example, if cId is "5" and the pick returns "7", the old
				// contract is cleared. The first pick, with cId null, clears nothing.
				if (cId != null && !data.getStringExtra("id").equals(cId)) {
					textWriteprojectBh.setText("");
				}
				cId = data.getStringExtra("id");
				System.out.println("名字加id" + name + cId);
				textWriteprojectKh.setText(name);
			}
			break;
		case HT:
			if (data != null) {
				// Only the contract name is kept. Its text is what commitProject later sends as
				// agreement_code1.
				htName = data.getStringExtra("name");
				textWriteprojectBh.setText(htName);
			}
			break;
		case LC:
			if (data != null) {
				String name = data.getStringExtra("name");
				// lcId may stay null if no Lc is picked. String concatenation in commitProject
				// then sends the text "null" as process_id1.
				lcId = data.getStringExtra("lcId");
				textWriteprojectLc.setText(name);
			}
			break;
		}
		// super is called after every branch, including unknown request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * size sets both output sides, so 300 gives a 300 by 300 square, matching the 1:1 aspect
	 * extras.
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", true);

		// aspectX aspectY 是宽高的比例，这里设置的是正方形（长宽比为1:1）
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		// return-data asks the crop to put the bitmap into the result extras under "data", where
		// setPicToView reads it.
		intent.putExtra("return-data", true);
		// The cropped result arrives in the PHOTO_CUT branch of onActivityResult.
		startActivityForResult(intent, PHOTO_CUT);
	}
	
	/**
	 * Missing extras, or a missing "data" bitmap, end the flow with no preview change and no
	 * upload.
	 */
	private void setPicToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap bmp = extras.getParcelable("data");
			if (bmp == null) {// 裁剪没有返回图片
				return;
			}
			// The preview changes before the upload finishes, so it can show an image whose upload
			// later fails while imagePath keeps its earlier value.
			circleWriteproject.setImageBitmap(bmp);
			saveCropPic(bmp);
			Log.i("MainActivity", tempFile.getAbsolutePath());
		}
	}

	private void saveCropPic(Bitmap bmp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 80 has no effect on the bytes.
		bmp.compress(Bitmap.CompressFormat.PNG, 80, baos);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempFile);
			fos.write(baos.toByteArray());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// upload sits in the finally block, so it runs whether or not the write to tempFile
			// succeeded.
			try {
				if (baos != null)
					baos.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 上传
			upload();
		}
	}


	/**
	 * Sends a multipart POST with the "upload_img" function and tempFile as the "image" part. On
	 * error "0" it stores body.pic_url in imagePath, which commitProject sends as logo1.
	 */
	protected void upload() {
		showDialog();
		RequestParams params = new RequestParams();
		params.addBodyParameter("func_name", "upload_img");
		params.addBodyParameter("eq_id", AppUtils.getDeviceId(WriteProjectActivity.this));
		params.addBodyParameter("ip", AppUtils.getIpAddress());
		params.addBodyParameter("appver", AppUtils.getVersion(WriteProjectActivity.this));
		params.addBodyParameter("platform", "android");
		params.addBodyParameter("user_id", PrefUtils.getString("userId", "", WriteProjectActivity.this));
		params.addBodyParameter("image", tempFile);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://api.oa-manager.example/interface_app/project_interface.php",
				params, new RequestCallBack<String>(){

					@Override
					public void onFailure(HttpException e, String msg) {
						ToastUtils.show(WriteProjectActivity.this, "头像修改失败");
						closeDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						closeDialog();
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if(jsonObject.getString("error").equals("0")){
								imagePath = jsonObject.getJSONObject("body").getString("pic_url");
								ToastUtils.show(WriteProjectActivity.this, "头像修改成功");
							}else if(jsonObject.getString("error").equals("2")){
								Intent intent = new Intent(WriteProjectActivity.this, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(WriteProjectActivity.this);
								ToastUtils.show(WriteProjectActivity.this, "您的账号已在别处登录,请重新登录");
							}else{
								ToastUtils.show(WriteProjectActivity.this, "头像修改失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		});
	}

	private class SetImageListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			showPop();
		}
		
	}
	
	private class SetFzrListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
		}
	}
	
	/**
	 * Opens the customer list. The chosen name and id come back in the KH branch.
	 */
	private class SetKhListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WriteProjectActivity.this, KhListActivity.class);
			startActivityForResult(intent, KH);
		}
	}
	
	private class SetHtListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// A contract can only be chosen after a customer, because the list activity needs cId.
			if (cId == null) {
				ToastUtils.show(WriteProjectActivity.this, "请先选择所属客户");
			}else{
				Intent intent = new Intent(WriteProjectActivity.this, HtListActivity.class);
				intent.putExtra("cId", cId);
				startActivityForResult(intent, HT);
			}
		}
	}
	
	private class SetLcListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// isWrite is passed as true to LcListActivity. The result returns name and lcId to the
			// LC branch.
			Intent intent = new Intent(WriteProjectActivity.this, LcListActivity.class);
			intent.putExtra("isWrite", true);
			startActivityForResult(intent, LC);
		}
	}
	
	private class SetDeleteListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Delete and finish open the same activity and differ only in "type", 0 here and 1 in
			// SetFinishListener, each with the current projectId.
			Intent intent = new Intent(WriteProjectActivity.this, FinshProjectActivity.class);
			intent.putExtra("type", 0);
			intent.putExtra("projectId", projectId);
			startActivity(intent);
		}
	}
	
	private class SetFinishListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WriteProjectActivity.this, FinshProjectActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("projectId", projectId);
			startActivity(intent);
		}
	}
	
	/**
	 * Used with the edit-mode bar. It behaves the same as SetTopBarNewListener: left asks for
	 * confirmation before finishing, and right submits.
	 */
	private class SetTopBarListener implements Topbar.topbarCilkListener{

		@Override
		public void leftClick() {
			new AlertDialog.Builder(WriteProjectActivity.this)
            .setMessage("是否放弃此次编辑？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {finish();}
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
            }).create().show();
		}

		@Override
		public void rightClick() {
			commitProject();
		}
	}
	
	private class SetTopBarNewListener implements Topbar.topbarCilkListener{

		@Override
		public void leftClick() {
			new AlertDialog.Builder(WriteProjectActivity.this)
            .setMessage("是否放弃此次编辑？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {finish();}
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
            }).create().show();
		}

		@Override
		public void rightClick() {
			commitProject();
		}
		
	}
	
	/**
	 * 提交项目
	 */
	private void commitProject() {
		// The checks run in order, and the first one that fails shows its own toast and stops.
		// Empty Lc text is allowed, and the description is checked after Lc.
		if (imagePath == null) {
			ToastUtils.show(WriteProjectActivity.this, "请上传项目logo");
		}else if(TextUtils.isEmpty(etWriteprojectName.getText().toString())){
			ToastUtils.show(WriteProjectActivity.this, "项目名称不允许为空");
		}else if(TextUtils.isEmpty(textWriteprojectKh.getText().toString())){
			ToastUtils.show(WriteProjectActivity.this, "请选择所属客户");
		}else if(TextUtils.isEmpty(textWriteprojectBh.getText().toString())){
			ToastUtils.show(WriteProjectActivity.this, "请选择合同编号");
		}else{
			if (TextUtils.isEmpty(textWriteprojectLc.getText().toString())) {
				textWriteprojectLc.setText("");
			}
			if(TextUtils.isEmpty(etWriteprojectContent.getText().toString())){
				ToastUtils.show(WriteProjectActivity.this, "项目描述不允许为空");
			}else{
				//判断时间
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
				Date thisDate = null;
				Date afterDate = null;
				try {
					// Worked cases with today D: start D and end D+3 passes. Start D and end D is
					// rejected because the end equals today. Start D+5 and end D+2 is rejected
					// because the start is after the end. A start before D is rejected because it
					// falls before now.
					thisDate = df.parse(textWriteprojectStart.getText().toString());
					afterDate = df.parse(textWriteprojectEnd.getText().toString());
					if (!textWriteprojectStart.getText().toString().equals(df.format(new Date()))) {
						// A start of today is skipped by the check above, because its parsed
						// midnight is already before new Date() and would otherwise always fail.
						if (thisDate.before(new Date())) {
							ToastUtils.show(WriteProjectActivity.this, "项目起始时间必须大于当前时间");
							return;
						}
					}
					if(textWriteprojectEnd.getText().toString().equals(df.format(new Date()))){
						ToastUtils.show(WriteProjectActivity.this, "起始时间必须小于结束时间");
						return;
					}
					// Equal start and end dates other than today pass this check, because after is
					// strict.
					if (thisDate.after(afterDate)) {
						ToastUtils.show(WriteProjectActivity.this, "起始时间必须小于结束时间");
						return;
					}
				} catch (ParseException e1) {
					e1.printStackTrace();
					System.out.println("\u51fa\u73b0\u5f02\u5e38\u4e86\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
				}
				// The row text is rank, tabs, then name. rank_name1 takes the text before the
				// first tab, and person_name1 takes the rest, trimmed. For example, "R\t\tN" gives
				// "R" and "N".
				String str = textWriteprojectFzr.getText().toString();
				showDialog();
				AjaxParams loginPara = new AjaxParams();
				// The function name depends only on projectId, which getEditProject has replaced
				// with the server id in edit mode.
				if (projectId == -1) {
					loginPara.put("func_name", "insert");
				}else{
					loginPara.put("func_name", "update");
				}
				loginPara.put("eq_id", AppUtils.getDeviceId(WriteProjectActivity.this));
				loginPara.put("ip", AppUtils.getIpAddress());
				loginPara.put("appver", AppUtils.getVersion(WriteProjectActivity.this));
				loginPara.put("platform", "android");
				loginPara.put("user_id", PrefUtils.getString("userId", "", WriteProjectActivity.this));
				try {
					// Credit line "3" reads the row picked in setTimeUtil, which is only created in
					// checkBOrA when credit_line is "3". Every other value has no picker: a new
					// project gets the current user, an edited one keeps the person getEditProject
					// loaded.
					if (!Constant.homeJsonObject.getJSONObject("body").getString("credit_line").equals("3")) {
						try {
							// fzrId is already set in edit mode, so this fallback fills rank_id
							// and fzrId from the current user only when nothing was loaded.
							if (fzrId == null) {
								rank_id = Constant.homeJsonObject.getJSONObject("body").getString("user_rank");
								fzrId = PrefUtils.getString("userId", "", WriteProjectActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// The picker position indexes fzrProjectArr directly. An index with no
						// entry throws, which is caught below, and the old fzrId and rank_id are
						// kept.
						position = setTimeUtil.getPosition();
						try {
							rank_id = fzrProjectArr.getJSONObject(position).getString("rank_id");
							fzrId = fzrProjectArr.getJSONObject(position).getString("user_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// 名称和描述由用户输入，需转义后再拼入JSON
				if (projectId == -1) {
					// Every value except name and description is concatenated raw between quotes.
					// The keys all end in "1", and a null field becomes the literal text "null".
					loginPara.put("arguments","{\"logo1\":\""+imagePath+"\",\"name1\":"+JSONObject.quote(etWriteprojectName.getText().toString())+",\"person_id1\":\""+fzrId+"\",\"customer1\":\""+cId+"\",\"agreement_code1\":\""+textWriteprojectBh.getText().toString()+
							"\",\"process_id1\":\""+lcId+"\",\"rank1\":\""+rank_id+
							"\",\"desc1\":"+JSONObject.quote(etWriteprojectContent.getText().toString())+",\"start1\":\""+textWriteprojectStart.getText().toString()+"\",\"end1\":\""+textWriteprojectEnd.getText().toString()
							+"\",\"rank_name1\":\""+str.substring(0, str.indexOf("\t")).trim()+"\",\"person_name1\":\""+str.substring(str.indexOf("\t"), str.length()).trim()+"\",\"customer_name1\":\""+textWriteprojectKh.getText().toString()
							+"\",\"process_name1\":\""+textWriteprojectLc.getText().toString()+"\"}");
				}else{
					// The same payload as insert, with project_id1 added so the server knows which
					// project to update.
					loginPara.put("arguments","{\"logo1\":\""+imagePath+"\",\"name1\":"+JSONObject.quote(etWriteprojectName.getText().toString())+",\"person_id1\":\""+fzrId+"\",\"customer1\":\""+cId+"\",\"agreement_code1\":\""+textWriteprojectBh.getText().toString()+
							"\",\"process_id1\":\""+lcId+"\",\"rank1\":\""+rank_id+
							"\",\"desc1\":"+JSONObject.quote(etWriteprojectContent.getText().toString())+",\"start1\":\""+textWriteprojectStart.getText().toString()+"\",\"end1\":\""+textWriteprojectEnd.getText().toString()
							+"\",\"rank_name1\":\""+str.substring(0, str.indexOf("\t")).trim()+"\",\"person_name1\":\""+str.substring(str.indexOf("\t"), str.length()).trim()+"\",\"customer_name1\":\""+textWriteprojectKh.getText().toString()
							+"\",\"process_name1\":\""+textWriteprojectLc.getText().toString()+"\",\"project_id1\":\""+projectId+"\"}");
				}
				FinalHttp fh = new FinalHttp();
				fh.get("http://api.oa-manager.example/interface_app/project_interface.php", loginPara,
				 new AjaxCallBack<Object>() {
					 @Override
					 public void onFailure(Throwable t, int errorNo,
							 String strMsg) {
						 super.onFailure(t, errorNo, strMsg);
						 ToastUtils.show(WriteProjectActivity.this, "网络错误");
						 closeDialog();
					 }
					 @Override
					 public void onSuccess(Object t) {
						 super.onSuccess(t);
						 closeDialog();
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(t.toString());
							// Only error "0" closes the form. Any other code keeps the entered
							// data on screen.
							if(jsonObject.getString("error").equals("0")){
								ToastUtils.show(WriteProjectActivity.this, "发布成功");
								finish();
							}else if(jsonObject.getString("error").equals("2")){
								Intent intent = new Intent(WriteProjectActivity.this, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(WriteProjectActivity.this);
								ToastUtils.show(WriteProjectActivity.this, "您的账号已在别处登录,请重新登录");
							}else{
								ToastUtils.show(WriteProjectActivity.this, "发布失败");
							}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						 System.out.println(t.toString());
					 }
					});
			}
		}
	}
	
	/**
	 * Sends func_name "edit" with project_id1 and fills every field from body.project[0]. It also
	 * sets the ids, rank and logo URL that commitProject needs, so an unchanged edit can be
	 * resubmitted without a new upload.
	 */
	private void getEditProject() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "edit");
		loginPara.put("eq_id", AppUtils.getDeviceId(WriteProjectActivity.this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(WriteProjectActivity.this));
		loginPara.put("platform", "android");
		loginPara.put(
				"user_id",
				PrefUtils.getString("userId", "",
						WriteProjectActivity.this));
		loginPara.put("arguments","{\"project_id1\":\""+projectId+"\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://api.oa-manager.example/interface_app/project_interface.php", loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(WriteProjectActivity.this, "网络错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						JSONObject jsonObject;
						try {
							System.out.println(t.toString());
							jsonObject = new JSONObject(t.toString());
							// After the logout branch the code still reads body.project. If that
							// is missing, the JSONException is caught below.
							if(jsonObject.getString("error").equals("2")){
								Intent intent = new Intent(WriteProjectActivity.this, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(WriteProjectActivity.this);
								ToastUtils.show(WriteProjectActivity.this, "您的账号已在别处登录,请重新登录");
							}
							JSONArray projectArr = jsonObject.getJSONObject("body").getJSONArray("project");
							if (jsonObject.getString("error").equals("0")) {
								
								bitmapUtils.display(circleWriteproject, projectArr.getJSONObject(0).getString("logo"), R.drawable.project_logo);
								etWriteprojectName.setText(projectArr.getJSONObject(0).getString("name"));
								textWriteprojectFzr.setText(projectArr.getJSONObject(0).getString("rank_name")+"\t\t"+projectArr.getJSONObject(0).getString("person_name"));
								textWriteprojectKh.setText(projectArr.getJSONObject(0).getString("customer_name"));
								textWriteprojectBh.setText(projectArr.getJSONObject(0).getString("agreement_code"));
								textWriteprojectLc.setText(projectArr.getJSONObject(0).getString("process_name"));
								// Appending "000" multiplies the stored stamp text by 1000 before
								// TimeUtils.stampToDate, so "1000" becomes "1000000".
								textWriteprojectStart.setText(TimeUtils.stampToDate(projectArr.getJSONObject(0).getString("start_time")+"000"));
								textWriteprojectEnd.setText(TimeUtils.stampToDate(projectArr.getJSONObject(0).getString("end_time")+"000"));
								etWriteprojectContent.setText(projectArr.getJSONObject(0).getString("description"));
								// Overwrites the id from the Intent with the server's value, which
								// commitProject sends as project_id1.
								projectId = projectArr.getJSONObject(0).getInt("id");
								cId = projectArr.getJSONObject(0).getString("customer_id");
								lcId = projectArr.getJSONObject(0).getString("process_id");
								fzrId = projectArr.getJSONObject(0).getString("person_id");
								rank_id = projectArr.getJSONObject(0).getString("rank_id");
								imagePath = projectArr.getJSONObject(0).getString("logo");
								// Picks up the loaded person once fzrProjectArr exists. If the
								// list has not arrived yet, the getProjectFzr reply makes the same
								// call.
								selectFzr();
								String str = textWriteprojectFzr.getText().toString();
								System.out.println("{\"logo1\":\""+imagePath+"\",\"name1\":\""+etWriteprojectName.getText().toString()+"\",\"person_id1\":\""+fzrId+"\",\"customer1\":\""+cId+"\",\"agreement_code1\":\""+textWriteprojectBh.getText().toString()+
										"\",\"process_id1\":\""+lcId+"\",\"rank1\":\""+rank_id+
										"\",\"desc1\":\""+etWriteprojectContent.getText().toString()+"\",\"start1\":\""+textWriteprojectStart.getText().toString()+"\",\"end1\":\""+textWriteprojectEnd.getText().toString()
										+"\",\"person_name1\":\""+str.substring(0, str.indexOf("\t")).trim()+"\",\"rank_name1\":\""+str.substring(str.indexOf("\t"), str.length()).trim()+"\",\"customer_name1\":\""+textWriteprojectKh.getText().toString()
										+"\",\"process_name1\":\""+textWriteprojectLc.getText().toString()+"\"}");
								System.out.println("项目id是不是6："+projectId);
							} else {
								ToastUtils.show(WriteProjectActivity.this,
										"获取项目信息失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * Returns today in the yyyy-MM-dd pattern that commitProject parses and compares against.
	 */
	private String getTime(){
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		return fmt.format(new Date());
	}
	
}
