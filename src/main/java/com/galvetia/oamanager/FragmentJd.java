/*
 * Shows a project's overall progress. onResume calls getJdList, which sends a "count" request. On
 * success it fills arr from body.project_menu, writes complete/count into textJdPer and sets the
 * circle percentage. When the total is nonzero, it also shows the three section views and binds a
 * fresh JdAdapter to the expandable list. An expand listener keeps at most one group open.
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
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseFragmentActivity;
import com.galvetia.oamanager.ui.CirclePercentView;
import com.galvetia.oamanager.ui.CustomExpandableListView;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanager.util.Utility;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进度
 */
@SuppressLint("ValidFragment")
public class FragmentJd extends Fragment {

	private CirclePercentView cpvJd;
	private TextView textJdPer;
	private CustomExpandableListView celJd;
	private int projectId=-1;
	private ArrayList<JSONObject> arr=new ArrayList<JSONObject>();
	/**
	 * Null until the first reply with a nonzero project_count; it is rebuilt on each such reply.
	 */
	private JdAdapter jdAdapter;
	private String type;
	private View view1;
	private View view2;
	private View view3;

	/**
	 * Both values only feed the "arguments" JSON of the request.
	 */
	public FragmentJd(int proId,String type) {
		this.projectId=proId;
		this.type=type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=View.inflate(getActivity(), R.layout.frgament_jd, null);
		
		cpvJd = (CirclePercentView)view.findViewById(R.id.cpv_jd);
		textJdPer=(TextView) view.findViewById(R.id.text_jd_per);
		celJd = (CustomExpandableListView)view.findViewById(R.id.cel_jd);
		view1 = view.findViewById(R.id.view1);
		view2 = view.findViewById(R.id.view2);
		view3 = view.findViewById(R.id.view3);
		
		
		// Removes the default expand/collapse arrow.
		celJd.setGroupIndicator(null);
		// 只能打开一个
		celJd.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every other group. Groups can only expand once an adapter is set, so
				// jdAdapter is non-null here.
				for (int i = 0; i < jdAdapter.getGroupCount(); i++) {
					if (i != groupPosition) {
						celJd.collapseGroup(i);
					}
				}
			}
		});

		celJd.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Returning true consumes child clicks, so nothing further happens on a tap.
				return true;
			}
		});
		
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume.
		getJdList();
	}

	/**
	 * 获取项目进度列表
	 */
	private void getJdList() {
		//加载框样式
		((BaseFragmentActivity)getActivity()).showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "count");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		// Same shape as the load list, e.g. {"project_id":"12","type":"…"}.
		loginPara.put("arguments", "{\"project_id\":\""+projectId+"\",\"type\":\""+type+"\"}");
		//获取进度列表
		FinalHttp fh=new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/project_interface.php", loginPara,new AjaxCallBack<Object>(){
			public void onFailure(java.lang.Throwable t, int errorNo, String strMsg) {
				// Skips everything once the fragment has left its activity.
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
					String error=result.getString("error");
					if(error.equals("0")){
						// Success reply: body.project_menu holds the groups, body.project_complete
						// and body.project_count the totals.
						JSONArray projectList=result.getJSONObject("body").getJSONArray("project_menu");
						arr =new ArrayList<JSONObject>();
						for (int i = 0; i < projectList.length(); i++) {
							arr.add(projectList.getJSONObject(i));
						}
						
						String pre=result.getJSONObject("body").getString("project_complete")+"/"+
								result.getJSONObject("body").getString("project_count");
						SpannableString styledText = new SpannableString(pre);
						// Styles only the first character, e.g. "4" of "4/9", or just "1" of
						// "12/20".
						styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.jd_per), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						textJdPer.setText(styledText, TextView.BufferType.SPANNABLE);
						// Truncated percentage: 4 of 9 gives 44.
						float pre2=Float.parseFloat(result.getJSONObject("body").getString("project_complete"));
						float total=Float.parseFloat(result.getJSONObject("body").getString("project_count"));
						//圆圈比例
						cpvJd.setPercent((int)((pre2/total)*100));
						
						// A zero total hides the sections and skips the adapter step, leaving any
						// adapter set earlier on celJd.
						if(0!=total){
							view1.setVisibility(View.VISIBLE);
							view2.setVisibility(View.VISIBLE);
							view3.setVisibility(View.VISIBLE);
							
							// A new adapter over the freshly built arr, rather than a notify on
							// the old one.
							jdAdapter = new JdAdapter(arr, getActivity());
							celJd.setAdapter(jdAdapter);
							// Runs after setAdapter so it works on the new adapter's rows.
							Utility.setListViewHeight(celJd);
						}else {
							view1.setVisibility(View.GONE);
							view2.setVisibility(View.GONE);
							view3.setVisibility(View.GONE);
						}
					}else if(error.equals("2")){
						//账号在别处登陆
						Intent intent=new Intent(getActivity(),LoginActivity.class);
						// Login becomes the only activity; userId and the other preferences are
						// cleared afterwards.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						getActivity().finish();
						PrefUtils.clear(getActivity());
						ToastUtils.show(getActivity(), "您的账号已在别处登录,请重新登录");
					}else {
						ToastUtils.show(getActivity(), "进度列表获取失败");
					}
				} catch (JSONException e) {
					// Parse failures only print; the views keep their previous contents.
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}
	

}
