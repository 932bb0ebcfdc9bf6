/*
 * Screen that creates or edits a task plan entry by sending the typed title and content to a
 * remote task interface. onCreate reads the launch extras first and sets edit mode when "update"
 * is true. initView then attaches listeners according to that mode, so the mode must be known
 * before initView runs. In add mode two commit listeners share one request path and differ only in
 * whether the screen closes on success. In edit mode the update listener sends an edit_log request
 * carrying task_log_id. Both paths treat server error "0" as success, "2" as a login elsewhere
 * that returns the user to LoginActivity, and any other value as failure.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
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

/**
 * 添加计划
 */
public class AddTaskJhActivity extends BaseActivity{
	private TextView textAddCancel;//取消按钮
	private TextView textAddAgin;//再建按钮
	private Button btnAddOk;//添加按钮
	private ContainsEmojiEditText etAddTitle,etAddContent;
	/**
	 * Task id, read in both modes and sent as task_id in the request arguments.
	 */
	private String id;
	/**
	 * Set only in edit mode, where it names the log entry being edited.
	 */
	private String task_log_id;
	private TextView textAddTitle;
	private String title;
	private String content;
	/**
	 * Set once in onCreate before initView, which reads it to pick the listeners.
	 */
	private boolean isUpdate = false;//是否为编辑模式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_task_jh);
		//获取传入的计划参数
		Intent intent = getIntent();
		// When the extra is absent the screen falls back to add mode.
		isUpdate = intent.getExtras().getBoolean("update", false);
		if (isUpdate){
			title = intent.getExtras().getString("title");
			content = intent.getExtras().getString("content");
			task_log_id = intent.getExtras().getString("task_log_id");
			id = intent.getExtras().getString("id");
		}else {
			// Add mode needs only the task id, so title, content and task_log_id stay null.
			id = intent.getExtras().getString("id");		
		}
		initView();
	}

	private void initView() {
		//获取控件
		textAddCancel = (TextView) findViewById(R.id.text_add_cancel);
		textAddAgin = (TextView) findViewById(R.id.text_add_agin);
		btnAddOk = (Button) findViewById(R.id.btn_add_ok);
		etAddTitle = (ContainsEmojiEditText) findViewById(R.id.et_add_title);
		etAddContent = (ContainsEmojiEditText) findViewById(R.id.et_add_content);
		textAddTitle = (TextView) findViewById(R.id.text_add_title);
		// Edit mode prefills both inputs with the passed values and hides the create-again button,
		// leaving only the save button.
		if (isUpdate){
			//隐藏再建计划
			textAddAgin.setVisibility(View.GONE);
			
			etAddTitle.setText(title);
			etAddContent.setText(content);
			
			btnAddOk.setOnClickListener(new update());
			textAddTitle.setText("编辑计划");
		}else {
			// Create-again submits and keeps the screen open for another entry, while the OK
			// button submits and closes.
			textAddAgin.setOnClickListener(new commit(false));
			btnAddOk.setOnClickListener(new commit(true));
			textAddTitle.setText("添加计划");
		}
		
		//取消
		textAddCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	private class commit implements View.OnClickListener {
		/**
		 * True closes the activity after a successful add; false clears both inputs instead.
		 */
		private boolean finishAfterAdd;

		public commit(boolean finishAfterAdd) {
			this.finishAfterAdd = finishAfterAdd;
		}

		@Override
		public void onClick(View v) {
			// The dialog opened here is closed in both the failure and the success callback.
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "add_log");
			loginPara.put("eq_id", AppUtils.getDeviceId(AddTaskJhActivity.this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(AddTaskJhActivity.this));
			loginPara.put("platform", "android");
			loginPara.put("user_id", PrefUtils.getString("userId", "", AddTaskJhActivity.this));
			// Arguments are a hand-built JSON string in which JSONObject.quote escapes the user
			// text and adds its quotes, while id goes in as-is. For example, id 7, content a and
			// title b give {"task_id":"7","content":"a","title":"b"}.
			loginPara.put("arguments", "{\"task_id\":\""+ id+ "\",\"content\":"+ JSONObject.quote(etAddContent.getText().toString())+ ",\"title\":"+ JSONObject.quote(etAddTitle.getText().toString())+ "}");
			System.out.println("add_log");
			System.out.println(AppUtils.getDeviceId(AddTaskJhActivity.this));
			System.out.println(AppUtils.getVersion(AddTaskJhActivity.this));
			System.out.println(AppUtils.getIpAddress());
			System.out.println(PrefUtils.getString("userId", "", AddTaskJhActivity.this));
			// Logs the same argument shape but with the raw text, without escaping.
			System.out.println("{\"task_id\":\""+ id+ "\",\"content\":\""+ etAddContent.getText().toString()+ "\",\"title\":\""+ etAddTitle.getText().toString()+ "\"}");
			System.out.println("http://a.oamanager.example/interface_app/task_interface.php");
			FinalHttp fh = new FinalHttp();
			fh.get("http://a.oamanager.example/interface_app/task_interface.php", loginPara,new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// Toast and dialog close are posted to the UI thread from the failure
						// callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(AddTaskJhActivity.this,"网络错误");
								closeDialog();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// The dialog is closed before parsing, so it goes away whatever the
						// response holds.
						closeDialog();
						try {
							JSONObject jsonObject = new JSONObject(t.toString());
							// getString throws JSONException when "error" is missing, which skips
							// all branches below.
							if (jsonObject.getString("error").equals("0")){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(AddTaskJhActivity.this, "处理完成");
										if (finishAfterAdd) {
											finish();
										} else {
											etAddTitle.setText("");
											etAddContent.setText("");
										}
									}
								});
							}else if(jsonObject.getString("error").equals("2")){
								// The login screen is started with a cleared task, this screen
								// finishes, and the stored preferences, including userId, are
								// cleared.
								Intent intent = new Intent(AddTaskJhActivity.this, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(AddTaskJhActivity.this);
								ToastUtils.show(AddTaskJhActivity.this, "您的账号已在别处登录,请重新登录");
							}else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(AddTaskJhActivity.this, "处理失败");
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
	
	/**
	 * Sends edit_log for the entry named by task_log_id, and unlike commit it always closes the
	 * screen on success.
	 */
	private class update implements View.OnClickListener{
		@Override
        public void onClick(View v) {
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "edit_log");
			loginPara.put("eq_id", AppUtils.getDeviceId(AddTaskJhActivity.this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(AddTaskJhActivity.this));
			loginPara.put("platform", "android");
			loginPara.put("user_id", PrefUtils.getString("userId", "", AddTaskJhActivity.this));
			// Same arguments as an add plus task_log_id. For example, task 7 and log 12 give
			// {"task_id":"7","content":"a","title":"b","task_log_id":"12"}.
			loginPara.put("arguments", "{\"task_id\":\""+ id + "\",\"content\":"+ JSONObject.quote(etAddContent.getText().toString())+ ",\"title\":"+ JSONObject.quote(etAddTitle.getText().toString())+ ",\"task_log_id\":\""+ task_log_id + "\"}");
			FinalHttp fh = new FinalHttp();
			fh.get("http://a.oamanager.example/interface_app/task_interface.php", loginPara,new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(AddTaskJhActivity.this,"网络错误");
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
							if (jsonObject.getString("error").equals("0")){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(AddTaskJhActivity.this, "处理完成");
										finish();
									}
								});
							}else if(jsonObject.getString("error").equals("2")){
								Intent intent = new Intent(AddTaskJhActivity.this, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(AddTaskJhActivity.this);
								ToastUtils.show(AddTaskJhActivity.this, "您的账号已在别处登录,请重新登录");
							}else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(AddTaskJhActivity.this, "处理失败");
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
