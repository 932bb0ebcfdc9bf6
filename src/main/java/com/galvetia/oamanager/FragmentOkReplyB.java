/*
 * Shows the user's approval requests fetched with status "2" in a pull-to-refresh list, and opens
 * the shared detail screen with state "yes" for the tapped row. getYesData runs on every resume
 * and sends the same list call as FragmentNoreplyB, differing only in status. On an error "0"
 * reply it stores body.approval_list and sets a new NoReplyAdapter. Error "2" sends the user back
 * to the login screen and clears preferences. Any other code shows a failure toast.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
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
 * 结束界面的fragment
 * 
 */
public class FragmentOkReplyB extends Fragment {

	private XListView myListView;
	private NoReplyAdapter adapter;
	/**
	 * Null until the first successful load. getCount and the click guard both depend on that, and
	 * each reload swaps in a whole new array.
	 */
	private JSONArray approvalList;
	/**
	 * Written on each tap and used only for the Intent built right after it.
	 */
	private String approval_id;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmnt_mysend_okreply, container, false);
		myListView = (XListView) view.findViewById(R.id.mlist_mysendok);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Taps made before any data has arrived do nothing.
					if (approvalList != null) {
						// 列表第一项是下拉刷新的头部，所以位置减一
						approval_id = approvalList.getJSONObject(position - 1)
								.getString("approval_id");
						Intent intent = new Intent(getActivity(),
								ShowWebViewActivity.class);
						intent.putExtra("id", approval_id);
						// The "yes" flag tells the shared detail screen which set the item came
						// from, as opposed to the "no" that FragmentNoreplyB sends.
						intent.putExtra("state", "yes");
						intent.putExtra(
								"type",
								approvalList.getJSONObject(position - 1)
										.getString("type_name"));
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// 开启加载更多和刷新
		myListView.setPullLoadEnable(true);
		myListView.setPullRefreshEnable(true);
		// Both pull actions only end their spinners straight away; new data comes only from
		// onResume.
		myListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				myListView.stopRefresh();
			}

			@Override
			public void onLoadMore() {
				myListView.stopLoadMore();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, including a return from the detail screen.
		getYesData();
	}

	/** 获取我的已结束数据 */
	private void getYesData() {
		((BaseFragmentActivity) getActivity()).showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara
				.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		// Same call as the status "1" list, so this screen differs only in that value.
		loginPara.put("arguments", "{\"show_list\":\"1\"," + "\"status\":\"2\"}");

		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// getActivity() is null once the fragment has been detached, and this
						// return keeps the code below from using it.
						if (getActivity() == null) return;// 界面已离开
						ToastUtils.show(getActivity(), "网络错误");
						((BaseFragmentActivity) getActivity()).closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						if (getActivity() == null) return;// 界面已离开
						((BaseFragmentActivity) getActivity()).closeDialog();

						try {
							JSONObject jsonObject = new JSONObject(t
									.toString());
							// If "error" is missing, getString throws and the catch only logs it,
							// so the list keeps its previous adapter.
							if (jsonObject.getString("error").equals("0")) {
								approvalList = jsonObject.getJSONObject(
										"body").getJSONArray("approval_list");
								// 创建适配器
								adapter = new NoReplyAdapter();
								// 设置适配器
								myListView.setAdapter(adapter);
							} else if(jsonObject.getString("error").equals("2")){//后台把账号踢掉
								Intent intent=new Intent(getActivity(),LoginActivity.class);
								// Clearing the task means Back cannot return to this screen after
								// being sent to the login screen.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								getActivity().finish();
								// Clears the stored preferences, including the userId sent by
								// every request.
								PrefUtils.clear(getActivity());
								ToastUtils.show(getActivity(), "您的账号已在别处登录,请重新登录");
								
							}else {
								ToastUtils.show(getActivity(), "获取数据失败");
							}
							System.out.println(t.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
	}

	class NoReplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return approvalList == null ? 0 : approvalList.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row data; getView reads approvalList itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A view is inflated only when none is given to recycle; a recycled view brings its
			// holder through the tag.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.mysend_okreplyb, null);
				holder = new ViewHolder();
				holder.textMysengOkState = (TextView) convertView
						.findViewById(R.id.text_mysengok_state);
				holder.textMysengOkTime = (TextView) convertView
						.findViewById(R.id.text_mysengok_time);
				holder.textMysengOkPersion = (TextView) convertView
						.findViewById(R.id.text_mysengok_persion);
				holder.btnMysengOkState = (Button) convertView
						.findViewById(R.id.btn_mysengok_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				String content = approvalList.getJSONObject(position).getString(
						"title");
				// Only titles longer than five characters are cut: ten characters become the first
				// five plus "...", and five or fewer stay whole.
				if (content.length() > 5) {
					content = content.substring(0, 5) + "...";
				}
				holder.textMysengOkState.setText(content);
				holder.textMysengOkTime.setText(approvalList.getJSONObject(
						position).getString("add_time"));
				// Labels the row with rank_user_name after the "审批人：" prefix, with no waiting
				// wording as in FragmentNoreplyB.
				holder.textMysengOkPersion.setText("审批人："
						+ approvalList.getJSONObject(position).getString(
								"rank_user_name"));
				holder.btnMysengOkState.setText(approvalList.getJSONObject(
						position).getString("type_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			TextView textMysengOkState, textMysengOkTime, textMysengOkPersion;
			Button btnMysengOkState;
		}
	}
}
