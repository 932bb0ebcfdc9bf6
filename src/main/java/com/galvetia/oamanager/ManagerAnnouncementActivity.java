/*
 * Shows a paged list of announcements fetched from the notice interface. It reloads the first page
 * on every onResume and on pull-to-refresh and appends older pages on pull-up. The shared field
 * num is the begin_id sent with each request: 0 means start over and replace arr, otherwise it is
 * the id of the last loaded row and new rows are appended. FileAdapter reads rows straight from
 * arr. Tapping a row opens ShowAnnActivity with that row's id; the top bar's right button opens
 * WriteAnnActivity and the left one closes the screen.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.IntentUtils;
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
 * 管理公告界面
 */
public class ManagerAnnouncementActivity extends BaseActivity {

	private Topbar topbarAnnouncement;
	/**
	 * Body array of the latest reply, copied row by row into arr.
	 */
	private JSONArray listArr;
	private JSONObject result;
	private XListView xlistAnnouncement;
	/**
	 * begin_id for the next request; 0 selects the first page.
	 */
	private int num = 0;
	private FileAdapter fileAdapter = new FileAdapter();
	private String notice_id = null;// 公告的id号
	/**
	 * Replaced rather than cleared on refresh; the adapter reads this field on every call, so the
	 * new list is seen right away.
	 */
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_announcement);
		initView();
	}

	private void initView() {
		topbarAnnouncement = (Topbar) findViewById(R.id.topbar_announcement);
		xlistAnnouncement = (XListView) findViewById(R.id.xlist_announcement);
		xlistAnnouncement.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (arr.size() > 0) {
					try {
						// The clicked position is shifted down by one to index arr, so position 1
						// maps to the first loaded announcement.
						notice_id = arr.get(position - 1).getString("id");
						Intent intent = new Intent(
								ManagerAnnouncementActivity.this,
								ShowAnnActivity.class);
						intent.putExtra("notice_id", notice_id);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// With no rows loaded, the detail screen is opened without a notice_id extra.
					IntentUtils.startActivity(ManagerAnnouncementActivity.this,
							ShowAnnActivity.class);// 点击item 进入公告详情
				}
			}
		});
		xlistAnnouncement.setPullLoadEnable(true);
		xlistAnnouncement.setPullRefreshEnable(true);
		xlistAnnouncement.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				num = 0;
				arr = new ArrayList<JSONObject>();// 清空 后再进行添加
				// Notifying with the emptied list blanks the view while the first page is
				// requested.
				fileAdapter.notifyDataSetChanged();
				getAnniuncementInfo();
			}

			@Override
			public void onLoadMore() {
				try {
					if (arr.size() > 0) {
						// The last row's id becomes begin_id. Example: if the last row has id
						// "42", the next request sends begin_id "42" and its rows are appended; a
						// non-numeric id is caught below and no request is made.
						num = Integer.parseInt(arr.get(arr.size() - 1)
								.getString("id"));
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
				IntentUtils.startActivity(ManagerAnnouncementActivity.this,
						WriteAnnActivity.class);// 点击添加后 进入 编辑公告界面

			}

			@Override
			public void leftClick() {
				finish();
			}
		});

	}

	// 定制化ListView 适配器
	class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Null check covers arr before any assignment, returning zero rows.
			if (arr == null) {
				return 0;
			} else {
				return arr.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Both getItem and getItemId return the position itself; row data comes only from arr
			// inside getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHorder horder;
			// A new row view is inflated only when none is recycled; its holder is stored as the
			// tag so reused rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = View.inflate(ManagerAnnouncementActivity.this,
						R.layout.manager_announcement_item, null);
				horder = new ViewHorder();
				horder.title = (TextView) convertView
						.findViewById(R.id.text_managerann_title);
				horder.time = (TextView) convertView
						.findViewById(R.id.text_managerann_time);
				horder.num = (TextView) convertView
						.findViewById(R.id.text_managerann_num);
				convertView.setTag(horder);
			} else {
				horder = (ViewHorder) convertView.getTag();
			}
			try {
				horder.title.setText(arr.get(position).getString("title"));
				horder.time.setText(arr.get(position).getString("time"));
				horder.num.setText(arr.get(position).getString("notice_re_count"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHorder {
			TextView title;// 标题
			TextView time;// 时间
			TextView num; // 数量
		}
	}

	/**
	 * 获取通知公告列表信息
	 */
	private void getAnniuncementInfo() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list");// 公告列表
		loginPara.put("eq_id", AppUtils.getDeviceId(this)); // 设备id
		loginPara.put("appver", AppUtils.getVersion(this)); // app版本号
		loginPara.put("platform", "android"); // 登录平台
		loginPara.put("ip", AppUtils.getIpAddress()); // ip
		loginPara.put("user_id",
				PrefUtils.getString("userId", "", this)); // 用户id
		// begin_id is sent as a quoted string inside the arguments JSON.
		loginPara.put("arguments", ("{\"begin_id\":\"" + num + "\"}"));

		FinalHttp fh = new FinalHttp();
		fh.get("http://api.example/interface_app/notice_interface.php", loginPara,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						runOnUiThread(new Runnable() {
							public void run() {
								ToastUtils.show(ManagerAnnouncementActivity.this,
										"网络错误,请检查");
								closeDialog();
								xlistAnnouncement.stopRefresh();
								xlistAnnouncement.stopLoadMore();
							}
						});
					};

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						closeDialog();
						try {
							result = new JSONObject(t.toString());
							// Error "2" means the session is no longer valid: the task is cleared,
							// LoginActivity starts alone, and all preferences are wiped.
							if (result.getString("error").equals("2")) {
								Intent intent = new Intent(
										ManagerAnnouncementActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils
										.clear(ManagerAnnouncementActivity.this);
								ToastUtils
										.show(ManagerAnnouncementActivity.this,
												"您的账号已在别处登录,请重新登录");
							}
							listArr = result.getJSONArray("body");
							// A first-page reply replaces the list; later pages append to what is
							// already shown.
							if(num == 0){
								arr = new ArrayList<JSONObject>();
							}
							for (int i = 0; i < listArr.length(); i++) {
								arr.add(listArr.getJSONObject(i));

							}
							if (result.getString("error").equals("0")) {
								// Only the indicator for the gesture that made the request is
								// stopped: refresh for num 0, load-more otherwise.
								if (num == 0) {
									fileAdapter.notifyDataSetChanged();
									xlistAnnouncement.stopRefresh();
								} else {
									fileAdapter.notifyDataSetChanged();
									xlistAnnouncement.stopLoadMore();
								}

							} else {
								ToastUtils
										.show(ManagerAnnouncementActivity.this,
												"列表数据获取失败");
								xlistAnnouncement.stopRefresh();
								xlistAnnouncement.stopLoadMore();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							// On a malformed reply both indicators are stopped so neither stays
							// spinning.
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
	        // Resetting num here makes every return to the screen, including right after onCreate,
	        // reload the first page and replace the list.
	        num = 0;
			getAnniuncementInfo();
	    }
}
