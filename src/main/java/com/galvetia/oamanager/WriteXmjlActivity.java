/*
 * Lets the user write a new project record or edit an existing one, then sends it to the project
 * interface over HTTP. The mode depends on whether a "content" extra arrived in the launching
 * Intent: with no content the screen inserts a record for projectId dated today; with content it
 * updates the record identified by childId. onCreate reads the extras into fields, initView fills
 * the views from them, and the top bar's right button sends the request. Both requests share the
 * same reply handling: success closes the screen, error code "2" forces a fresh login, and
 * anything else shows a failure toast.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 项目记录的编辑和发布
 *
 */
public class WriteXmjlActivity extends BaseActivity
{

	private Topbar topbarXmjl;
	/**
	 * 日期
	 */
	private TextView textWritexmjlDate;
	/**
	 * 内容
	 */
	private ContainsEmojiEditText etWritexmjl;
	/**
	 * Stays -1 when the extra is absent, and is only sent by submitLog, so it matters only for new
	 * records.
	 */
	private int projectId = -1;// 项目id
	/**
	 * Record id used only by updateLog, as project_event_id1.
	 */
	private String childId = null;// 项目子id
	/**
	 * A non-null value marks edit mode; initView and XmjlListener.rightClick both branch on it.
	 */
	private String content = null;// 内容
	/**
	 * Display text of the record's date, only read in edit mode.
	 */
	private String time = null;// 时间

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_xmjl);
		//获取项目id
		projectId = getIntent().getIntExtra("projectId", -1);
		//获取内容
		try
		{
			// Missing extras come back as null, so a launch with only projectId leaves content
			// null and opens in insert mode.
			content = getIntent().getStringExtra("content");
			time = getIntent().getStringExtra("time");
			childId = getIntent().getStringExtra("childId");
		} catch (Exception e)
		{
			// Any failure while reading the extras falls back to insert mode.
			content = null;
		}
		initView();
	}

	private void initView()
	{
		topbarXmjl = (Topbar) findViewById(R.id.topbar_writexmjl);
		textWritexmjlDate = (TextView) findViewById(R.id.text_writexmjl_date);
		etWritexmjl = (ContainsEmojiEditText) findViewById(R.id.et_writexmjl);
		// content为null则为新建记录 ,不为null则有内容显示
		if (content == null)
		{
			topbarXmjl.setTitle("项目记录");
			// A new record is stamped with today's date from getTime, and submitLog later sends
			// this text as addtime1.
			textWritexmjlDate.setText(getTime());
		} else
		{
			topbarXmjl.setTitle("编辑项目记录");
			etWritexmjl.setText(content);
			// Turns '-' separators into '/', the same separator getTime uses. In edit mode this
			// date is only shown, because updateLog never sends it.
			textWritexmjlDate.setText(time.replace("-", "/"));
		}
		topbarXmjl.setOnTopbarClickListener(new XmjlListener());
	}

	private class XmjlListener implements Topbar.topbarCilkListener
	{

		@Override
		public void leftClick()
		{
			finish();
		}

		@Override
		public void rightClick()
		{
			// Edit mode updates the existing record, otherwise a new one is inserted.
			if (content != null)
			{
				updateLog();
			} else
			{
				submitLog();
			}
		}
	}

	/**
	 * 发布记录到网络
	 */
	private void submitLog()
	{
		// TextUtils.isEmpty only checks for length zero, so text made only of spaces still gets
		// sent.
		if (!TextUtils.isEmpty(etWritexmjl.getText().toString()))
		{
			// Each path below, failure or success, closes this dialog again.
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "insert_event");
			loginPara.put("eq_id", AppUtils.getDeviceId(this));
			loginPara.put("appver", AppUtils.getVersion(this));
			loginPara.put("platform", "android");
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("user_id", PrefUtils.getString("userId", "", this));
			// The JSON is built by hand. JSONObject.quote escapes the typed text and wraps it in
			// quotes, so He said "hi" becomes "He said \"hi\"" and cannot break the string.
			// projectId and the date are put inside quotes without escaping.
			loginPara.put("arguments",
					"{\"project_id1\":\"" + projectId + "\"" + ",\"content1\":"
							+ JSONObject.quote(etWritexmjl.getText().toString()) + ",\"addtime1\":\""
							+ textWritexmjlDate.getText().toString() + "\"}");
			FinalHttp fh = new FinalHttp();
			fh.get("http://a.example/interface_app/project_interface.php",
					loginPara, new AjaxCallBack<Object>()
					{

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg)
						{
							super.onFailure(t, errorNo, strMsg);
							// The toast and closeDialog are posted to the UI thread through
							// runOnUiThread.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ToastUtils.show(WriteXmjlActivity.this, "网络错误,请检查");
									closeDialog();
								}
							});
						}

						@Override
						public void onSuccess(Object t)
						{
							super.onSuccess(t);
							closeDialog();
							JSONObject result;
							try
							{
								result = new JSONObject(t.toString());
								// Code "0" means the record was saved, so the screen closes and
								// the list screen reloads in its onResume.
								if (result.getString("error").equals("0"))
								{
									ToastUtils.show(WriteXmjlActivity.this, "发布项目记录成功");
									finish();
								} else if (result.getString("error").equals("2"))
								{
									Intent intent = new Intent(WriteXmjlActivity.this,
											LoginActivity.class);
									// NEW_TASK together with CLEAR_TASK drops every activity in
									// the task, so Back cannot return to this screen after the
									// forced re-login.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									finish();
									// Clears the stored preferences, including userId, before the
									// login screen is used.
									PrefUtils.clear(WriteXmjlActivity.this);
									ToastUtils.show(WriteXmjlActivity.this, "您的账号已在别处登录,请重新登录");
								} else
									ToastUtils.show(WriteXmjlActivity.this, "操作失败");
							} catch (JSONException e)
							{
								e.printStackTrace();
								// A reply that is not valid JSON, or has no "error" key, is
								// reported as a plain failure.
								ToastUtils.show(WriteXmjlActivity.this, "操作失败");
							}
							System.out.println(t.toString());
						}
					});
		} else
		{
			ToastUtils.show(this, "项目记录内容不允许为空");
		}
	}

	/**
	 * 修改记录到服务器
	 */
	private void updateLog()
	{
		if (!TextUtils.isEmpty(etWritexmjl.getText().toString()))
		{
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "update_event");
			loginPara.put("eq_id", AppUtils.getDeviceId(this));
			loginPara.put("appver", AppUtils.getVersion(this));
			loginPara.put("platform", "android");
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("user_id", PrefUtils.getString("userId", "", this));
			// Unlike insert, the key is "content" without the "1" suffix and no date is sent. The
			// record is chosen by childId, which is null if the extra was not given.
			loginPara.put("arguments",
					"{\"project_event_id1\":\"" + childId + "\"" + ",\"content\":"
							+ JSONObject.quote(etWritexmjl.getText().toString()) + "}");
			System.out.println("etWritexmjl.getText().toString():"
					+ etWritexmjl.getText().toString());
			FinalHttp fh = new FinalHttp();
			fh.get("http://a.example/interface_app/project_interface.php",
					loginPara, new AjaxCallBack<Object>()
					{

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg)
						{
							super.onFailure(t, errorNo, strMsg);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ToastUtils.show(WriteXmjlActivity.this, "网络错误,请检查");
									closeDialog();
								}
							});
						}

						@Override
						public void onSuccess(Object t)
						{
							super.onSuccess(t);
							closeDialog();
							JSONObject result;
							try
							{
								result = new JSONObject(t.toString());
								if (result.getString("error").equals("0"))
								{
									ToastUtils.show(WriteXmjlActivity.this, "修改项目记录成功");
									finish();
								} else if (result.getString("error").equals("2"))
								{
									Intent intent = new Intent(WriteXmjlActivity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									finish();
									PrefUtils.clear(WriteXmjlActivity.this);
									ToastUtils.show(WriteXmjlActivity.this, "您的账号已在别处登录,请重新登录");
								} else
									ToastUtils.show(WriteXmjlActivity.this, "操作失败");
							} catch (JSONException e)
							{
								e.printStackTrace();
								ToastUtils.show(WriteXmjlActivity.this, "操作失败");
							}
							System.out.println(t.toString());
						}
					});
		} else
		{
			ToastUtils.show(this, "项目记录内容不允许为空");
		}
	}

	/**
	 * 获取当前系统时间
	 */
	private String getTime()
	{
		long currentTime = System.currentTimeMillis();
		// Gives year/month/day with '/' separators in the device's default time zone.
		SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy/MM/dd");
		return myFmt3.format(new Date(currentTime));
	}
}
