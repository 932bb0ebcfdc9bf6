/*
 * Home screen that shows the signed-in user's profile, today's date and a to-do count, and sends
 * taps on each tile to a feature screen. On create it registers the device with the push service
 * under the device id and binds the views. It then either renders the profile JSON cached in
 * Constant.homeJsonObject or fetches that profile first. Tapping the avatar leads through a camera
 * or gallery activity and then a crop activity, and the cropped bitmap is saved to tempFile and
 * posted as the new avatar. Every server call sends the same device, ip, version, platform and
 * stored userId fields.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.IntentUtils;
import com.galvetia.oamanager.util.NetCacheUtils;
import com.galvetia.oamanager.util.PrefUtils;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
public class HomeActivity extends BaseActivity {
	private LinearLayout llHomeTask;
	private LinearLayout llHomeLog;
	private TextView textHomeUpdate;
	private TextView textHomeDate;
	private TextView textHomeWeek;
	private TextView textHomeDepartment;
	private TextView textHomePerson;
	private TextView textHomeBack;
	private LinearLayout llHomeSp;
	private LinearLayout llHomeAnn;
	private LinearLayout llHomeFile;
	private TextView homeMessageNum;
	private LinearLayout llHomeProject;
	private Topbar topbar;
	private ImageView imageHomeHead; // 头像
	/**
	 * Built in onCreate and used only by upload for the multipart POST; the GET requests each
	 * create their own FinalHttp instead.
	 */
	private HttpUtils httpUtils;
	/**
	 * 当前界面跟布局
	 */
	private LinearLayout llHome;

	/**
	 * 地址薄
	 */
	private LinearLayout llHomeAddress;
	/**
	 * 选择头像的弹窗
	 */
	private PopupWindow mSetPhotoPop;
	/**
	 * 消息
	 */
	private LinearLayout llHomeMessage;
	/**
	 * 拍照
	 */
	private static final int PHOTO_CARMERA = 1;

	/**
	 * 相册选取
	 */
	private static final int PHOTO_PICK = 2;

	/**
	 * 剪切
	 */
	private static final int PHOTO_CUT = 3;
	/**
	 * 显示小圆点
	 */
	private ImageView imageHomeCircle;

	/**
	 * 临时文件
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(),
			getPhotoFileName());

	/**
	 * Called once, from the tempFile field initializer when the activity object is constructed, so
	 * one file name serves every capture in this activity. The quoted 'PNG' is literal text, so a
	 * time of 14:05:09 gives a name ending in _140509.png.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("'PNG'_yyyyMMdd_HHmmss");
		return sdf.format(date) + ".png";
	}

	/**
	 * Parallel arrays: entry i of image belongs with entry i of text, so both must keep six
	 * entries in the same order.
	 */
	private int[] image = new int[] { R.drawable.mission, R.drawable.journal,
			R.drawable.approval, R.drawable.notice, R.drawable.file,
			R.drawable.file };

	private int[] text = new int[] { R.string.home_gv_rw, R.string.home_gv_rz,
			R.string.home_gv_sp, R.string.home_gv_gg, R.string.home_gv_wj,
			R.string.home_gv_xm };

	private Bitmap head;
	private GridView gvHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		/**
		 * 极光推送
		 */
		JPushInterface.setDebugMode(true);
		// The alias is the device id, the same value sent as eq_id in every request below; the
		// alias callback ignores its result.
		JPushInterface.init(this);
		Constant.isMessage = true;
		JPushInterface.setAlias(this, AppUtils.getDeviceId(this),
				new TagAliasCallback() {
					@Override
					public void gotResult(int arg0, String arg1, Set<String> arg2) {

					}
				});
		initView();
		// Created after initView, which is safe because only upload uses it, and upload runs only
		// after the user finishes picking and cropping a photo.
		httpUtils = new HttpUtils(10000);
		// A true "isMessage" extra (default false) opens MessageActivity straight away, leaving
		// this home screen underneath it.
		boolean isMessage = getIntent().getBooleanExtra("isMessage", false);
		if (isMessage) {
			IntentUtils.startActivity(this, MessageActivity.class);
		}
	}

	/**
	 * Must run after setContentView because every lookup reads from that layout. It binds views,
	 * fills the date and weekday once, attaches the tile listeners and then loads the profile.
	 */
	private void initView() {
		imageHomeCircle = (ImageView) findViewById(R.id.image_home_circle);
		textHomeDate = (TextView) findViewById(R.id.text_home_date);
		textHomeDate.setText(getTime());
		textHomeWeek = (TextView) findViewById(R.id.text_home_week);
		textHomeWeek.setText(getWeek());
		textHomeDepartment = (TextView) findViewById(R.id.text_home_department);
		textHomePerson = (TextView) findViewById(R.id.text_home_person);
		textHomeUpdate = (TextView) findViewById(R.id.text_home_update);
		textHomeBack = (TextView) findViewById(R.id.text_home_back);
		homeMessageNum = (TextView) findViewById(R.id.home_message_num);
		llHomeAddress = (LinearLayout) findViewById(R.id.ll_home_address);
		llHomeProject = (LinearLayout) findViewById(R.id.ll_home_project);
		llHomeTask = (LinearLayout) findViewById(R.id.ll_home_task);
		llHomeLog = (LinearLayout) findViewById(R.id.ll_home_log);
		llHomeSp = (LinearLayout) findViewById(R.id.ll_home_sp);
		llHomeAnn = (LinearLayout) findViewById(R.id.ll_home_ann);
		llHomeFile = (LinearLayout) findViewById(R.id.ll_home_file);
		/**
		 * 项目
		 */
		llHomeProject.setOnClickListener(new ProjectListener());
		/**
		 * 任务
		 */
		llHomeTask.setOnClickListener(new TaskListener());
		/**
		 * 日志
		 */
		llHomeLog.setOnClickListener(new LogListener());
		/**
		 * 审批
		 */
		llHomeSp.setOnClickListener(new SpListener());
		/**
		 * 公告
		 */
		llHomeAnn.setOnClickListener(new AnnListener());
		/**
		 * 文件
		 */
		llHomeFile.setOnClickListener(new FileListener());
		// 头像
		imageHomeHead = (ImageView) findViewById(R.id.image_home_head);
		imageHomeHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹出框
				showPop();
			}
		});
		/**
		 * 消息
		 */
		llHomeMessage = (LinearLayout) findViewById(R.id.ll_home_message);
		llHomeMessage.setOnClickListener(new SeeMessage());
		topbar = (Topbar) findViewById(R.id.topbar_home);
		topbar.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
			}
		});
		textHomeUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.startActivity(HomeActivity.this,
						UpdatePassActivity.class);
			}
		});
		textHomeBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		// Anchor view for the avatar popup in showPop, so it must be bound before the user can tap
		// the avatar.
		llHome = (LinearLayout) findViewById(R.id.ll_home);

		// The profile lives in a static field, so a later HomeActivity can reuse it without a
		// request. Until it is set, the log, task, approval and notice tiles ignore taps.
		if (Constant.homeJsonObject != null) {
			System.out.println("主页的的设置信息");
			setUserInfo();
		} else {
			System.out.println("主页的的获取设置信息");
			loginDefult();
		}
		/**
		 * 跳转到地址薄
		 */
		llHomeAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.startActivity(HomeActivity.this,
						AddressBookActivity.class);
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs after onCreate and on every return to this screen, so the to-do count is refreshed
		// each time another screen closes.
		super.onResume();
		getMessageList();
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		// Sends func_name logout with the shared request fields. Error "0" clears preferences and
		// replaces this screen with the login screen. Error "2" does the same but with NEW_TASK
		// and CLEAR_TASK, which drops the whole back stack, and also shows a notice. Any other
		// code shows a failure toast and stays here.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "logout");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/index.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The toast and the dialog are UI work, so they are posted to the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(HomeActivity.this, "请连接网络后退出");
						closeDialog();
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				System.out.println(t.toString());
				try {
					JSONObject logout = new JSONObject(t.toString());
					if (logout.getString("error").equals("0")) {
						PrefUtils.clear(HomeActivity.this);
						IntentUtils.startActivityAndFinish(HomeActivity.this,
								LoginActivity.class);
					} else if (logout.getString("error").equals("2")) {

						// Login is started before finish so the task is never left without an
						// activity, and preferences are cleared afterwards so the next screen
						// starts without a stored userId.
						Intent intent = new Intent(HomeActivity.this,
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						HomeActivity.this.finish();
						PrefUtils.clear(HomeActivity.this);
						ToastUtils.show(HomeActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(HomeActivity.this, "退出失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 代办消息的点击事件
	 * 
	 */
	private class SeeMessage implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			IntentUtils.startActivity(HomeActivity.this, MessageActivity.class);
		}

	}

	/**
	 * 用户头像
	 */
	private void setUserInfo() {
		// Reads headimgurl, rank_name, tag and user_name from body, and callers invoke it only
		// once Constant.homeJsonObject is set. The avatar load starts first, so a missing
		// rank_name aborts before either text view changes. For example, tag "A" and user_name "B"
		// display as "A | B".
		NetCacheUtils mNetUtils = new NetCacheUtils(false);
		try {
			mNetUtils
					.getBitmapFromNet(
							imageHomeHead,
							Constant.homeJsonObject.getJSONObject("body")
									.getString("headimgurl"));
			textHomeDepartment.setText(Constant.homeJsonObject
					.getJSONObject("body").getString("rank_name"));
			textHomePerson.setText(Constant.homeJsonObject
					.getJSONObject("body").getString("tag")
					+ " | "
					+ Constant.homeJsonObject.getJSONObject("body").getString(
							"user_name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 选择头像的弹窗
	 */
	public void showPop() {

		// A new popup is inflated on every tap. Each button dismisses through mSetPhotoPop, which
		// by the time of the click refers to the popup just built below.
		View mainView = LayoutInflater.from(this).inflate(
				R.layout.alert_setphoto_menu_layout, null);

		Button btnTakePhoto = (Button) mainView.findViewById(R.id.btn_take_photo);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetPhotoPop.dismiss();
				startCamera();
			}
		});

		Button btnCheckFromGallery = (Button) mainView
				.findViewById(R.id.btn_check_from_gallery);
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

		mSetPhotoPop = new PopupWindow(this);
		// A background drawable together with focus and outside touch lets taps outside the popup
		// close it.
		mSetPhotoPop.setBackgroundDrawable(new BitmapDrawable());
		mSetPhotoPop.setFocusable(true);
		mSetPhotoPop.setTouchable(true);
		mSetPhotoPop.setOutsideTouchable(true);
		mSetPhotoPop.setContentView(mainView);
		mSetPhotoPop.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		mSetPhotoPop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		mSetPhotoPop.setAnimationStyle(R.style.bottomStyle);
		// Shown full width at the bottom of the root layout and sized to its content.
		mSetPhotoPop.showAtLocation(llHome, Gravity.BOTTOM, 0, 0);
		mSetPhotoPop.update();
	}

	/*
	 * 拍照上传
	 */
	protected void startCamera() {
		// 调用系统的拍照功能
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("camerasensortype", 2);
		// 对焦
		intent.putExtra("autofocus", true);
		// 全屏
		intent.putExtra("fullScreen", false);
		intent.putExtra("showActionIcons", false);
		// 拍照后保存图片到指定路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		// EXTRA_OUTPUT makes the camera write the full image to tempFile, so the result handler
		// reads the photo from tempFile rather than from the returned intent.
		startActivityForResult(intent, PHOTO_CARMERA);

	}

	/**
	 * 从相册选取
	 */
	protected void startPick() {
		// The picked image comes back as a content uri in data.getData().
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, PHOTO_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests chain like this: camera or gallery, then crop, then display and upload. The
		// camera branch tests resultCode because with EXTRA_OUTPUT the returned intent may carry
		// no data. The pick and crop branches test for null data, so a cancel that returns nothing
		// is ignored. Example: camera returns RESULT_OK, startPhotoZoom(tempFile uri, 300) runs,
		// the crop returns under PHOTO_CUT and setPicToView runs.
		switch (requestCode) {
		case PHOTO_CARMERA:
			if (resultCode == RESULT_OK) {// 取消拍照时不裁剪
			    startPhotoZoom(Uri.fromFile(tempFile), 300);
			}
			break;
		case PHOTO_PICK:
			if (data != null){
			    startPhotoZoom(data.getData(), 300);
			}
			break;
		case PHOTO_CUT:
			if(data != null) {
			    setPicToView(data);
			}
			break;
		}

		// The superclass is still called for every request code, including ones not handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startPhotoZoom(Uri uri, int size) {

		// Asks for a square crop of size by size pixels, 300 by 300 as called above. With
		// return-data set, the cropped bitmap comes back in the result extras under "data", where
		// setPicToView reads it.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", true);

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, PHOTO_CUT);
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		// With no extras or no "data" bitmap nothing changes and nothing is uploaded. Otherwise
		// the bitmap is shown before saving, so the avatar view updates even when the upload later
		// fails.
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap bmp = bundle.getParcelable("data");
			if (bmp == null) {// 裁剪没有返回图片
				return;
			}
			imageHomeHead.setImageBitmap(bmp);
			saveCropPic(bmp);
			Log.i("MainActivity", tempFile.getAbsolutePath());
		}
	}

	/**
	 * 把裁剪后的图片写入临时文件并上传
	 * 
	 * @param bmp
	 */
	private void saveCropPic(Bitmap bmp) {
		// The crop is encoded as PNG in memory and then overwrites tempFile, which may hold the
		// camera photo. A write error is only logged, and the upload still runs with whatever
		// tempFile holds.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 80, baos);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempFile);
			fos.write(baos.toByteArray());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null)
					baos.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs after the finally block, so the file is flushed and closed before it is read for
		// sending.
		upload();
	}

	/**
	 * 上传图片
	 */
	protected void upload() {
		// Multipart POST with the image file under "image" and the same request fields and error
		// codes as logout. Error "0" reports success, and "2" sends the user back to a fresh login
		// task.
		showDialog();
		RequestParams params = new RequestParams();
		params.addBodyParameter("func_name", "set_user_headimg");
		params.addBodyParameter("eq_id", AppUtils.getDeviceId(this));
		params.addBodyParameter("ip", AppUtils.getIpAddress());
		params.addBodyParameter("appver", AppUtils.getVersion(this));
		params.addBodyParameter("platform", "android");
		params.addBodyParameter("user_id", PrefUtils.getString("userId", "",
				this));
		params.addBodyParameter("image", tempFile);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://oa.example/interface_app/index.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String msg) {
						ToastUtils.show(HomeActivity.this, "头像修改失败");
						closeDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						closeDialog();
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.getString("error").equals("0")) {
								ToastUtils.show(HomeActivity.this, "头像修改成功");
							} else if (jsonObject.getString("error").equals(
									"2")) {
								Intent intent = new Intent(HomeActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								HomeActivity.this.finish();
								PrefUtils.clear(HomeActivity.this);
								ToastUtils.show(HomeActivity.this,
										"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(HomeActivity.this, "头像修改失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 日志的点击事件
	 */
	private class LogListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Routes by body.credit_line: "0" opens LogActivity, "1" LogBActivity and "3"
			// LogAManagerActivity. Any other value, a missing key or a null profile leaves the
			// screen as it is.
			if (Constant.homeJsonObject != null) {
				try {
					String credit_line = Constant.homeJsonObject
							.getJSONObject("body").getString("credit_line");
					if (credit_line.equals("0")) {
						IntentUtils.startActivity(HomeActivity.this,
								LogActivity.class);
					} else if (credit_line.equals("1")) {
						IntentUtils.startActivity(HomeActivity.this,
								LogBActivity.class);
					} else if (credit_line.equals("3")) {
						IntentUtils.startActivity(HomeActivity.this,
								LogAManagerActivity.class);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 任务的点击事件
	 */
	private class TaskListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Every accepted value opens TaskAActivity and passes the credit_line as the int extra
			// "userId", so "3" passes 3. Values other than "0", "1" and "3" open nothing.
			if (Constant.homeJsonObject != null) {
				try {
					String credit_line = Constant.homeJsonObject
							.getJSONObject("body").getString("credit_line");
					if (credit_line.equals("0")) {
						Intent intent = new Intent(HomeActivity.this,
								TaskAActivity.class);
						intent.putExtra("userId", 0);
						startActivity(intent);
					} else if (credit_line.equals("1")) {
						Intent intent = new Intent(HomeActivity.this,
								TaskAActivity.class);
						intent.putExtra("userId", 1);
						startActivity(intent);
					} else if (credit_line.equals("3")) {
						Intent intent = new Intent(HomeActivity.this,
								TaskAActivity.class);
						intent.putExtra("userId", 3);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 审批的点击事件
	 */
	private class SpListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Same credit_line routing as the log tile: "0" opens ReplyCActivity, "1"
			// ReplyBActivity and "3" ReplyAActivity.
			if (Constant.homeJsonObject != null) {
				try {
					String credit_line = Constant.homeJsonObject
							.getJSONObject("body").getString("credit_line");
					if (credit_line.equals("0")) {
						IntentUtils.startActivity(HomeActivity.this,
								ReplyCActivity.class);
					} else if (credit_line.equals("1")) {
						IntentUtils.startActivity(HomeActivity.this,
								ReplyBActivity.class);
					} else if (credit_line.equals("3")) {
						IntentUtils.startActivity(HomeActivity.this,
								ReplyAActivity.class);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 公告的点击事件
	 */
	private class AnnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (Constant.homeJsonObject != null) {
				try {
					// Only is_notice "1" opens the manager screen. Any other string opens
					// AnniuncementActivity, while a missing key lands in the catch and opens
					// nothing.
					if (Constant.homeJsonObject.getJSONObject("body")
							.getString("is_notice").equals("1")) {
						IntentUtils.startActivity(HomeActivity.this,
								ManagerAnnouncementActivity.class);
					} else {
						IntentUtils.startActivity(HomeActivity.this,
								AnniuncementActivity.class);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 文件的点击事件
	 */
	private class FileListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			IntentUtils.startActivity(HomeActivity.this, FileActivity.class);
		}
	}

	/**
	 * 项目的点击事件
	 */
	private class ProjectListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			IntentUtils.startActivity(HomeActivity.this, ProjectActivity.class);
		}
	}

	/**
	 * 当用户信息丢失时重新获取
	 */
	private void loginDefult() {
		// Fetches get_userinfo. On error "0" it keeps the whole response in the static
		// Constant.homeJsonObject and then renders it, and the routing listeners above read that
		// same object.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_userinfo");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/index.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(HomeActivity.this, "网络错误,请检查");
						closeDialog();
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					JSONObject result = new JSONObject(t.toString());
					if (result.getString("error").equals("0")) {
						Constant.homeJsonObject = result;
						setUserInfo();
					} else if (result.getString("error").equals("2")) {

						Intent intent = new Intent(HomeActivity.this,
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						HomeActivity.this.finish();
						PrefUtils.clear(HomeActivity.this);
						ToastUtils.show(HomeActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(HomeActivity.this, "用户信息获取失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Logs the raw response after handling, even when parsing failed.
				System.out.println(t.toString());
			}
		});
	}

	/**
	 * 获取代办消息
	 */
	private void getMessageList() {
		// No progress dialog here because it runs on every resume, and a network failure shows
		// only a short toast.
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_todo_list");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/index.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(HomeActivity.this, "网络错误");
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					JSONObject messObject = new JSONObject(t.toString());
					try {
						// After the login redirect, execution goes on to the body lookup below. If
						// that lookup throws, the inner catch sets the counter to "0".
						if (messObject.getString("error").equals("2")) {

							Intent intent = new Intent(HomeActivity.this,
									LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							HomeActivity.this.finish();
							PrefUtils.clear(HomeActivity.this);
							ToastUtils.show(HomeActivity.this, "您的账号已在别处登录,请重新登录");
						}
						JSONArray messArray = messObject.getJSONObject("body")
								.getJSONArray("todo_list");
						if (messObject.getString("error").equals("0")) {
							// For example, three entries show "3" and the nocircle image, while
							// zero entries show "0" and the touming image.
							homeMessageNum.setText(new StringBuilder(String
									.valueOf(messArray.length())).toString());
							if (messArray.length() == 0) {
								imageHomeCircle
										.setImageResource(R.drawable.touming);
							} else {
								imageHomeCircle
										.setImageResource(R.drawable.nocircle);
							}
						} else {
							ToastUtils.show(HomeActivity.this, "代办信息获取失败");
						}
					} catch (Exception e) {
						System.out.println(messObject.toString());
						homeMessageNum.setText("0");
					}
				} catch (JSONException e) {
					// Reached only when the response is not a JSON object at all, and nothing is
					// shown to the user.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取时间
	 * 
	 * @return
	 */
	private String getTime() {
		// Today's date with zero-padded month and day, using the device's default time zone.
		SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy年MM月dd日");
		Date date = new Date();
		return myFmt3.format(date);
	}

	/**
	 * 获取星期
	 * 
	 * @return
	 */
	private String getWeek() {
		// "E" formats the short weekday name in the device's default locale, so the text follows
		// the system language.
		SimpleDateFormat myFmt3 = new SimpleDateFormat("E");
		Date date = new Date();
		return myFmt3.format(date);
	}
}
