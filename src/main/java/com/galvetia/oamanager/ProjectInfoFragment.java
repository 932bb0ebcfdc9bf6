/*
 * Shows the tasks of one project in a list and sends a tap on a task to the screen that fits the
 * project type and the user's role. Each time the fragment resumes, getProjectInfo1 asks the
 * project interface for select_task, using the project id and type given to the constructor. On
 * success it refills arr, tells the adapter to redraw and installs the item click handler.
 * ProjectInfoAdapter reads the arr field directly, so a new list has to be in place before
 * notifyDataSetChanged is called. When a row is tapped, the signed-in user id read in onCreateView
 * is compared with each task's to_user_id and user_id.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.TimeUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint check that requires fragments to have a public no-argument constructor,
 * because this one takes its type and project id as constructor arguments.
 */
@SuppressLint("ValidFragment")
public class ProjectInfoFragment extends Fragment{
	private XListView mlistProjectinfo;
	/**
	 * Holds the tasks from the last successful response, one JSONObject per row; it is replaced as
	 * a whole on each load and read by both the adapter and the click handler.
	 */
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	private ProjectInfoAdapter adapter = new ProjectInfoAdapter();
	/**
	 * Scratch span reused by getView for whichever row it is styling; it carries nothing from one
	 * call to the next.
	 */
	private SpannableString styledText;
	private String user_id;
	/**
	 * Project type, sent to the server and used to pick the target screen: 0 opens drafts in the
	 * editor, and 1 and 4 are treated as one group when a tap is routed.
	 */
	private int type = -1;
	private int projectId = -1;
	public ProjectInfoFragment(int type,int projectId) {
		this.type = type;
		this.projectId = projectId;
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.activity_project_info_fragment, null);
		// Read once here so the click handler can check task ownership; falls back to an empty
		// string if no user id was saved.
		user_id = PrefUtils.getString("userId", "", getActivity());
		//加载项目列表
		mlistProjectinfo = (XListView) view.findViewById(R.id.mlist_projectinfo);
		// Pull-to-refresh and load-more are both off, so the list is reloaded only from onResume.
		mlistProjectinfo.setPullLoadEnable(false);
		mlistProjectinfo.setPullRefreshEnable(false);
		mlistProjectinfo.setAdapter(adapter);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from a task screen fetches the list again and shows
		// any changes.
		getProjectInfo1();
	}
	//从服务器获取项目的任务列表
	private void getProjectInfo1(){
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name","select_task");
		loginPara.put("eq_id",AppUtils.getDeviceId(getActivity()));
		loginPara.put("appver",AppUtils.getVersion(getActivity()));
		loginPara.put("platform","android");
		loginPara.put("ip",AppUtils.getIpAddress());
		loginPara.put("user_id",PrefUtils.getString("userId", "", getActivity()));
		// The arguments are a JSON string built by hand from two ints, so nothing needs escaping;
		// e.g. projectId 12 and type 1 give {"project_id":"12","type":"1"}.
		loginPara.put("arguments","{\"project_id\":\""+projectId+"\",\"type\":\""+type+"\"}");
		FinalHttp fh = new FinalHttp();	
		fh.get("http://oa-server.example/interface_app/project_interface.php",loginPara, new AjaxCallBack<Object>(){
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The request can finish after the fragment has been detached; getActivity() is
				// then null, so the callback returns before showing a toast.
				if (getActivity() == null) return;
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(getActivity(), "网路错误");
			}
			@Override
			public void onSuccess(Object t) {
				if (getActivity() == null) return;
				System.out.println(t.toString());
				try {
					// The response must be a JSON object with an error code string; a parse
					// failure or a missing key is only logged, and the list keeps its old rows.
					JSONObject result = new JSONObject(t.toString());
					String error = result.getString("error");
					if (error.equals("0"))
					{
						// A fresh list replaces the old one, so tasks from an earlier load don't
						// pile up; the adapter sees it because it reads the field on every call.
						arr = new ArrayList<JSONObject>();
						JSONArray projectList = result.getJSONObject("body").getJSONArray("project_task");
						result.getJSONObject("body").getJSONObject("project_detail");
						for (int i = 0; i < projectList.length(); i++) 
						{
							arr.add(projectList.getJSONObject(i));
						}
						adapter.notifyDataSetChanged();
						//项目列表点击条目进入相应任务
						mlistProjectinfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								//如果项目类型是 草稿
								if (type==0) {
									Intent intent = new Intent(getActivity(), WriteTaskActivity.class);
									intent.putExtra("isCaoGao", 1);//从项目草稿箱点进去
									intent.putExtra("projectId", projectId);
									try {
										// Click positions are one past the index in arr, so
										// position - 1 picks the tapped task; e.g. the first task
										// row arrives as position 1.
										intent.putExtra("task_id", arr.get(position - 1).getString("task_id"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									startActivity(intent);
								} else {
									Intent intent = null;
									// The role comes from the cached home response; if that
									// response hasn't been loaded, the tap does nothing.
									if (Constant.homeJsonObject != null) {
										try {
											String credit_line0 = Constant.homeJsonObject.getJSONObject("body").getString("credit_line");
											// Role 0 may open only tasks assigned to them through
											// to_user_id; type 1 or 4 goes to TaskWwcActivity and
											// any other type to TaskYwcActivity.
											if (credit_line0.equals("0")) {
												//是负责人
												if (user_id.equals(arr.get(position-1).getString("to_user_id"))) {
													if (type == 1 || type == 4) {
														intent = new Intent(getActivity(),TaskWwcActivity.class);
													} else {
														intent = new Intent(getActivity(),TaskYwcActivity.class);
													}
													intent.putExtra("task_id",arr.get(position-1).getString("task_id"));
												} else {
													ToastUtils.show(getActivity(), "您没有此权限！");
													return;
												}
											} else if (credit_line0.equals("1")) {
												//如果是组员
												if (user_id.equals(arr.get(position-1).getString("to_user_id"))||user_id.equals(arr.get(position-1).getString("user_id"))) {
													if (type == 1 || type == 4) {
														if (user_id.equals(arr.get(position-1).getString("to_user_id"))) {
															//true 是我执行的 false 是我发布的
															intent = new Intent(getActivity(),TaskWwc1Activity.class);
														} else {
															intent = new Intent(getActivity(),TaskInfoActivity.class);
														}
													} else {
														intent = new Intent(getActivity(),TaskYwcActivity.class);
													}
													intent.putExtra("task_id",arr.get(position-1).getString("task_id"));
												} else {
													ToastUtils.show(getActivity(), "您没有此权限！");
													return;
												}
											} else if (credit_line0.equals("3")) {
												//组员,但可以执行其他	
												if (type == 1 || type == 4) {
													if (user_id.equals(arr.get(position-1).getString("user_id"))) {
														intent = new Intent(getActivity(),TaskInfoActivity.class);
													} else {
														intent = new Intent(getActivity(),TaskYwcActivity.class);
													}
												} else {
													intent = new Intent(getActivity(),TaskYwcActivity.class);
												}
												intent.putExtra("task_id",arr.get(position-1).getString("task_id"));
											}
											startActivity(intent);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						});
					}else if (error.equals("2")) {
						// Error 2 means the account is signed in elsewhere: the task stack is
						// cleared down to the login screen, saved prefs are dropped and the user
						// is told.
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						getActivity().finish();
						PrefUtils.clear(getActivity());
						ToastUtils.show(getActivity(), "您的账号已在别处登录,请重新登录");
					}
					else {
						ToastUtils.show(getActivity(), "项目列表获取失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}
	private class ProjectInfoAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// The row count follows arr, so an empty response shows an empty list.
			return arr==null ? 0 :arr.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and the holder keeps the child views so findViewById runs only
			// when a row is first inflated.
			ViewHolder holder = null;
			if (convertView ==null) {
				convertView = View.inflate(getActivity(), R.layout.projectinfo_item, null);
				holder = new ViewHolder();
				holder.textProjectinfoName = (TextView) convertView.findViewById(R.id.text_projectinfo_name);
				holder.textProjectinfoZxr = (TextView) convertView.findViewById(R.id.text_projectinfo_zxr);
				holder.textProjectinfoTime = (TextView) convertView.findViewById(R.id.text_projectinfo_time);
				holder.textProjectinfoPer = (TextView) convertView.findViewById(R.id.text_projectinfo_per);
				holder.viewProjectinfo = convertView.findViewById(R.id.view_projectinfo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				holder.textProjectinfoName.setText(arr.get(position).getString("title"));
				holder.textProjectinfoZxr.setText("执行者："+arr.get(position).getString("to_user_name"));
				// An end_time of "0" means no deadline was set.
				if (arr.get(position).getString("end_time").equals("0")) {
					holder.textProjectinfoTime.setText("截止日期：未设置");
				} else {
					// end_time is a stamp string, and appending three zeros multiplies it by 1000
					// before formatting; e.g. 1500000000 becomes 1500000000000.
					holder.textProjectinfoTime.setText("截止日期："+TimeUtils.stampToDate(arr.get(position).getString("end_time")+"000"));
				}
				holder.textProjectinfoPer.setText("进度："+ arr.get(position).getString("speed")+"%");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			styledText = new SpannableString(holder.textProjectinfoPer.getText().toString()); 
			// Styles characters 3 to 5 of the progress text, just after the three-character label;
			// e.g. in "进度：50%" it covers "50".
			styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.projectinfo_jd), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			holder.textProjectinfoPer.setText(styledText, TextView.BufferType.SPANNABLE); 
			//截止日期以及预警相关
			int time_alarm;
			try {
				// A time_alarm of 0 styles the deadline with projectinfo_endtime_false and any
				// other value with projectinfo_endtime_true; the span starts at 5 to skip the
				// five-character label and runs to the end of the text.
				time_alarm = arr.get(position).getInt("time_alarm");
				if (time_alarm==0) {
					styledText = new SpannableString(holder.textProjectinfoTime.getText().toString());
					styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.projectinfo_endtime_false), 5,holder.textProjectinfoTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					holder.textProjectinfoTime.setText(styledText, TextView.BufferType.SPANNABLE); 
				} else {
					styledText = new SpannableString(holder.textProjectinfoTime.getText().toString());
					styledText.setSpan(new TextAppearanceSpan(getActivity(), R.style.projectinfo_endtime_true), 5,holder.textProjectinfoTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					holder.textProjectinfoTime.setText(styledText, TextView.BufferType.SPANNABLE); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the last row shows viewProjectinfo; the else branch hides it again on recycled
			// rows.
			if (position==arr.size()-1) {
				holder.viewProjectinfo.setVisibility(View.VISIBLE);
			} else {
				holder.viewProjectinfo.setVisibility(View.GONE);
			}
			return convertView;
		}
		class ViewHolder {
			private TextView textProjectinfoName;
			private TextView textProjectinfoZxr;
			private TextView textProjectinfoTime;
			private TextView textProjectinfoPer;
			private View viewProjectinfo;
		}
	}
}
