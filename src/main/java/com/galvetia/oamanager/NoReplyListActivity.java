/*
 * Lists approvals that have not been replied to, for the category passed in as the "position"
 * extra. Each onResume and each pull to refresh or load more calls showList, which sends an
 * asynchronous GET. On success the approvals_list array replaces arrList, and NorepleAdapter
 * rebuilds its rows from that array. Tapping a row opens ShowWebViewActivity with that approval's
 * id, its type name and state "no". The num counter decides whether a response must collapse the
 * list's pull indicators.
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
 * 未回复列表
 * 
 */
public class NoReplyListActivity extends BaseActivity {

	private Topbar topbarNoreplylist;
	private XListView mlistNoreplyList;
	private NorepleAdapter adapter;
	/**
	 * The category index from the caller, defaulting to 0, sent to the server as the "type"
	 * argument.
	 */
	private int position;
	/**
	 * The last array the server returned with error "0". It is null until then, and the adapter
	 * treats null as an empty list.
	 */
	private JSONArray arrList;
	private String approval_id;
	/**
	 * Counts pulls since the last resume. onResume resets it to 0 right after issuing its request,
	 * and the reply arrives later, so a resume-only load sees 0. Any pull makes it positive, and
	 * the reply then stops the pull indicators.
	 */
	private int num = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_no_reply_list);
		position = getIntent().getIntExtra("position", 0);
		initView();
	}

	private void initView() {
		topbarNoreplylist = (Topbar) this.findViewById(R.id.topbar_noreplylist);

		topbarNoreplylist.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {

			}

			@Override
			public void leftClick() {
				NoReplyListActivity.this.finish();
			}
		});

		mlistNoreplyList = (XListView) this
				.findViewById(R.id.mlist_noreply_list);
		adapter = new NorepleAdapter();
		mlistNoreplyList.setAdapter(adapter);
		//初始化ListView
        mlistNoreplyList.setPullLoadEnable(true);
        mlistNoreplyList.setPullRefreshEnable(true);
        //设置监听器
        mlistNoreplyList.setXListViewListener(new XListView.IXListViewListener(){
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
		
		
		mlistNoreplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if(arrList != null){
					// The click position is shifted down by one before it is used as an arrList
					// index. A position outside the array makes getJSONObject throw a
					// JSONException, which is printed, and nothing opens.
					approval_id = NoReplyListActivity.this.arrList.getJSONObject(position-1).getString("approval_id");
					Intent intent = new Intent(NoReplyListActivity.this,ShowWebViewActivity.class);
					intent.putExtra("id", approval_id);
					intent.putExtra("state", "no");
					intent.putExtra("type", NoReplyListActivity.this.arrList.getJSONObject(position-1).getString("type_name"));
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
		// The list is fetched on every resume, so it also refreshes after returning from the
		// detail screen. num is cleared only after the request has been sent.
		showList();
		num = 0;

	}
	
	
/**
 * 获取listview数据
 */
	private void showList() {
		// The progress dialog is closed in both the failure and the success callback.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "received_list");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// This builds a JSON string by hand, with status fixed at 1 and type taken from position.
		// For example, position 3 gives {"status":"1","type":"3"}.
		loginPara.put("arguments", "{\"status\":\"" + 1 + "\",\"type\":\""
				+ position + "\"}");
		FinalHttp fh = new FinalHttp();

		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(NoReplyListActivity.this, "网络错误");
						NoReplyListActivity.this.closeDialog();
						mlistNoreplyList.stopLoadMore();// 失败也要收起刷新、加载
						mlistNoreplyList.stopRefresh();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);

						NoReplyListActivity.this.closeDialog();

						try {
							JSONObject jsonObject = new JSONObject(
									t.toString());
							// Error "0" replaces the list. Error "2" means the account is logged
							// in elsewhere. Any other code shows "failed to get data" and keeps
							// the previous list.
							if (jsonObject.getString("error").equals("0")) {

								arrList = jsonObject.getJSONObject("body")
										.getJSONArray("approvals_list");

							} else if (jsonObject.getString("error").equals(
									"2")) {
								// A new task that clears the old one makes the login screen the
								// only one left. This screen finishes, stored preferences are
								// cleared and the user is asked to log in again.
								Intent intent = new Intent(
										NoReplyListActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								NoReplyListActivity.this.startActivity(intent);
								NoReplyListActivity.this.finish();
								PrefUtils.clear(NoReplyListActivity.this);
								ToastUtils.show(NoReplyListActivity.this,
										"您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils
										.show(NoReplyListActivity.this, "获取数据失败");
							}
							// Runs in every branch, so the list redraws whether or not arrList
							// changed.
							adapter.notifyDataSetChanged();
							// Only a reply to a pull collapses the refresh and load-more headers.
							// A reply to the resume load leaves them untouched.
							if(num>0){
								mlistNoreplyList.stopLoadMore();
								mlistNoreplyList.stopRefresh();
							
							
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
			// A null list, before any successful load, counts as zero rows.
			return NoReplyListActivity.this.arrList == null ? 0 : NoReplyListActivity.this.arrList.length();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the index itself; rows read their data straight from arrList by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when no recycled view is offered. Its child views
			// are cached in a ViewHolder stored as the view's tag and are reused on later calls.
			if (convertView == null) {
				convertView = View.inflate(NoReplyListActivity.this,
						R.layout.noreplylist_item, null);
				holder = new ViewHolder();
				holder.textName = (TextView) convertView
						.findViewById(R.id.text_noreplylist_name);
				holder.textBm = (TextView) convertView
						.findViewById(R.id.text_noreplylist_bm);
				holder.textTime = (TextView) convertView
						.findViewById(R.id.text_noreplylist_time);
				holder.textTitle = (TextView) convertView
						.findViewById(R.id.text_noreplylist_title);
				holder.textContent = (TextView) convertView
						.findViewById(R.id.text_noreplylist_content);
				holder.btnOther = (Button) convertView
						.findViewById(R.id.btn_noreplylist_other);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each field comes from the same approval object at this index. A missing key throws a
			// JSONException, which is printed, and the fields after it are not set.
			try {
				holder.textName.setText(NoReplyListActivity.this.arrList
						.getJSONObject(position).getString("user_name"));
				holder.textBm.setText(NoReplyListActivity.this.arrList
						.getJSONObject(position).getString("rank_name"));
				holder.textTime.setText(NoReplyListActivity.this.arrList
						.getJSONObject(position).getString("add_time"));
				holder.textTitle.setText(NoReplyListActivity.this.arrList
						.getJSONObject(position).getString("title"));
				holder.textContent.setText(NoReplyListActivity.this.arrList
						.getJSONObject(position).getString("content"));
				holder.btnOther.setText(NoReplyListActivity.this.arrList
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
