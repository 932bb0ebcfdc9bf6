/*
 * Shows the user's approval requests fetched with status "1" in a pull-to-refresh list, and opens
 * a detail screen for the tapped one. Every onResume calls getNoData, which shows the host
 * activity's dialog and sends a GET with device, address, version and user fields. On an error "0"
 * reply it stores body.approval_list in approvalList and sets a fresh NoReplyAdapter. The adapter
 * and the click listener both read approvalList, so rows and taps refer to the array from the
 * latest successful load.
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
 * 未结束界面的fragment
 * 
 */
public class FragmentNoreplyB extends Fragment {

	private XListView myListView;
	/**
	 * Null until the first successful load, so getCount returns 0 and taps are ignored. Each
	 * reload replaces the whole array rather than appending to it.
	 */
	private JSONArray approvalList;
	private NoReplyAdapter adapter;
	/**
	 * Set on each tap and read only right away to build the Intent.
	 */
	private String approval_id;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mysend_noreply,
				container, false);
		myListView = (XListView) view.findViewById(R.id.mlist_mysendno);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Ignores taps that come before any data has loaded.
					if (approvalList != null) {
						// 列表第一项是下拉刷新的头部，所以位置减一
						approval_id = approvalList.getJSONObject(position - 1)
								.getString("approval_id");
						Intent intent = new Intent(getActivity(),
								ShowWebViewActivity.class);
						intent.putExtra("id", approval_id);
						System.out.println("这个isisisisiisisi:"+approval_id);
						// The detail screen gets the id, the flag "no" and the row's type_name;
						// FragmentOkReplyB opens the same screen with "yes".
						intent.putExtra("state", "no");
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
		// Pull-to-refresh and load-more only stop their spinners at once; the list is reloaded
		// only by onResume.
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
		// Runs on every resume, so coming back from the detail screen fetches the list again.
		getNoData();
	}

	/** 获取我的待处理数据 */
	private void getNoData() {
		((BaseFragmentActivity) getActivity()).showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara
				.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		// The arguments JSON is built by hand; FragmentOkReplyB sends the same call with status
		// "2" instead of "1".
		loginPara.put("arguments", "{\"show_list\":\"1\"," + "\"status\":\"1\"}");

		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// The reply can arrive after the fragment has been detached, when
						// getActivity() returns null; returning early avoids the casts and toasts
						// below.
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
							// A reply without an "error" key makes getString throw; the catch
							// below only logs it, and the old adapter stays in place.
							if (jsonObject.getString("error").equals("0")) {
								approvalList = jsonObject.getJSONObject(
										"body").getJSONArray("approval_list");
								// 创建适配器
								adapter = new NoReplyAdapter();
								// 设置适配器
								myListView.setAdapter(adapter);
							} else if(jsonObject.getString("error").equals("2")){//后台把账号踢掉
								Intent intent=new Intent(getActivity(),LoginActivity.class);
								// NEW_TASK together with CLEAR_TASK removes the existing
								// activities, so Back cannot return to the logged-in screens.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								getActivity().finish();
								// The preferences are cleared, including the userId that every
								// request sends.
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
			// Returns the position itself, not the JSON object; getView reads approvalList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row layout and holder are created only when there is no view to recycle; otherwise
			// the holder stored in the tag is reused.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.mysend_noreplyb, null);
				holder = new ViewHolder();
				holder.textMysengnoState = (TextView) convertView
						.findViewById(R.id.text_mysengno_state);
				holder.textMysengnoTime = (TextView) convertView
						.findViewById(R.id.text_mysengno_time);
				holder.textMysengnoPersion = (TextView) convertView
						.findViewById(R.id.text_mysengno_persion);
				holder.btnMysengnoState = (Button) convertView
						.findViewById(R.id.btn_mysengno_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				String content = approvalList.getJSONObject(position).getString(
						"title");
				// A title longer than five characters is cut to its first five plus "...", so a
				// seven-character title shows five characters and the ellipsis. A title of five
				// characters or fewer is shown whole.
				if (content.length() > 5) {
					content = content.substring(0, 5) + "...";
				}
				holder.textMysengnoState.setText(content);
				holder.textMysengnoTime.setText(approvalList.getJSONObject(
						position).getString("add_time"));
				// Wraps rank_user_name in the waiting text, so the name X becomes "等待X审批中...".
				holder.textMysengnoPersion.setText("等待"
						+ approvalList.getJSONObject(position).getString(
								"rank_user_name") + "审批中...");
				holder.btnMysengnoState.setText(approvalList.getJSONObject(
						position).getString("type_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			TextView textMysengnoState, textMysengnoTime, textMysengnoPersion;
			Button btnMysengnoState;
		}
	}
}
