/*
 * Lists approvals that have already been replied to, for the category in the "position" extra. The
 * "other" extra chooses which reply status is requested. Each onResume and each pull calls
 * showList, which sends an asynchronous GET. A successful reply replaces arrList, and
 * NorepleAdapter rebuilds its rows from that array. Tapping a row opens ShowWebViewActivity with
 * the approval id, its type name and state "yes". The num counter decides whether a response must
 * collapse the pull indicators.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已回复列表
 * 
 */
public class OkReplyListActivity extends BaseActivity {

	private Topbar topbarOkreplylist;
	private XListView mlistOkreplyList;
	private NorepleAdapter adapter;
	/**
	 * position is sent as the "type" argument. other, defaulting to 0, only picks the status value
	 * in showList.
	 */
	private int position, other;
	/**
	 * Holds the latest array from an error "0" reply. It stays null until then, and the adapter
	 * shows no rows while it is null.
	 */
	private JSONArray arrList;
	private String approval_id;
    /**
     * Counts pulls since the last resume. It is reset right after the resume request is sent, so
     * that request's reply sees 0 and leaves the pull indicators alone.
     */
    private int num = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ok_reply_list);
		position = getIntent().getIntExtra("position", 0);
		other = getIntent().getIntExtra("other", 0);
		initView();
	}

	private void initView() {
		topbarOkreplylist = (Topbar) this.findViewById(R.id.topbar_okreplylist);

		topbarOkreplylist.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			@Override
			public void leftClick() {
				OkReplyListActivity.this.finish();
			}
		});

		mlistOkreplyList = (XListView) this
				.findViewById(R.id.mlist_okreply_list);
		adapter = new NorepleAdapter();
		mlistOkreplyList.setAdapter(adapter);
		//初始化ListView
        mlistOkreplyList.setPullLoadEnable(true);
        mlistOkreplyList.setPullRefreshEnable(true);
        //设置监听器
        mlistOkreplyList.setXListViewListener(new XListView.IXListViewListener(){
            @Override
            public void onRefresh() {
            	num++;
            	showList();
            }
            @Override
            public void onLoadMore() {
            	num++;
            	showList();
            }
        });
		
		mlistOkreplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if(arrList != null){
					// The click position is reduced by one to index arrList. An index outside the
					// array makes getJSONObject throw a JSONException, which is printed, and no
					// screen opens.
					approval_id = OkReplyListActivity.this.arrList.getJSONObject(position-1).getString("approval_id");
					Intent intent = new Intent(OkReplyListActivity.this,ShowWebViewActivity.class);
					intent.putExtra("id", approval_id);
					intent.putExtra("type", OkReplyListActivity.this.arrList.getJSONObject(position-1).getString("type_name"));
					intent.putExtra("state", "yes");
					startActivity(intent);
				}
			} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume fetches a fresh list, including after returning from the detail screen. num
		// is zeroed after the request has been issued but before its reply runs.
		showList();
		num = 0;

	}
	
	/**
	 * 获取listview数据
	 */
		private void showList() {
			// other equal to 0 asks for status 2, and any other value asks for status 3. For
			// example, other=1 and position=0 give {"status":"3","type":"0"}.
			int state;
			if(other == 0)
			{ state = 2;}
			else {state = 3;}
			// Both callbacks close this dialog.
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "received_list");
			loginPara.put("eq_id", AppUtils.getDeviceId(this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(this));
			loginPara.put("platform", "android");
			loginPara.put("user_id", PrefUtils.getString("userId", "", this));
			loginPara.put("arguments", "{\"status\":\"" + state + "\",\"type\":\""
					+ position + "\"}");
			FinalHttp fh = new FinalHttp();

			fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara,
					new AjaxCallBack<Object>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							ToastUtils.show(OkReplyListActivity.this, "网络错误");
							OkReplyListActivity.this.closeDialog();
							mlistOkreplyList.stopLoadMore();// 失败也要收起刷新、加载
							mlistOkreplyList.stopRefresh();
						}

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);

							OkReplyListActivity.this.closeDialog();

							try {
								JSONObject jsonObject = new JSONObject(
										t.toString());
								// Error "0" replaces arrList. Error "2" forces a new login. Any
								// other code shows "failed to get data" and keeps the old list.
								if (jsonObject.getString("error").equals("0")) {

									arrList = jsonObject.getJSONObject("body")
											.getJSONArray("approvals_list");

								} else if (jsonObject.getString("error").equals(
										"2")) {
									// Clearing the task leaves the login screen alone on the back
									// stack. This screen finishes, preferences are wiped and the
									// user is told the account is logged in elsewhere.
									Intent intent = new Intent(
											OkReplyListActivity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									OkReplyListActivity.this.startActivity(intent);
									OkReplyListActivity.this.finish();
									PrefUtils.clear(OkReplyListActivity.this);
									ToastUtils.show(OkReplyListActivity.this,
											"您的账号已在别处登录,请重新登录");
								} else {
									ToastUtils
											.show(OkReplyListActivity.this, "获取数据失败");
								}
								// Called in every branch, so the list redraws even when arrList
								// did not change.
								adapter.notifyDataSetChanged();
								// Only replies that follow a pull collapse the refresh and
								// load-more headers.
								if(num>0){
									mlistOkreplyList.stopLoadMore();
									mlistOkreplyList.stopRefresh();
								
								
								}
								System.out.println(t.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					});
		}

	class NorepleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows until the first successful load sets arrList.
			return OkReplyListActivity.this.arrList == null ? 0 : OkReplyListActivity.this.arrList.length();
		}

		@Override
		public Object getItem(int position) {
			// The index stands in for the item, since rows read arrList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when none is recycled. Its child views are found once,
			// kept in a ViewHolder tag and reused on later calls.
			if (convertView == null) {
				convertView = View.inflate(OkReplyListActivity.this,
						R.layout.okreplylist_item, null);
				holder = new ViewHolder();
				holder.textName = (TextView) convertView
						.findViewById(R.id.text_okreplylist_name);
				holder.textBm = (TextView) convertView
						.findViewById(R.id.text_okreplylist_bm);
				holder.textTime = (TextView) convertView
						.findViewById(R.id.text_okreplylist_time);
				holder.textTitle = (TextView) convertView
						.findViewById(R.id.text_okreplylist_title);
				holder.textContent = (TextView) convertView
						.findViewById(R.id.text_okreplylist_content);
				holder.btnOther = (Button) convertView
						.findViewById(R.id.btn_okreplylist_other);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// All six fields are read from the approval at this index. A missing key throws a
			// JSONException, which is printed, and the remaining fields are skipped.
			try {
				holder.textName.setText(OkReplyListActivity.this.arrList
						.getJSONObject(position).getString("user_name"));
				holder.textBm.setText(OkReplyListActivity.this.arrList
						.getJSONObject(position).getString("rank_name"));
				holder.textTime.setText(OkReplyListActivity.this.arrList
						.getJSONObject(position).getString("add_time"));
				holder.textTitle.setText(OkReplyListActivity.this.arrList
						.getJSONObject(position).getString("title"));
				holder.textContent.setText(OkReplyListActivity.this.arrList
						.getJSONObject(position).getString("content"));
				holder.btnOther.setText(OkReplyListActivity.this.arrList
						.getJSONObject(position).getString("type_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			TextView textName;
			TextView textBm;
			TextView textTime;
			TextView textTitle;
			TextView textContent;
			Button btnOther;
		}
	}
}
