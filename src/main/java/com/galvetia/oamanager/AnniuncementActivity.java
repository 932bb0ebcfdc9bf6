/*
 * Shows the user's announcements in a list with pull-to-refresh and load-more, fetched page by
 * page from the server, and opens the detail screen with the tapped announcement's id. The fields
 * num and arr are the shared state. onResume and onRefresh reset num to 0, while onLoadMore sets
 * num to the last loaded id before calling getAnniuncementInfo. Its success callback replaces arr
 * when num is 0 and appends to it otherwise. FileAdapter renders arr directly, so
 * notifyDataSetChanged must follow every change to it.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.IntentUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanager.util.Utility;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告列表
 */

public class AnniuncementActivity extends BaseActivity {
	private Topbar topbarAnnouncement; //topbar
	private XListView xlistAnnouncement; //下拉列表
	/**
	 * Sent as begin_id: 0 asks for the first page, and any other value is the id of the last row
	 * already shown.
	 */
	private int num = 0; //起始公告id
	private FileAdapter fileAdapter = new FileAdapter();
	MyBitmapUtils bitmapUtils = new MyBitmapUtils();
	private JSONObject result;
	private JSONArray listArr;
	private String notice_id = null; //公告id
	/**
	 * Rows the adapter draws. A refresh replaces it and load-more appends to it.
	 */
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anniuncement);
		initView();
	}
	
	/**
	 * 初始化
	 */
	private void initView() {
		topbarAnnouncement = (Topbar) findViewById(R.id.topbar_ann);
		xlistAnnouncement = (XListView) findViewById(R.id.xlist_ann);
		xlistAnnouncement.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(arr!=null){
					// 列表第一行是下拉刷新的头部,最后一行是加载更多的底部
					if(position < 1 || position > arr.size()){
						return;
					}
					try {
						// The header takes position 0, so row k sits at position k+1. With 3 rows,
						// positions 1 to 3 map to arr 0 to 2, and positions 0 and 4 were rejected
						// above.
						notice_id = arr.get(position - 1).getString("id");
						Intent intent = new Intent(
								AnniuncementActivity.this,
								ShowAnnActivity.class);
						intent.putExtra("notice_id", notice_id);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					IntentUtils.startActivity(AnniuncementActivity.this, ShowAnnActivity.class);
				}
			}
		});
		// 开启下拉加载和刷新
		xlistAnnouncement.setPullLoadEnable(true);
		xlistAnnouncement.setPullRefreshEnable(true);
		xlistAnnouncement.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Clearing arr and notifying before the request empties the list at once instead
				// of showing stale rows until the response arrives.
				num = 0;
				arr = new ArrayList<JSONObject>();
				fileAdapter.notifyDataSetChanged();
				getAnniuncementInfo();
			}

			@Override
			public void onLoadMore() {
				try {
					if(arr.size()>0){
						// If the last row's id is "37", num becomes 37 and the next request asks
						// for rows after it. Because num is not 0, the response is appended.
						num = Integer.parseInt(arr.get(arr.size()-1).getString("id"));
						getAnniuncementInfo();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		xlistAnnouncement.setAdapter(fileAdapter);
		Utility.setListViewHeight(xlistAnnouncement, fileAdapter);
		topbarAnnouncement.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
				finish();
			}
		});

	}

	/**
	 * 从网络获取公告列表
	 */
	private void getAnniuncementInfo() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));// 设备号
		loginPara.put("appver", AppUtils.getVersion(this));// app版本号
		loginPara.put("platform", "android");// 平台类型
		loginPara.put("ip", AppUtils.getIpAddress());// ip地址
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));// 用户id
		// The server reads begin_id from a JSON string. With num 0 this sends {"begin_id":"0"}.
		loginPara.put("arguments", "{\"begin_id\":\"" + num + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/notice_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The failure callback posts its UI work to the main thread. It ends both the
				// refresh and the load-more spinners because it cannot tell which one started the
				// request.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(AnniuncementActivity.this, "网络错误,请检查");
						closeDialog();
						xlistAnnouncement.stopRefresh();
						xlistAnnouncement.stopLoadMore();
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					result = new JSONObject(t.toString());
					// Error "2" means the account is signed in elsewhere. The new task with a
					// cleared stack keeps the user from going back into signed-in screens, and the
					// stored preferences are wiped.
					if(result.getString("error").equals("2")){
						Intent intent = new Intent(AnniuncementActivity.this,
								LoginActivity.class);
						// 新建任务栈并清除原有的所有Activity
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(AnniuncementActivity.this);
						ToastUtils.show(AnniuncementActivity.this, "您的账号已在别处登录,请重新登录");
					}
					listArr = result.getJSONArray("body");
					// Starting a new list when num is 0 keeps onResume and refresh from
					// duplicating rows already shown.
					if(num == 0){
						arr = new ArrayList<JSONObject>();
					}
					for(int i=0;i<listArr.length();i++){
						arr.add(listArr.getJSONObject(i));
					}
					if (result.getString("error").equals("0")) {
						// num tells which gesture started the request, so only the matching
						// spinner is stopped.
						if(num == 0){
							fileAdapter.notifyDataSetChanged();
							xlistAnnouncement.stopRefresh();
						}else{
							fileAdapter.notifyDataSetChanged();
							xlistAnnouncement.stopLoadMore();
						}
						
					} else {
						ToastUtils.show(AnniuncementActivity.this,"获取列表失败");
						xlistAnnouncement.stopRefresh();
						xlistAnnouncement.stopLoadMore();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response would otherwise leave the refresh or load-more spinner
					// running.
					xlistAnnouncement.stopRefresh();
					xlistAnnouncement.stopLoadMore();
				}
				System.out.println(t.toString());
			}
		});

	}
	
	@Override
	 protected void onResume() {
		super.onResume();
		// Reloading the first page each time the screen is shown, for example after returning from
		// the detail screen, keeps the list and its counts current.
		num = 0;
		getAnniuncementInfo();
	}

	class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arr == null ? 0 : arr.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row. getView reads arr itself, so no caller
			// needs the JSONObject.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHorder horder;
			// A recycled row already carries its holder in the tag, so the findViewById lookups
			// run only when a row is first inflated.
			if(convertView == null){
				convertView = View.inflate(AnniuncementActivity.this, R.layout.anniuncement_item, null);
				horder = new ViewHorder();
				horder.head = (ImageView) convertView.findViewById(R.id.circle_write_ann);
				horder.icon = (ImageView) convertView.findViewById(R.id.image_ann_red);
				horder.name = (TextView) convertView.findViewById(R.id.text_ann_name);
				horder.time = (TextView) convertView.findViewById(R.id.text_ann_time);
				horder.num = (TextView) convertView.findViewById(R.id.text_ann_num);
				horder.title = (TextView) convertView.findViewById(R.id.text_ann_title);
				horder.content = (TextView) convertView.findViewById(R.id.text_ann_content);
				convertView.setTag(horder);
			}else{
				horder = (ViewHorder) convertView.getTag();
			}
			try {
				bitmapUtils.display(horder.head, arr.get(position).getString("headimgurl"), R.drawable.test);
				// notice_todo "1" marks a pending announcement: its count is shown in the purple
				// color with the red icon visible. Any other value greys the count and hides the
				// icon.
				if(arr.get(position).getString("notice_todo").equals("1")){
					horder.num.setTextColor(Color.parseColor("#5842c3"));
					horder.icon.setVisibility(View.VISIBLE);
				}else{
					horder.num.setTextColor(Color.parseColor("#b4b2c0"));
					horder.icon.setVisibility(View.GONE);
				}
				horder.name.setText(arr.get(position).getString("user_name"));
				horder.title.setText(arr.get(position).getString("title"));
				horder.time.setText(arr.get(position).getString("time"));
				horder.num.setText(arr.get(position).getString("notice_re_count"));
				horder.content.setText(arr.get(position).getString("content"));
			} catch (JSONException e) {
				// A missing key stops filling the row at that field, so later fields keep whatever
				// the recycled view showed before.
				e.printStackTrace();
			}
			return convertView;
		}
		/**
		 * Holds the row's child views so scrolling does not repeat the lookups.
		 */
		class ViewHorder{
			ImageView head;
			ImageView icon;
			TextView name;
			TextView time;
			TextView num;
			TextView title;
			TextView content;
		}
		
	}
}
