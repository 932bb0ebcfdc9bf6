/*
 * Runs the login screen: on creation it fires a version-check request, jumps straight to
 * HomeActivity when a stored user id or password flag exists, and otherwise sets up the phone and
 * password fields. A shared TextWatcher recolors the login and send buttons as the phone reaches
 * 11 characters and the password reaches 6. The login click repeats that check, stores the account
 * in preferences and sends a login request. The JSON reply to that request leads to
 * SettingActivity, HomeActivity or an error toast. The send button opens FindPwdActivity with the
 * typed phone number.
 */
package com.galvetia.oamanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.IntentUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.StringUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements
		android.view.View.OnKeyListener {
	private Button btnLoginSend;
	private Button btnLogin;
	private int time = 60;// 倒计时 时间
	/**
	 * When true, updateBtn leaves the send button's text color alone so a running countdown keeps
	 * its styling.
	 */
	private boolean textSwitch = false;
	private ContainsEmojiEditText etLoginNumber;// 电话号码
	private ContainsEmojiEditText etLoginVerificationNumber;// 密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The version check starts and shows its dialog before loginActivity may finish this
		// screen; initView still runs afterwards on the finishing activity.
		updateSoft();
		loginActivity();
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		etLoginNumber = (ContainsEmojiEditText) findViewById(R.id.et1_login_number);
		etLoginVerificationNumber = (ContainsEmojiEditText) findViewById(R.id.et1_login_verification_number);
		// Both fields share one watcher, so editing either one rechecks both lengths together.
		etLoginNumber.addTextChangedListener(textWatcher);
		etLoginVerificationNumber.addTextChangedListener(textWatcher);
		etLoginNumber.setOnKeyListener(this);

		final String account = PrefUtils.getString("account", "", this);
		// The saved account is set through post, after the watcher is attached, so restoring it
		// also runs afterTextChanged and colors the buttons for the restored number.
		etLoginNumber.post(new Runnable() {
			@Override
			public void run() {
				etLoginNumber.setText(account);
			}
		});

		btnLoginSend = (Button) findViewById(R.id.btn_login_send);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLoginSend.setOnClickListener(new SendClickListener());
		btnLogin.setOnClickListener(new LoginClicListener());

	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			boolean etFalg = false;
			boolean etLoginVertifi = false;
			// The phone counts as valid only at exactly 11 characters, while the password needs at
			// least 6.
			if (etLoginNumber.getText().length() == 11) {
				etFalg = true;
			}
			if (etLoginVerificationNumber.getText().length() >= 6) {
				etLoginVertifi = true;
			}

			// updateBtn ignores its context and button arguments and works on the btnLogin and
			// btnLoginSend fields directly.
			updateBtn(LoginActivity.this, btnLoginSend, etFalg, etLoginVertifi);
		}
	};

	/**
	 * 手机号或密码变化时，更改登录按钮的背景色
	 */
	private void updateBtn(Context context, Button btn, boolean phoneFlag,
			boolean verNumFlag) {

		// Example: phone of 11 characters and password of 4 fall into the else branch, so the
		// login button gets the plain shape with purple text and the send button stays purple
		// because the phone alone is valid.
		if (phoneFlag && verNumFlag) {
			btnLogin.setBackgroundResource(R.drawable.shape_btn_login_true);
			btnLogin.setTextColor(Color.parseColor("#ffffff"));
			if (!textSwitch) {
				btnLoginSend.setTextColor(Color.parseColor("#9179de"));
			}
		} else {
			btnLogin.setBackgroundResource(R.drawable.shape_btn_login);
			btnLogin.setTextColor(Color.parseColor("#9179de"));
			if (!textSwitch) {
				if (phoneFlag) {
					btnLoginSend.setTextColor(Color.parseColor("#9179de"));
				} else {
					btnLoginSend.setTextColor(Color.parseColor("#aaaaaa"));
				}
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false never consumes the key, so the field handles every key as usual.
		return false;
	}

	/**
	 * 发送按钮的倒计时
	 */
	private class TimeThread extends Thread {
		@Override
		public void run() {

			btnLoginSend.setClickable(false);
			while (time <= 60) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setTimes();
						time--;// 计时
					}
				});
				try {
					if (time != 0) {
						sleep(1000);// 延迟时间
					} else {
						btnLoginSend.setClickable(true);
						textSwitch = false;
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (btnLoginSend.getText().length() != 11) {
						btnLoginSend.setTextColor(Color.parseColor("#aaaaaa"));
					}
					btnLoginSend.setText(R.string.login_btn_send);
					time = 60;
					btnLoginSend.setClickable(true);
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
		// When the resulting label is three characters long, purple covers the first two and black
		// the third; otherwise purple covers the first and black the second.
		btnLoginSend.setText(time
				+ getResources().getString(R.string.login_send_text));
		SpannableStringBuilder span = new SpannableStringBuilder(btnLoginSend
				.getText().toString());
		if (btnLoginSend.getText().toString().length() == 3) {
			span.setSpan(purpleColor, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(blackColor, 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			span.setSpan(purpleColor, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(blackColor, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		btnLoginSend.setText(span);
	}

	/**
	 * 找回密码事件
	 */
	private class SendClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(LoginActivity.this,
					FindPwdActivity.class);
			// The typed text is passed as is, so an empty or partial number reaches
			// FindPwdActivity unchanged.
			intent.putExtra("phoneNum", etLoginNumber.getText().toString());
			startActivity(intent);

		}
	}

	/**
	 * 登录事件
	 */
	private class LoginClicListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Same length rule as the watcher; on failure only a toast is shown and no request is
			// sent.
			if (etLoginNumber.getText().length() != 11
					|| etLoginVerificationNumber.getText().length() < 6) {
				ToastUtils.show(LoginActivity.this, R.string.login_false);
			} else {
				// The account is stored before the request, so the next launch restores it whether
				// or not login succeeds.
				saveLoginInfo("account", etLoginNumber.getText()
						.toString());
				loginRequest();
			}
		}
	}

	/**
	 * 保存登录时候的信息
	 */
	private void saveLoginInfo(String key, String value) {
		PrefUtils.putString(key, value, this);
	}

	/**
	 * 判断是否有账号了 如果有账号 就直接进到主页
	 */
	private void loginActivity() {
		if (haveUserId()) {
			// Finishes this screen, so the user cannot return to it with Back.
			IntentUtils.startActivityAndFinish(this, HomeActivity.class);
		}
	}

	/**
	 * 主要判断是否有存储的账号，是否已设密码
	 */
	private boolean haveUserId() {
		String id = PrefUtils.getString("userId", "", this);
		String pass = PrefUtils.getString("pass", "", this);
		// Returns false only when both values are empty. Example: userId "" and pass "1" still
		// counts as logged in.
		if (StringUtils.isEmpty(id) && StringUtils.isEmpty(pass)) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * 检测更新
	 */
	private void updateSoft() {
		// The dialog opened here is closed in both the success and failure callbacks.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "checkin"); // 检测更新
		loginPara.put("eq_id", AppUtils.getDeviceId(this)); // 设备id
		loginPara.put("appver", AppUtils.getVersion(this)); // app版本号
		loginPara.put("platform", "android"); // 登录平台
		// Before any login this sends an empty user_id, the preference default.
		loginPara.put("user_id",
				PrefUtils.getString("userId", "", this));// 用户id

		FinalHttp fh = new FinalHttp();
		fh.get("http://api.example/interface_app/index.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(LoginActivity.this,
								"网络错误,请检查");
						closeDialog();
					}
				});
			};

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				// The reply is only closed over and printed; nothing in it changes what the screen
				// does.
				System.out.println(t.toString());
			}

		});
	}

	/**
	 * 登录请求
	 */
	private void loginRequest() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "login"); // 登录
		loginPara.put("eq_id", AppUtils.getDeviceId(this)); // 设备id
		loginPara.put("appver", AppUtils.getVersion(this)); // app版本号
		loginPara.put("platform", "android"); // 登录平台
		// JSONObject.quote wraps each value in quotes and escapes quotes and backslashes, so a
		// password like ab"c still yields a well-formed arguments object.
		loginPara
				.put("arguments",
						("{\"mobile_phone\":"
								+ JSONObject.quote(etLoginNumber.getText().toString())
								+ ",\"password\":"
								+ JSONObject.quote(etLoginVerificationNumber.getText()
										.toString()) + ",\"send_token\":\"1\"}"));// 用户参数

		FinalHttp fh = new FinalHttp();
		fh.get("http://api.example/interface_app/index.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(LoginActivity.this,
								"网络错误,请检查");
						closeDialog();
					}
				});
			};

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					final JSONObject result = new JSONObject(t.toString());
					System.out.println("错误代码是："+result.getString("error"));
					// The error code is compared as a string: "0" means success, "2" a frozen
					// account, anything else bad credentials.
					if (result.getString("error").equals("0")) {
						try {
							// "0" means the account has no password yet, so the user is sent to
							// SettingActivity with a login flag and this screen stays open after
							// the return.
							if(result.getJSONObject("body").getString("is_set_password").equals("0")){
								Intent intent = new Intent(LoginActivity.this,SettingActivity.class);
								intent.putExtra("phoneNum", etLoginNumber.getText().toString());
								intent.putExtra("login", true);
								startActivity(intent);
								return;
							}else{							
								// The user id stored here is what haveUserId checks on the next
								// launch to skip this screen.
								saveLoginInfo("userId",
										result.getJSONObject("body").getString(
												"user_id"));
								// The whole reply, not just its body, is kept in the shared static
								// field for later screens.
								Constant.homeJsonObject = result;
								saveLoginInfo("pass", "1");// 只记已设密码, 不存密码
								IntentUtils.startActivityAndFinish(
										LoginActivity.this, HomeActivity.class);
							}
						} catch (Exception e) {
						}
					}else if(result.getString("error").equals("2")){
						ToastUtils.show(LoginActivity.this, "此账号已冻结！");
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ToastUtils.show(LoginActivity.this,
										"用户名或者密码有误！");
							}
						});

					}
				} catch (JSONException e) {
					// A malformed reply is only logged; the dialog was already closed above.
					e.printStackTrace();
				}
				System.out.println(t.toString());
			}
		});
	}
}
