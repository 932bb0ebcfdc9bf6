/*
 * Collects a reason for refusing one approval and submits it to approvals_back with status 2.
 * onCreate reads the approval id from the launching intent's "id" extra, then initView wires the
 * cancel text to close the screen and the OK button to noMethod. On success the activity returns
 * result code 100 with flag 1 to its caller and closes; error code 2 sends the user back to login.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RefuseReasonActivity extends BaseActivity{
	private Button btnRefuseOk;
	private TextView textRefuseCalcel,textRefuseTitle;
	private ContainsEmojiEditText etRefuseContent;
	private String id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refuse_reason);
		Intent intent = getIntent();
		id = intent.getExtras().getString("id");
		initView();
	}
	private void initView() {
		textRefuseCalcel = (TextView) findViewById(R.id.text_refuse_cancel);
		textRefuseTitle = (TextView) findViewById(R.id.text_refuse_title);
		btnRefuseOk = (Button) findViewById(R.id.btn_refuse_ok);
		etRefuseContent = (ContainsEmojiEditText) findViewById(R.id.et_refuse_content);
		textRefuseCalcel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnRefuseOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noMethod();
			}
		});
	}
	private void noMethod() {
		// An empty reason is rejected on the device, and nothing is sent.
		if (TextUtils.isEmpty(etRefuseContent.getText().toString())) {
			ToastUtils.show(RefuseReasonActivity.this, "提交内容不允许为空");
		} else {
			// The progress dialog opened here is closed in both the failure and the success
			// callback.
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name","approvals_back");
			loginPara.put("eq_id", AppUtils.getDeviceId(RefuseReasonActivity.this));
			loginPara.put("ip",AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(RefuseReasonActivity.this));
			loginPara.put("platform", "android");
			loginPara.put("user_id",PrefUtils.getString("userId", "", RefuseReasonActivity.this));
			// JSONObject.quote wraps and escapes the typed text, so quotes or backslashes in it
			// stay inside the content string of the hand-built JSON; the id is inserted as it is.
			loginPara.put("arguments", "{\"status\":\"2\",\"approval_id\":\""+id+"\",\"content\":"+JSONObject.quote(etRefuseContent.getText().toString())+"}");
			FinalHttp fh = new FinalHttp();
			fh.get("http://oa-server.example/interface_app/approvals_interface.php", loginPara,new AjaxCallBack<Object>() {
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					// The toast and the dialog update are posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.show(RefuseReasonActivity.this, "网络错误");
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
						if(jsonObject.getString("error").equals("0")){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtils.show(RefuseReasonActivity.this, "处理完成");
								}
							});
							
							Intent intent = new Intent();
							intent.putExtra("flag", 1);
							// Result code 100 with flag 1 tells the caller that the refusal went
							// through.
							setResult(100, intent);
							finish();
						}else if(jsonObject.getString("error").equals("2")){
							// Error 2 means the account is signed in elsewhere, so the task stack
							// is cleared down to the login screen and saved prefs are dropped.
							Intent intent = new Intent(RefuseReasonActivity.this, LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
							PrefUtils.clear(RefuseReasonActivity.this);
							ToastUtils.show(RefuseReasonActivity.this, "您的账号已在别处登录,请重新登录");
						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtils.show(RefuseReasonActivity.this, "处理失败");
								}
							});
						}
						System.out.println(t.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
