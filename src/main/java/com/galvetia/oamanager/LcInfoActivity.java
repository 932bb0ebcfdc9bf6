/*
 * Shows the steps of one process, picked by the "lcId" string extra, as a plain list with no
 * pull-to-refresh and no load-more. onCreate reads the id and binds the list to the adapter. Every
 * onResume calls getLcInfo, which sends a get_process request. When the reply's "error" is "0", it
 * puts the body's process_point entries into a new arr and has the adapter redraw. The adapter
 * reads arr each time it draws, so arr is the only state the network callback and the list share.
 * When "error" is "2", stored preferences are cleared and LoginActivity opens in a fresh task.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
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
 * 流程详情界面
 */
public class LcInfoActivity extends BaseActivity {

	private Topbar topbarLcinfo;
	private XListView mlistLcinfo;
	private LcInfodapter adapter = new LcInfodapter();
	/**
	 * Rows the adapter draws; getLcInfo assigns a new list on each successful fetch, and getCount
	 * treats null as empty.
	 */
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	/**
	 * Set once in onCreate from the intent and sent as process_id by every getLcInfo call.
	 */
	private String lcId = null;
	/**
	 * Scratch span text rebuilt on each getView call; it is used only inside that call.
	 */
	private SpannableString styledText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lc_info);
		lcId = getIntent().getStringExtra("lcId");
		initView();
	}

	private void initView() {
		topbarLcinfo = (Topbar) findViewById(R.id.topbar_lcinfo);
		mlistLcinfo = (XListView) findViewById(R.id.mlist_lcinfo);
		// Both pull gestures are off, so the list only changes when getLcInfo completes.
		mlistLcinfo.setPullLoadEnable(false);
		mlistLcinfo.setPullRefreshEnable(false);
		topbarLcinfo.setOnTopbarClickListener(new TopbarLcInfoListener());
		mlistLcinfo.setAdapter(adapter);
	}

	private class TopbarLcInfoListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {
		}

	}

	/**
	 * 流程详情
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here, not in onCreate, reloads the steps every time the screen comes back to
		// the foreground.
		getLcInfo();
	}

	private void getLcInfo() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_process");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// The arguments value is JSON text built by concatenation; lcId "15" gives
		// {"process_id":"15"}.
		loginPara.put("arguments", "{\"process_id\":\"" + lcId + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/project_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(LcInfoActivity.this, "网路错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				// The dialog is closed before parsing, so a JSONException below cannot leave it
				// showing; onFailure closes it on the other path.
				closeDialog();
				System.out.println(t.toString());
				JSONObject result;
				try {
					result = new JSONObject(t.toString());
					String error = result.getString("error");
					if (error.equals("0")) {
						JSONArray projectList = result
								.getJSONObject("body").getJSONArray(
										"process_point");
						// A new list on each success means a repeated onResume replaces the rows
						// and never appends duplicates.
						arr = new ArrayList<JSONObject>();
						for (int i = 0; i < projectList.length(); i++) {
							arr.add(projectList.getJSONObject(i));
						}
						adapter.notifyDataSetChanged();
					} else if (error.equals("2")) {
						Intent intent = new Intent(LcInfoActivity.this,
								LoginActivity.class);
						// NEW_TASK with CLEAR_TASK removes this screen and the ones beneath it, so
						// Back cannot return to them after login is lost.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						LcInfoActivity.this.finish();
						PrefUtils.clear(LcInfoActivity.this);
						ToastUtils.show(LcInfoActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(LcInfoActivity.this, "流程信息获取失败");
					}
				} catch (JSONException e) {
					// A malformed reply or a missing key lands here: the list keeps its previous
					// rows and no toast is shown.
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	private class LcInfodapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arr == null ? 0 : arr.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates and looks up the row views once, then keeps them in the tag so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(LcInfoActivity.this,
						R.layout.lcinfo_item, null);
				holder = new ViewHolder();
				holder.textLcinfoName = (TextView) convertView
						.findViewById(R.id.text_lcinfo_name);
				holder.textLcinfoFzr = (TextView) convertView
						.findViewById(R.id.text_lcinfo_fzr);
				holder.textLcinfoZxr = (TextView) convertView
						.findViewById(R.id.text_lcinfo_zxr);
				holder.viewLcInfoBottom = convertView
						.findViewById(R.id.view_lcinfo_bottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// If a key is missing, the remaining setText calls for this row are skipped.
			try {
				holder.textLcinfoName.setText(arr.get(position).getString(
						"name"));
				holder.textLcinfoFzr.setText(arr.get(position).getString(
						"rank_name")
						+ "负责");
				// The label "负责人：" is exactly four characters, which the span below depends on.
				holder.textLcinfoZxr.setText("负责人："
						+ arr.get(position).getString(
								"user_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Characters 0 to 4 cover only that label prefix, so for "负责人：" followed by a name
			// only the label takes the fz_pro style.
			styledText = new SpannableString(
					holder.textLcinfoZxr.getText().toString());
			styledText.setSpan(new TextAppearanceSpan(LcInfoActivity.this,
					R.style.fz_pro), 0, 4,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.textLcinfoZxr.setText(styledText, TextView.BufferType.SPANNABLE);
			// Only the last row shows the bottom view; with three steps, only position 2 shows it.
			if (arr.size() - 1 == position) {
				holder.viewLcInfoBottom.setVisibility(View.VISIBLE);
			} else {
				holder.viewLcInfoBottom.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			private TextView textLcinfoName;
			private TextView textLcinfoFzr;
			private TextView textLcinfoZxr;
			private View viewLcInfoBottom;
		}

	}
}
