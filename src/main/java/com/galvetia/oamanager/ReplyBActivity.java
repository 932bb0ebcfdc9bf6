/*
 * The department manager's approval hub, with entries to create an approval, open received
 * approvals, or open sent approvals, plus a red dot on each of the last two. onResume refreshes
 * both dots with two independent requests. getReceivedState shows the received dot when any count
 * in types_todo is positive. getSendState shows the sent dot when the list of sent approvals with
 * status 1 is not empty. Before either list opens, the static Constant.mySend is set so the
 * screens after it know which side they are on.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.IntentUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 部门经理的审批:新建、我收到的、我发出的
 * 
 */
public class ReplyBActivity extends BaseFragmentActivity {

	private Topbar topbarReply;
	private LinearLayout llReplyNew;// 新建审批
	private RelativeLayout rlReplyGet;// 我收到的
	private RelativeLayout rlReplySend;// 我发出的
	private ImageView imageReplyState;// 收到的红点
	private ImageView imageReplyState1;// 发出的红点

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_b);
		initView();
	}

	private void initView() {
		topbarReply = (Topbar) findViewById(R.id.topbar_reply);
		topbarReply.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			@Override
			public void leftClick() {
				ReplyBActivity.this.finish();
			}
		});

		llReplyNew = (LinearLayout) findViewById(R.id.ll_reply_new);
		rlReplyGet = (RelativeLayout) findViewById(R.id.rl_reply_get);
		rlReplySend = (RelativeLayout) findViewById(R.id.rl_reply_send);
		imageReplyState = (ImageView) findViewById(R.id.image_reply_state);
		imageReplyState1 = (ImageView) findViewById(R.id.image_reply_state1);

		llReplyNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtils.startActivity(ReplyBActivity.this, RepleTypeActivity.class);
			}
		});
		rlReplyGet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 详情页按这个判断是收到的(同意/拒绝)还是发出的(签到)
				Constant.mySend = false;
				// Received approvals open the three-tab ReplyAActivity, while sent ones open
				// MySendBActivity below.
				IntentUtils.startActivity(ReplyBActivity.this, ReplyAActivity.class);
			}
		});
		rlReplySend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before the screen starts, so it is already true when the sent list reads it;
				// it stays set until the next click here overwrites it.
				Constant.mySend = true;
				IntentUtils.startActivity(ReplyBActivity.this, MySendBActivity.class);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both requests run on every resume, so the dots reflect anything handled in the screens
		// opened from here.
		getReceivedState();
		getSendState();
	}

	/**
	 * 收到的审批有没有待处理的
	 */
	private void getReceivedState() {
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "is_received");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Status 1 is the pending status, matching the first tab of ReplyAActivity.
		loginPara.put("arguments", "{\"status\":\"1\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(ReplyBActivity.this, "网络错误");
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						JSONArray jsonArr = jsonObject.getJSONObject("body").getJSONArray("types_todo");
						boolean todo = false;
						// The dot shows if any count is above zero: [0,2,0] shows it and [0,0,0]
						// hides it. A non-numeric element throws, and the dot keeps its old state.
						for (int i = 0; i < jsonArr.length(); i++) {
							if (jsonArr.getInt(i) > 0) {
								todo = true;
							}
						}
						if (todo) {
							imageReplyState.setVisibility(View.VISIBLE);
						} else {
							imageReplyState.setVisibility(View.GONE);
						}
					} else if (jsonObject.getString("error").equals("2")) {
						Intent intent = new Intent(ReplyBActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(ReplyBActivity.this);
						ToastUtils.show(ReplyBActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(ReplyBActivity.this, "获取数据失败");
					}
					System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 我发出的审批有没有还在等审批的
	 */
	private void getSendState() {
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// Asks for the sent list filtered to status 1; only whether the returned list is empty is
		// used.
		loginPara.put("arguments", "{\"show_list\":\"1\"," + "\"status\":\"1\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(ReplyBActivity.this, "网络错误");
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					if (jsonObject.getString("error").equals("0")) {
						JSONArray approvalList = jsonObject.getJSONObject("body").getJSONArray("approval_list");
						// Only emptiness matters: one waiting approval is enough to show the dot.
						if (approvalList.length() > 0) {
							imageReplyState1.setVisibility(View.VISIBLE);
						} else {
							imageReplyState1.setVisibility(View.GONE);
						}
					} else if (jsonObject.getString("error").equals("2")) {
						Intent intent = new Intent(ReplyBActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(ReplyBActivity.this);
						ToastUtils.show(ReplyBActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(ReplyBActivity.this, "获取数据失败");
					}
					System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
