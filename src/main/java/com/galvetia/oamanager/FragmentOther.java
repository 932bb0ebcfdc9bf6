/*
 * Shows a fixed list of seven approval categories, each with an icon and a label, and puts a badge
 * on the ones the server reports as having pending items. Each time the fragment resumes,
 * getMyData asks the approvals endpoint for is_received with status 3. It copies the returned
 * types_todo numbers into stateArr and installs a fresh NoReplyAdapter. The adapter pairs
 * imageType, textType and stateArr by position, so row 2 uses the third icon, the third label and
 * the third count. Tapping a row opens OkReplyListActivity with that row's position.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
import com.galvetia.oamanager.ui.MyListView;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOther extends Fragment {

	private MyListView	myListView;
	/**
	 * Icons and labels are parallel arrays of seven. The adapter reads both, and stateArr, at the
	 * same index, so reordering one without the others mislabels rows.
	 */
	private int[]	imageType	= { R.drawable.qt_h, R.drawable.qj_h, R.drawable.wq_h, R.drawable.jb_h, R.drawable.wj_h,
										R.drawable.cg_h, R.drawable.bx_h };
	private String[]	textType	= { "其他", "请假", "外勤", "加班", "文件", "采购", "报销" };
	/**
	 * Pending counts per category, refilled on each successful load; a value above zero shows that
	 * row's badge.
	 */
	private ArrayList<Integer>	stateArr	= new ArrayList<>();
	private NoReplyAdapter	adapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_noreply, container, false);
		myListView = (MyListView) view.findViewById(R.id.mlist_fragment);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), OkReplyListActivity.class);
				// The row index is also the category index into the two arrays above; the flag
				// other is sent as 1.
				intent.putExtra("position", position);
				intent.putExtra("other", 1);
				startActivity(intent);
			}
		});
		
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the badges are refreshed each time the fragment comes back
		// into view.
		getMyData();
	}
	
	
	private void getMyData() {
		((BaseFragmentActivity)getActivity()).showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "is_received");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		// Status 3 is sent as JSON text inside the arguments parameter, not as its own query
		// field.
		loginPara.put("arguments", "{\"status\":\"3\"}");

		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (getActivity() == null) return;// Detached: no activity to show it in.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ToastUtils.show(getActivity(), "网络错误");
						((BaseFragmentActivity)getActivity()).closeDialog();
					}
				});
				
			}
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				if (getActivity() == null) return;// Detached: no activity to show it in.
				((BaseFragmentActivity)getActivity()).closeDialog();
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					// Error "0" means data is present, "2" ends the session and returns to login,
					// and any other code shows a generic failure toast.
					if (jsonObject.getString("error").equals("0")) {
						JSONArray jsonArr = jsonObject.getJSONObject("body").getJSONArray("types_todo");
						// Cleared first so that a reload replaces the previous counts rather than
						// appending to them.
						stateArr.clear();
						for (int i = 0; i < jsonArr.length(); i++) {
							stateArr.add(jsonArr.getInt(i));
						}
						// A new adapter is set each time instead of notifying the old one; the
						// list has no rows until the first successful response.
						adapter = new NoReplyAdapter();
						myListView.setAdapter(adapter);
					} else if(jsonObject.getString("error").equals("2")){
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						// NEW_TASK with CLEAR_TASK removes every activity in the task, so back
						// cannot return here after login.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						getActivity().finish();
						PrefUtils.clear(getActivity());
						ToastUtils.show(getActivity(), "您的账号已在别处登录,请重新登录");
					}else{
						ToastUtils.show(getActivity(), "获取数据失败");
					}
					System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		});
}
	//adapter
	class NoReplyAdapter extends BaseAdapter{
		class ViewHolder{
			ImageView	imageType;
			TextView textType;
			ImageView	imageNoreplyState;
		}
		
		
		@Override
		public int getCount() {
			// The row count comes from the icon array, which is always seven long, not from the
			// size of the server's list.
			return imageType == null ? 0 : imageType.length;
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
			if(convertView == null){
				// Rows are inflated once and then recycled; the holder stored in the tag avoids
				// repeated findViewById calls.
				convertView = View.inflate(getActivity(), R.layout.noreply_item, null);
				holder = new ViewHolder();
				holder.imageType = (ImageView) convertView.findViewById(R.id.image_noreply);
				holder.textType = (TextView) convertView.findViewById(R.id.text_noreply_type);
				holder.imageNoreplyState = (ImageView) convertView.findViewById(R.id.image_noreply_state);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imageType.setImageResource(imageType[position]);
			holder.textType.setText(textType[position]);
			// A positive count shows the badge, and zero or negative hides it. The else branch
			// matters because a recycled row may still have its badge visible.
			if(stateArr.get(position)>0){
				holder.imageNoreplyState.setVisibility(View.VISIBLE);
			}else{
				holder.imageNoreplyState.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
}
