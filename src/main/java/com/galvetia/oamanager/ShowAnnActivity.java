/*
 * Shows one notice with its replies, and posts a new reply to it. onCreate reads the notice id
 * from the intent, binds the views, then loads the notice with a "show" request. That response
 * fills the header fields through updateInfo and the reply list through MyListAdapter, which reads
 * the shared jsonArray directly. The send button posts a "re_notice" request and, when it
 * succeeds, runs the same load again to refresh the page. Both requests treat error "2" as a lost
 * session and return to login.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.MyListView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.StringUtils;
import com.galvetia.oamanager.util.ToastUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @describe 公告显示及回复
 *
 */
public class ShowAnnActivity extends BaseActivity {
	private Topbar topbarShow;
	private TextView textShowTitle;
	private TextView textShowName;
	private TextView textShowTime;
	private TextView textShowContent;
	private MyListView mylistShowann;
	private TextView textShowannLy;
	private ContainsEmojiEditText etShowBottom;
	private Button btnShowSend;
	private MyListAdapter adapter;
	/**
	 * Reply list from the latest "show" response. It is replaced on every reload and read by both
	 * updateInfo and the adapter.
	 */
	private JSONArray jsonArray;
	/**
	 * The whole parsed "show" response. updateInfo takes the notice fields from its body.
	 */
	private JSONObject result;
	private MyBitmapUtils bitmapUtils = new MyBitmapUtils();
	/**
	 * Set only in onCreate from the intent extra. Both requests put it into their arguments
	 * string.
	 */
	private String notice_id = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_ann);
		// When the extra is missing or empty, neither initView nor the request runs, so the layout
		// shows with no data and no click listeners.
		String id = getIntent().getStringExtra("notice_id");
		if(!StringUtils.isEmpty(id)){
			notice_id = id;
			initView();
			getShowAnnInfo();
		}
	}
	/**
	 * Must run before getShowAnnInfo, because the response callback writes into the views bound
	 * here.
	 */
	private void initView() {
		topbarShow = (Topbar) findViewById(R.id.topbar_show);
		topbarShow.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			
			@Override
			public void rightClick() {
				
			}
			
			@Override
			public void leftClick() {
				ShowAnnActivity.this.finish();
			}
		});
		textShowTitle = (TextView) findViewById(R.id.text_showann_title);
		textShowName = (TextView) findViewById(R.id.text_showann_person);
		textShowTime = (TextView) findViewById(R.id.text_showann_time);
		textShowContent = (TextView) findViewById(R.id.text_showann_content);
		etShowBottom = (ContainsEmojiEditText) findViewById(R.id.et_shoeaa_send);
		btnShowSend = (Button) findViewById(R.id.bte_shoeann_send);
		btnShowSend.setOnClickListener(new SubmitClickListener());
		mylistShowann = (MyListView) findViewById(R.id.mylist_showann);
		textShowannLy = (TextView) findViewById(R.id.text_showann_ly);
	}
	/**
	 * Loads the notice and its replies. A progress dialog opens here and is closed in both
	 * callbacks.
	 */
	private void getShowAnnInfo() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "show");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", ShowAnnActivity.this));
		// The arguments value is a JSON string holding only the notice id.
		loginPara.put("arguments", "{\"notice_id\":\"" + notice_id + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.example/interface_app/notice_interface.php", loginPara, new AjaxCallBack<Object>() {
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The toast and the dialog close are posted to the UI thread, so this failure path
				// never touches views from another thread.
				ShowAnnActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ToastUtils.show(ShowAnnActivity.this, "网络错误,请检查");
						closeDialog();
					}
				});
			}
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					result = new JSONObject(t.toString());
					// Error "2" means the account has logged in elsewhere. Login opens with
					// NEW_TASK and CLEAR_TASK, which drops the back stack, and the stored
					// preferences are wiped.
					if (result.getString("error").equals("2")) {
						Intent intent = new Intent(ShowAnnActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						ShowAnnActivity.this.finish();
						PrefUtils.clear(ShowAnnActivity.this);
						ToastUtils.show(ShowAnnActivity.this, "您的账号已在别处登录,请重新登录");
					} else if (result.getString("error").equals("0")) {
						// jsonArray must be assigned before updateInfo, because the reply count
						// label reads its length. If "notice_re_list" is missing, the
						// JSONException skips both lines and the previous list stays.
						jsonArray = result.getJSONObject("body").getJSONArray("notice_re_list");
						updateInfo();
						// A fresh adapter is set on every load, including the reload after a
						// reply, so the list always rebuilds from the new jsonArray.
						adapter = new MyListAdapter();
						mylistShowann.setAdapter(adapter);
					}else {
						ToastUtils.show(ShowAnnActivity.this, "提交数据失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println(t.toString());
			}

		});
	}
	/**
	 * Copies title, publisher, time and content from body.notice_info into the header. A missing
	 * key stops the copy at that field, and the count label is not updated.
	 */
	private void updateInfo() {
		try {
			textShowTitle.setText(result.getJSONObject("body").getJSONObject("notice_info").getString("title"));
			textShowName.setText("发布人："+result.getJSONObject("body").getJSONObject("notice_info").getString("user_name"));
			textShowTime.setText(result.getJSONObject("body").getJSONObject("notice_info").getString("time"));
			textShowContent.setText(result.getJSONObject("body").getJSONObject("notice_info").getString("content"));
			// For example, 3 replies give the label "留言 3", while an empty array shows the bare
			// label with no number.
			if (jsonArray.length() > 0) {
				textShowannLy.setText("留言 "+jsonArray.length());
			}else {
				textShowannLy.setText("留言");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rows come straight from the shared jsonArray. getCount returns 0 until the first successful
	 * load assigns it.
	 */
	class MyListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return jsonArray == null?0:jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are inflated only when no recycled row is passed in. Otherwise the cached
			// ViewHolder in the tag avoids repeating findViewById.
			if(convertView == null){
				convertView = View.inflate(ShowAnnActivity.this, R.layout.showann_item, null);
				holder = new ViewHolder();
				holder.circleImageView = (CircleImageView) convertView.findViewById(R.id.circleimage_shoeann);
				holder.name = (TextView) convertView.findViewById(R.id.text_show_name);
				holder.content = (TextView) convertView.findViewById(R.id.text_show_content);
				holder.time = (TextView) convertView.findViewById(R.id.text_show_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// The avatar loads from the reply's "headimgurl" with the R.drawable.test
				// resource. If any key is missing, the fields after it keep the text of the
				// recycled row.
				bitmapUtils.display(holder.circleImageView, jsonArray.getJSONObject(position).getString("headimgurl"),R.drawable.test);
				holder.name.setText(jsonArray.getJSONObject(position).getString("user_name"));
				holder.content.setText(jsonArray.getJSONObject(position).getString("content"));
				holder.time.setText(jsonArray.getJSONObject(position).getString("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		class ViewHolder
		{
			CircleImageView circleImageView;
			TextView name;
			TextView content;
			TextView time;
		}
	}
	/**
	 * Sends the text typed in etShowBottom as a reply to the current notice.
	 */
	class SubmitClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			// Uses the same device, version, ip and user fields as the load request, but a
			// different func_name, and adds the content to the arguments.
			loginPara.put("func_name", "re_notice");
			loginPara.put("eq_id", AppUtils.getDeviceId(ShowAnnActivity.this));
			loginPara.put("appver", AppUtils.getVersion(ShowAnnActivity.this));
			loginPara.put("platform", "android");
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("user_id", PrefUtils.getString("userId", "", ShowAnnActivity.this));
			// quote the typed reply so that quotes or backslashes in it keep the JSON valid
			loginPara.put("arguments", "{\"notice_id\":\"" + notice_id + "\",\"content\":" + JSONObject.quote(etShowBottom.getText().toString()) +"}");
			FinalHttp fh = new FinalHttp();
			fh.get("http://a.example/interface_app/notice_interface.php", loginPara, new AjaxCallBack<Object>() {
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					ShowAnnActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ToastUtils.show(ShowAnnActivity.this, "网络错误,请检查");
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
						// On success the whole notice is fetched again so the new reply shows in
						// the list. The input is then cleared and the keyboard hidden using the
						// field's window token.
						if (jsonObject.getString("error").equals("0")) {
							getShowAnnInfo();
							etShowBottom.setText("");
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etShowBottom.getWindowToken(), 0);
							ToastUtils.show(ShowAnnActivity.this, "回复成功");
						}else if (jsonObject.getString("error").equals("2")) {
							Intent intent = new Intent(ShowAnnActivity.this,LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							ShowAnnActivity.this.finish();
							PrefUtils.clear(ShowAnnActivity.this);
							ToastUtils.show(ShowAnnActivity.this, "您的账号已在别处登录,请重新登录");
						}else {
							ToastUtils.show(ShowAnnActivity.this, "回复失败");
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
