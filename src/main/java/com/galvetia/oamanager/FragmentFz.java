/*
 * Shows, for one project, a per-user load list. onResume calls getFzList, which sends a "count"
 * request carrying the project id and type. A successful reply replaces arr and notifies
 * FzAdapter, which turns each JSONObject into a row with completed/total text and a progress bar.
 * The loading dialog is opened before the request and closed in whichever callback runs. Error "2"
 * sends the user back to LoginActivity with cleared preferences.
 */
package com.galvetia.oamanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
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
 * 负载
 */
@SuppressLint("ValidFragment")
public class FragmentFz extends Fragment{

	private XListView xlistFz;
	/**
	 * Replaced with a new list on every successful reply. FzAdapter reads this field on each call,
	 * so swapping it and calling notifyDataSetChanged is enough to redraw.
	 */
	private ArrayList<JSONObject> arr=new ArrayList<JSONObject>();
	private FzAdapter adapter=new FzAdapter();
	/**
	 * Overwritten by the constructor; both projectId and type only feed the "arguments" JSON of
	 * the request.
	 */
	private int projectId=-1;
	private String type;
	private SpannableString styledText;

	public FragmentFz(int proId,String type) {
		this.projectId=proId;
		this.type=type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=View.inflate(getActivity(), R.layout.frament_fz, null);
		
		xlistFz = (XListView)view.findViewById(R.id.xlist_fz);
		// Both pull gestures are off, so the list only reloads through onResume.
		xlistFz.setPullLoadEnable(false);
		xlistFz.setPullRefreshEnable(false);
		
		// Attached before any data exists; getCount returns 0 until the first successful reply.
		xlistFz.setAdapter(adapter);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so returning to this fragment refreshes the list.
		getFzList();
	}

	

	/**
	 * 获取负载列表
	 */
	private void getFzList() {
		//加载框样式
		((BaseFragmentActivity)getActivity()).showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "count");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		// Built by concatenation, e.g. projectId 12 gives {"project_id":"12","type":"…"} with type
		// inserted as-is.
		loginPara.put("arguments", "{\"project_id\":\""+projectId+"\",\"type\":\""+type+"\"}");
		//获取负载列表
		FinalHttp fh=new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/project_interface.php", loginPara,new AjaxCallBack<Object>(){
			public void onFailure(java.lang.Throwable t, int errorNo, String strMsg) {
				// The fragment may have left its activity before the reply arrives; returning here
				// avoids touching a null activity.
				if (getActivity() == null) return;
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(getActivity(), "网路错误");
				((BaseFragmentActivity)getActivity()).closeDialog();
			};

			public void onSuccess(Object t) {
				if (getActivity() == null) return;
				((BaseFragmentActivity)getActivity()).closeDialog();
				System.out.println(t.toString());
				try {
					JSONObject result=new JSONObject(t.toString());
					// The reply carries "error" as a string: "0" means success with
					// body.project_count as an array of rows, "2" means the account was logged in
					// elsewhere.
					String error=result.getString("error");
					if(error.equals("0")){
						JSONArray projectList=result.getJSONObject("body").getJSONArray("project_count");
						arr =new ArrayList<JSONObject>();
						for (int i = 0; i < projectList.length(); i++) {
							arr.add(projectList.getJSONObject(i));
						}
						adapter.notifyDataSetChanged();
					}else if(error.equals("2")){
						//账号在别处登陆
						Intent intent=new Intent(getActivity(),LoginActivity.class);
						// NEW_TASK|CLEAR_TASK makes the login screen the only activity;
						// preferences, including userId, are cleared after it is started.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						getActivity().finish();
						PrefUtils.clear(getActivity());
						ToastUtils.show(getActivity(), "您的账号已在别处登录,请重新登录");
					}else {
						ToastUtils.show(getActivity(), "负载列表获取失败");
					}
				} catch (JSONException e) {
					// Malformed JSON is only printed; arr keeps its previous rows and the dialog
					// is already closed.
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	private class FzAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return arr == null? 0 : arr.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row's JSONObject.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=View.inflate(getActivity(), R.layout.fz_item, null);
				holder=new ViewHolder();
				holder.text_fz_per=(TextView) convertView.findViewById(R.id.text_fz_per);
				holder.text_fz_name=(TextView) convertView.findViewById(R.id.text_fzitem_name);
				holder.progressBar_fzitem=(ProgressBar) convertView.findViewById(R.id.progressBar_fzitem);
				holder.view_fzitem=convertView.findViewById(R.id.view_fzitem_write);
				holder.view_fz_last=convertView.findViewById(R.id.view_fz_last);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			try {
				try {
					// Shows complete/count, e.g. "3/10". If "complete" is missing, the text falls
					// back to "进度：0/count".
					holder.text_fz_per.setText(arr.get(position).getString("complete")+"/"+arr.get(position).getString("count"));
				} catch (Exception e) {
					holder.text_fz_per.setText("进度："+"0"+"/"+arr.get(position).getString("count"));
				}
				holder.text_fz_name.setText(arr.get(position).getString("to_user_name"));
				float pre=0;
				try {
					// pre stays 0 when "complete" is missing or not numeric.
					pre=Float.parseFloat(arr.get(position).getString("complete"));
				} catch (Exception e) {
					
				}
				float total=Float.parseFloat(arr.get(position).getString("count"));
				// Truncated percentage, e.g. 3/10 gives 30 and 2/3 gives 66.
				holder.progressBar_fzitem.setProgress((int)((pre/total)*100));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SpannableString styledText = new SpannableString(holder.text_fz_per.getText().toString());
			// Styles the first three characters: "3/1" of "3/10", or "进度：" in the fallback text.
			styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.fz_pro), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.text_fz_per.setText(styledText, TextView.BufferType.SPANNABLE);
			
			// Only the last row shows these views. The else branch is needed because a recycled
			// view may still be VISIBLE from an earlier last position.
			if(position==arr.size()-1){
				holder.view_fzitem.setVisibility(View.VISIBLE);
			}else {
				holder.view_fzitem.setVisibility(View.GONE);
			}

			if(position==arr.size()-1){
				holder.view_fz_last.setVisibility(View.VISIBLE);
			}else {
				holder.view_fz_last.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Caches the child views so that recycled rows skip findViewById.
		 */
		class ViewHolder{
			private TextView text_fz_per;
			private TextView text_fz_name;
			private ProgressBar progressBar_fzitem;
			private View view_fzitem;
			private View view_fz_last;
		}
	}
}
