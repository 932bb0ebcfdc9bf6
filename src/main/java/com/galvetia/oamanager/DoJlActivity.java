/*
 * Shows the operation log of one project. The project id comes from the launching intent, and the
 * list is fetched again from the server in every onResume. A successful response fills the arr
 * field, which the inner adapter reads directly. The error field picks the outcome: "0" shows the
 * log, "2" signs the user out to LoginActivity, and anything else shows a toast. The top bar's
 * left button closes the screen.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.TimeUtils;
import com.galvetia.oamanager.util.ToastUtils;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: DoJlActivity
 * @Description: 操作记录
 */
public class DoJlActivity extends BaseActivity {

	private Topbar topbarDojl;
	private XListView mlistDojl;
	/**
	 * Defaults to -1 when the intent has no projectId extra, and that value is still sent in the
	 * request.
	 */
	private int projectId;
	/**
	 * Replaced by a new list on each successful load; the adapter reads this field rather than
	 * holding its own copy, so it sees the replacement.
	 */
	private ArrayList<JSONObject> arr;
	private DoDtAdpter adpter;
	private MyBitmapUtils bitmapUtils2 = new MyBitmapUtils();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arr = new ArrayList<JSONObject>();
		adpter = new DoDtAdpter();
		setContentView(R.layout.activity_do_jl);
		projectId = getIntent().getIntExtra("projectId", -1);
		initView();
	}

	private void initView() {
		mlistDojl = (XListView) findViewById(R.id.mlist_dojl);
		// Pull-to-refresh and load-more are both off; each resume does one full fetch with no
		// paging.
		mlistDojl.setPullLoadEnable(false);
		mlistDojl.setPullRefreshEnable(false);
		mlistDojl.setAdapter(adpter);
		topbarDojl = (Topbar) findViewById(R.id.topbar_dojl);
		topbarDojl.setOnTopbarClickListener(new DoJlListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching in onResume means the log is reloaded whenever the screen comes back to the
		// front, not only when it is first created.
		getDojlList();
	}

	private void getDojlList() {
		// The progress dialog is closed in both onFailure and onSuccess, before any parsing, so a
		// parse error does not leave it showing.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_record");
		loginPara.put("eq_id", AppUtils.getDeviceId(DoJlActivity.this));
		loginPara.put("appver", AppUtils.getVersion(DoJlActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id",
				PrefUtils.getString("userId", "", DoJlActivity.this));
		// The arguments value is a JSON string built by concatenation, so projectId 12 is sent as
		// {"project_id":"12"}.
		loginPara.put("arguments", "{\"project_id\":\"" + projectId + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.oamanager.example/interface_app/project_interface.php",
				loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(DoJlActivity.this, "网路错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				closeDialog();
				System.out.println(t.toString());
				try {
					JSONObject result = new JSONObject(t.toString());
					String error = result.getString("error");
					if (error.equals("0")) {
						JSONArray projectList = result.getJSONObject("body")
								.getJSONArray("project_log");
						// A fresh list replaces the old one, so entries from an earlier resume are
						// not appended twice.
						arr = new ArrayList<JSONObject>();
						for (int i = 0; i < projectList.length(); i++) {
							arr.add(projectList.getJSONObject(i));
						}
						adpter.notifyDataSetChanged();
					} else if (error.equals("2")) {
						Intent intent = new Intent(DoJlActivity.this,
								LoginActivity.class);
						// NEW_TASK together with CLEAR_TASK drops the existing back stack, so Back
						// from the login screen cannot return here; stored preferences are then
						// cleared.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(DoJlActivity.this);
						ToastUtils.show(DoJlActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(DoJlActivity.this, "项目列表获取失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	class DoDtAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			return arr == null ? 0 : arr.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the JSON entry; callers must read arr themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(DoJlActivity.this,
						R.layout.dojl_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.text_doji_name);
				holder.time = (TextView) convertView
						.findViewById(R.id.text_doji_time);
				holder.content = (TextView) convertView
						.findViewById(R.id.text_doji_content);
				holder.head = (CircleImageView) convertView
						.findViewById(R.id.circleimage_dojl);
				holder.line = convertView.findViewById(R.id.view_dojl_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				holder.name.setText(arr.get(position).getString("edit_person"));
				holder.time.setText(TimeUtils.stampToDate(arr.get(position)
						.getString("edit_time") + "000"));
				holder.content.setText(arr.get(position).getString(
						"edit_content"));
				bitmapUtils2.display(holder.head,
						arr.get(position).getString("img"), R.drawable.test);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The bottom line shows only on the last row; both branches set it because a recycled
			// row keeps its previous visibility.
			if (position == arr.size() - 1) {
				holder.line.setVisibility(View.VISIBLE);
			} else {
				holder.line.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView name, time, content;
			CircleImageView head;
			View line;
		}
	}

	/**
	 * The left button closes the activity, and the right button does nothing.
	 */
	private class DoJlListener implements Topbar.topbarCilkListener {
		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {
		}
	}
}
