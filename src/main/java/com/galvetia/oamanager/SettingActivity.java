/*
 * Sets a new password for the phone number passed in the intent, either at first login or during
 * password recovery, as chosen by the login extra. The user requests a verification code with
 * sendCheckcode; once the server accepts, a 60-second TimeThread countdown disables that button.
 * The code and the password entered twice are checked locally before setPassword runs. On success,
 * the first-login flow calls loginRequest with the new password, stores userId and the response,
 * and opens HomeActivity; the recovery flow stores the account and restarts at LoginActivity.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码(首次登录、找回密码)
 */
public class SettingActivity extends BaseActivity {
	private Topbar topbarSetting;
	private TextView textSettingShow;// 显示电话号码
	private ContainsEmojiEditText etSettingInputyzm;// 验证码
	private TextView textSettingGet;// 获取验证码
	private ContainsEmojiEditText etSettingPass;// 新密码
	private ContainsEmojiEditText etSettingAgainpass;// 确认密码
	private Button btnSettingOk;
	/** 接收过来的电话号码 */
	private String phoneNum;
	/** true 首次登录设置密码, false 找回密码 */
	private boolean login;
	/**
	 * volatile because TimeThread decrements it while the UI thread reads it in setTimes and
	 * resets it to 60 when the countdown ends.
	 */
	private volatile int time = 60;// 倒计时 时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		phoneNum = getIntent().getStringExtra("phoneNum");
		// A missing extra means false, so the page defaults to the recovery flow.
		login = getIntent().getBooleanExtra("login", false);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		topbarSetting = (Topbar) findViewById(R.id.topbar_setting);
		textSettingShow = (TextView) findViewById(R.id.text_setting_show);
		etSettingInputyzm = (ContainsEmojiEditText) findViewById(R.id.et_setting_inputyzm);
		textSettingGet = (TextView) findViewById(R.id.text_setting_get);
		etSettingPass = (ContainsEmojiEditText) findViewById(R.id.et_setting_pass);
		etSettingAgainpass = (ContainsEmojiEditText) findViewById(R.id.et_setting_againpass);
		btnSettingOk = (Button) findViewById(R.id.btn_setting_ok);
		textSettingShow.setText(phoneNum);

		topbarSetting.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
				finish();
			}
		});

		textSettingGet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendCheckcode();
			}
		});

		btnSettingOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first failure: code present, password at
				// least 6 characters, confirmation equal. For example, "12345" fails on length
				// before the two entries are compared.
				if (TextUtils.isEmpty(etSettingInputyzm.getText())) {
					ToastUtils.show(SettingActivity.this, "验证码不允许为空");
				} else if (etSettingPass.getText().toString().length() < 6) {
					ToastUtils.show(SettingActivity.this, "密码不能少于6位");
				} else if (!etSettingPass.getText().toString().equals(etSettingAgainpass.getText().toString())) {
					ToastUtils.show(SettingActivity.this, "输入密码不一致");
				} else {
					setPassword();
				}
			}
		});
	}

	/**
	 * 获取验证码按钮的倒计时
	 */
	private class TimeThread extends Thread {
		@Override
		public void run() {
			// Each round posts a display update, sleeps one second, then decrements. Starting at
			// 60, the label shows 60 down to 1, and the loop ends when time reaches 0.
			while (time > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setTimes();
					}
				});
				try {
					// An interrupted sleep is only logged, and the decrement still happens, so the
					// countdown keeps going.
					sleep(1000);// 延迟时间
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				time--;// 计时
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textSettingGet.setText(R.string.setting_get);
					// time is reset on the UI thread, before the button becomes clickable again,
					// so the next countdown starts from 60.
					time = 60;
					textSettingGet.setClickable(true);
				}
			});
		}
	}

	/**
	 * 设置时间
	 */
	private void setTimes() {

		// 定义颜色
		ForegroundColorSpan purpleColor = new ForegroundColorSpan(
				getResources().getColor(R.color.selector_btn_send_color));
		ForegroundColorSpan blackColor = new ForegroundColorSpan(getResources()
				.getColor(R.color.selector_btn_send_text));
		String text = time + getResources().getString(R.string.login_send_text);
		SpannableStringBuilder span = new SpannableStringBuilder(text);
		// The last character of the text gets blackColor and everything before it gets
		// purpleColor, so the number and most of the suffix share one colour.
		span.setSpan(purpleColor, 0, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(blackColor, text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textSettingGet.setText(span);
	}

	/**
	 * 发送验证码
	 */
	private void sendCheckcode() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "send_checkcode");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		// JSONObject.quote turns the phone number into an escaped JSON string literal, so quotes
		// or backslashes cannot break the hand-built arguments.
		loginPara.put("arguments", "{\"mobile_phone\":" + JSONObject.quote(phoneNum) + "}");

		FinalHttp fh = new FinalHttp();
		fh.get(Constant.checkUrl, loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(SettingActivity.this, "网络错误,请检查");
						closeDialog();
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						ToastUtils.show(SettingActivity.this, "验证码已发送");
						// The button is disabled only after the server confirms; TimeThread makes
						// it clickable again when the countdown ends.
						textSettingGet.setClickable(false);
						new TimeThread().start();
					} else {
						ToastUtils.show(SettingActivity.this, "验证码发送失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println(t.toString());
			}
		});
	}

	/**
	 * 设置密码
	 */
	private void setPassword() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "set_password");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		// The password and the code are both passed through JSONObject.quote, so any characters
		// the user types stay inside their JSON strings.
		loginPara.put("arguments",
				"{\"mobile_phone\":" + JSONObject.quote(phoneNum)
				+ ",\"password\":" + JSONObject.quote(etSettingPass.getText().toString()) + ",\"change_type\":\"0\",\"checkcode\":" + JSONObject.quote(etSettingInputyzm.getText().toString()) + "}");

		FinalHttp fh = new FinalHttp();
		fh.get(Constant.checkUrl, loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(SettingActivity.this, "网络错误,请检查");
						closeDialog();
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						// First login goes straight on to sign in with the new password; recovery
						// sends the user back to the login screen instead.
						if (login) {
							loginRequest();
						} else {
							// The phone number is stored as the account before the task is cleared
							// and the login screen starts.
							PrefUtils.putString("account", phoneNum, SettingActivity.this);
							ToastUtils.show(SettingActivity.this, "密码设置成功,请重新登录");
							Intent intent = new Intent(SettingActivity.this,
									LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
					} else {
						ToastUtils.show(SettingActivity.this, "密码设置失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println(t.toString());
			}
		});
	}

	/**
	 * 用新密码登录
	 */
	private void loginRequest() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "login"); // 登录
		loginPara.put("eq_id", AppUtils.getDeviceId(this)); // 设备id
		loginPara.put("appver", AppUtils.getVersion(this)); // app版本号
		loginPara.put("platform", "android"); // 登录平台
		// Uses the password just set from the field, not a stored copy; this runs only after
		// set_password has succeeded.
		loginPara.put("arguments",
				("{\"mobile_phone\":" + JSONObject.quote(phoneNum)
						+ ",\"password\":" + JSONObject.quote(etSettingPass.getText().toString())
						+ ",\"send_token\":\"1\"}"));// 用户参数

		FinalHttp fh = new FinalHttp();
		fh.get(Constant.checkUrl, loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(SettingActivity.this, "网络错误,请检查");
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
						PrefUtils.putString("account", phoneNum, SettingActivity.this);
						PrefUtils.putString("userId", result.getJSONObject("body")
								.getString("user_id"), SettingActivity.this);
						// The whole login response is kept in a static field for the home screen
						// to read after this page finishes.
						Constant.homeJsonObject = result;
						PrefUtils.putString("pass", "1", SettingActivity.this);// 只记已设密码, 不存密码
						// 清除登录界面,主页作为新的任务栈
						Intent intent = new Intent(SettingActivity.this,
								HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					} else if (result.getString("error").equals("2")) {
						// Here error "2" means the account is frozen, unlike the other screens,
						// where it means the account was signed in elsewhere.
						ToastUtils.show(SettingActivity.this, "此账号已冻结！");
					} else {
						ToastUtils.show(SettingActivity.this, "用户名或者密码有误！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println(t.toString());
			}
		});
	}
}
