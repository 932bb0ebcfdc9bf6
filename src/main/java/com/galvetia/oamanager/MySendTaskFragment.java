/*
 * Shows a paged, pull-to-refresh list of tasks fetched from a task web interface, choosing one of
 * four list queries by the grade value and opening a detail screen chosen by strTemp. onResume and
 * the pull-refresh listener set num to 0 and call the matching fetch, while load-more sets num to
 * the last loaded task_id so the server continues from there. Each fetch callback replaces or
 * extends the shared arr list, then either attaches the adapter or notifies it, and stops the
 * list's refresh and load indicators. MyTaskAdapter and the click handler read arr directly, so
 * arr, num and the adapter are state shared by every fetch.
 */
package com.galvetia.oamanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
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
 * The lint suppression covers the three-argument constructor. Recreation through the no-argument
 * constructor still works because the three-argument constructor also stores its values in the
 * arguments Bundle, and onCreateView reads them back from there.
 */
@SuppressLint("ValidFragment")
public class MySendTaskFragment extends Fragment {

	/**
	 * Created once per inflated view. It is attached again on every first-page load and only
	 * notified on later pages.
	 */
	private MyTaskAdapter adapter;
	private XListView myListView;
	/**
	 * Holds only the page from the latest reply. The rows shown come from arr, which accumulates
	 * pages.
	 */
	private JSONArray  taskList;
	/**
	 * The begin_id cursor sent with every list request. 0 means first page, which also makes the
	 * callback discard arr. Any other value is the task_id of the last row already loaded.
	 */
	private int num=0;
	/**
	 * Sent as "status" by the C and B list queries.
	 */
	private int status=0;//任务类别
	/**
	 * Matched against fixed label strings in the item click handler to pick which detail activity
	 * opens.
	 */
	private String strTemp;
	/**
	 * Always set to the same value as status. Only the A list query sends it, under the key
	 * "other_send".
	 */
	private int other_send;
	/**
	 * Selects the fetch: "0" gives the C list, "3" the A list, "1" the B list and "100" the B send
	 * list. Any other value starts no request at all.
	 */
	private String grade;
	/**
	 * Backs the adapter. A first-page reply replaces it with a new list and later pages append to
	 * it. The adapter reads this field on every call, so a replaced list is picked up without
	 * rebinding.
	 */
	private ArrayList<JSONObject> arr=new ArrayList<JSONObject>();//装载list集合
	/**
	 * Used when the system recreates the fragment. The fields stay at their defaults until
	 * onCreateView copies them from the arguments.
	 */
	public MySendTaskFragment(){
		
	}
	/**
	 * Sets the fields directly and also mirrors them into the arguments, so both construction
	 * paths end with the same values.
	 */
	public MySendTaskFragment(String garde,int status,String strTemp){
		this.status=status;
		this.other_send=status;
		this.grade=garde;
		this.strTemp=strTemp;
		// These keys must match the ones read in onCreateView, or a recreated fragment would see
		// null or 0.
		Bundle args=new Bundle();//系统用无参构造重建时从这里取回
		args.putString("grade", garde);
		args.putInt("status", status);
		args.putString("strTemp", strTemp);
		setArguments(args);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(grade==null){//无参构造重建的: 取回类别
			grade=getArguments().getString("grade");
			// status and other_send both come from the single saved int, just as the constructor
			// assigns them.
			status=other_send=getArguments().getInt("status");
			strTemp=getArguments().getString("strTemp");
		}
		View view=inflater.inflate(R.layout.fragment_mysendtask, container, false);
		myListView = (XListView) view.findViewById(R.id.mlist_mysendtask);
		adapter = new MyTaskAdapter();
		// Both pull directions are enabled, and the listener below turns each gesture into a fetch
		// for the current grade.
		myListView.setPullLoadEnable(true);
		myListView.setPullRefreshEnable(true);
		myListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Resetting the cursor makes the reply rebuild arr from scratch and reattach the
				// adapter instead of appending.
				num=0;
				if(grade.equals("0")){
					getCList();
				}else if(grade.equals("3")){
					getAList();
				}else if(grade.equals("1")){
					getBList();
				}else if(grade.equals("100")){
					getBSend();
				}
				
			}

			@Override
			public void onLoadMore() {
				try {
					if(arr.size()==0){//防止数组溢出
						myListView.stopLoadMore();
						return;
					}else{
						// For example, if the last row's task_id is "57", num becomes 57 and the
						// request carries begin_id "57". Because num is then not 0, the callback
						// appends the reply to arr. A non-numeric task_id lands in the
						// NumberFormatException branch and sends no request.
						num=Integer.parseInt(arr.get(arr.size()-1).getString("task_id"));
						if(grade.equals("0")){
							getCList();
						}else if(grade.equals("3")){
							getAList();
						}else if(grade.equals("1")){
							getBList();
						}else if(grade.equals("100")){
							getBSend();
						}
					}
				} catch (NumberFormatException e) {
					
					e.printStackTrace();
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
			}
		});
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = null;
				// Six fixed labels are recognised. Two of them open TaskInfoActivity, two open
				// TaskYwcActivity, and the other two open TaskWwcActivity and TaskWwc1Activity.
				if (strTemp.equals("\u672a\u5b8c\u6210")) {
					intent = new Intent(getActivity(), TaskWwcActivity.class);
				} else if (strTemp.equals("\u672a\u5b8c\u62101")) {
					intent = new Intent(getActivity(), TaskWwc1Activity.class);
				} else if (strTemp.equals("\u5df2\u5b8c\u6210")) {
					intent = new Intent(getActivity(), TaskYwcActivity.class);
				} else if(strTemp.equals("\u5df2\u53d1\u5e03")){
					intent=new Intent(getActivity(),TaskInfoActivity.class);
				}else if(strTemp.equals("\u6211\u53d1\u51fa\u7684")){
					intent=new Intent(getActivity(),TaskInfoActivity.class);
				}else if(strTemp.equals("\u90e8\u95e8\u53d1\u51fa\u7684")){
					intent=new Intent(getActivity(),TaskYwcActivity.class);
				}
				
				try {
					// Positions from the list view count its header row, so subtracting 1 maps the
					// first task row, position 1, to arr index 0.
					intent.putExtra("task_id", arr.get(position-1).getString("task_id"));//传id到其他activity并查看详情
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		});
		return view;
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the fragment, including coming back from a detail screen, so the
		// first page is always reloaded and replaces whatever pages were loaded before.
		num=0;
		if(grade.equals("0")){
			getCList();
		}else if(grade.equals("3")){
			getAList();
		}else if(grade.equals("1")){
			getBList();
		}else if(grade.equals("100")){
			getBSend();
		}
		
	}
	/*
	 * C级列表接口
	 * */
	private void getCList() {
		((BaseFragmentActivity) getActivity()).showDialog();

		// Every list query sends the same device, version, platform and user fields and differs
		// only in func_name and the arguments JSON. user_id falls back to an empty string when no
		// userId is stored.
		final AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list_c");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		// Built by string concatenation. For example, status 2 and num 0 give
		// {"status":"2","begin_id":"0"}, with both numbers quoted as strings.
		loginPara.put("arguments", "{\"status\":\""+status+"\",\"begin_id\":\""+num+"\"}");
		System.out.println("eq_id"+AppUtils.getDeviceId(getActivity()));
		System.out.println("ip"+AppUtils.getIpAddress());
		System.out.println(AppUtils.getVersion(getActivity()));
		System.out.println("android");
		System.out.println("{\"status\":\""+status+"\",\"begin_id\":\""+num+"\"}");
		final FinalHttp fh = new FinalHttp();
		// Issues a GET with the params as query values. The callbacks below run once the reply or
		// failure arrives.
		fh.get("http://a.oa-server.example/interface_app/task_interface.php",loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// getActivity() returns null once the fragment is detached. Returning
						// early here keeps the casts and UI calls below from running on a null
						// activity.
						if (getActivity() == null) return;// 页面已离开
						super.onFailure(t, errorNo, strMsg);
						// The toast, dialog close and list indicator calls are posted to the UI
						// thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(getActivity(), "\u7f51\u7edc\u9519\u8bef");
								((BaseFragmentActivity) getActivity()).closeDialog();
								myListView.stopRefresh();
								myListView.stopLoadMore();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						if (getActivity() == null) return;// 页面已离开
						super.onSuccess(t);
						((BaseFragmentActivity) getActivity()).closeDialog();
						try {
							// Parses the whole reply text. Invalid JSON throws JSONException, and
							// the catch below stops both list indicators.
							JSONObject resultCList=new JSONObject(t.toString());
							// Error code "2" starts the login screen in a cleared task and wipes
							// stored preferences. The code then still continues on to read
							// task_list from the same reply.
							if (resultCList.getString("error").equals("2")) {// 账号在别处登录，自动退出
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								getActivity().finish();
								PrefUtils.clear(getActivity());
								ToastUtils.show(getActivity(), "\u60a8\u7684\u8d26\u53f7\u5df2\u5728\u522b\u5904\u767b\u5f55,\u8bf7\u91cd\u65b0\u767b\u5f55");
							}
							// Needs body.task_list. If either key is missing, a JSONException
							// skips straight to the catch, so arr is left unchanged.
							taskList=resultCList.getJSONObject("body").getJSONArray("task_list");
							if(num==0){//下拉刷新
								arr=new ArrayList<JSONObject>();
							}
							// The page is added to arr before the error code is checked. A reply
							// with a nonzero code but a task_list is therefore still merged into
							// the data.
							for(int i=0;i<taskList.length();i++){
								arr.add(taskList.getJSONObject(i));
							}
							//list 和 error码
							if(resultCList.getString("error").equals("0")){
								if(num==0){
									// Attaching the adapter again on a first page redraws the list
									// from arr. A later page only notifies the adapter, so the
									// current rows stay in place and the new ones appear below.
									myListView.setAdapter(adapter);
									myListView.stopRefresh();
								}else{
									adapter.notifyDataSetChanged();
									myListView.stopLoadMore();
									myListView.stopRefresh();
								}
								
							}else{
								// Any error code other than "0", including "2", shows the
								// list-failure toast and stops both indicators.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(getActivity(), "\u83b7\u53d6\u5217\u8868\u5931\u8d25");
									}
								});
								myListView.stopRefresh();
								myListView.stopLoadMore();
							}
						} catch (JSONException e) {
							
							myListView.stopRefresh();// 出错回复里没有 task_list
							myListView.stopLoadMore();
							e.printStackTrace();
						}
						// Prints the raw reply after handling, whatever the outcome.
						System.out.println(t.toString());
					}
				});
	
	}
	/*
	 * //A级接口
	 * */
	private void getAList() {
		((BaseFragmentActivity) getActivity()).showDialog();

		// Same flow as getCList, except that func_name is "list_a" and the arguments send
		// other_send instead of status.
		final AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list_a");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		// For example, other_send 1 and num 0 give {"other_send":"1","begin_id":"0"}.
		loginPara.put("arguments", "{\"other_send\":\""+other_send+"\",\"begin_id\":\""+num+"\"}");
		final FinalHttp fh = new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/task_interface.php",loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						if (getActivity() == null) return;// 页面已离开
						super.onFailure(t, errorNo, strMsg);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(getActivity(), "\u7f51\u7edc\u9519\u8bef");
								((BaseFragmentActivity) getActivity()).closeDialog();
								myListView.stopRefresh();
								myListView.stopLoadMore();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						// Same detach guard and reply handling as the C list, including the "2"
						// logout path and rebuilding arr when num is 0.
						if (getActivity() == null) return;// 页面已离开
						super.onSuccess(t);
						((BaseFragmentActivity) getActivity()).closeDialog();

						try {
							JSONObject resultCList=new JSONObject(t.toString());
							if (resultCList.getString("error").equals("2")) {// 账号在别处登录，自动退出
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								getActivity().finish();
								PrefUtils.clear(getActivity());
								ToastUtils.show(getActivity(), "\u60a8\u7684\u8d26\u53f7\u5df2\u5728\u522b\u5904\u767b\u5f55,\u8bf7\u91cd\u65b0\u767b\u5f55");
							}
							taskList=resultCList.getJSONObject("body").getJSONArray("task_list");
							if(num==0){//下拉刷新
								arr=new ArrayList<JSONObject>();
							}
							for(int i=0;i<taskList.length();i++){
								arr.add(taskList.getJSONObject(i));
							}
							//list 和 error码
							if(resultCList.getString("error").equals("0")){
							
								if(num==0){
									myListView.setAdapter(adapter);
									myListView.stopRefresh();
								}else{
									adapter.notifyDataSetChanged();
									myListView.stopLoadMore();
									myListView.stopRefresh();
								}
								
							}else{
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(getActivity(), "\u83b7\u53d6\u5217\u8868\u5931\u8d25");
									}
								});
								myListView.stopRefresh();
								myListView.stopLoadMore();
							}
						} catch (JSONException e) {
							
							myListView.stopRefresh();// 出错回复里没有 task_list
							myListView.stopLoadMore();
							e.printStackTrace();
						}
						System.out.println(t.toString());
					}
				});
	
	}
	
	/*
	 * //B级接口
	 * */
	private void getBList() {
		((BaseFragmentActivity) getActivity()).showDialog();

		// Same flow as getCList, except that func_name is "list_b". The arguments are built the
		// same way from status and num.
		final AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list_b");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		loginPara.put("arguments", "{\"status\":\""+status+"\",\"begin_id\":\""+num+"\"}");
		final FinalHttp fh = new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/task_interface.php",loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						if (getActivity() == null) return;// 页面已离开
						super.onFailure(t, errorNo, strMsg);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(getActivity(), "\u7f51\u7edc\u9519\u8bef");
								((BaseFragmentActivity) getActivity()).closeDialog();
								myListView.stopRefresh();
								myListView.stopLoadMore();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						// Reply handling matches the other queries, so all four keep arr, num and
						// the indicators consistent in the same way.
						if (getActivity() == null) return;// 页面已离开
						super.onSuccess(t);
						((BaseFragmentActivity) getActivity()).closeDialog();

						try {
							JSONObject resultCList=new JSONObject(t.toString());
							if (resultCList.getString("error").equals("2")) {// 账号在别处登录，自动退出
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								getActivity().finish();
								PrefUtils.clear(getActivity());
								ToastUtils.show(getActivity(), "\u60a8\u7684\u8d26\u53f7\u5df2\u5728\u522b\u5904\u767b\u5f55,\u8bf7\u91cd\u65b0\u767b\u5f55");
							}
							taskList=resultCList.getJSONObject("body").getJSONArray("task_list");
							if(num==0){//下拉刷新
								arr=new ArrayList<JSONObject>();
							}
							for(int i=0;i<taskList.length();i++){
								arr.add(taskList.getJSONObject(i));
							}
							//list 和 error码
							if(resultCList.getString("error").equals("0")){
							
								if(num==0){
									myListView.setAdapter(adapter);
									myListView.stopRefresh();
								}else{
									adapter.notifyDataSetChanged();
									myListView.stopLoadMore();
									myListView.stopRefresh();
								}
								
							}else{
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(getActivity(), "\u83b7\u53d6\u5217\u8868\u5931\u8d25");
									}
								});
								myListView.stopRefresh();
								myListView.stopLoadMore();
							}
						} catch (JSONException e) {
							
							myListView.stopRefresh();// 出错回复里没有 task_list
							myListView.stopLoadMore();
							e.printStackTrace();
						}
						System.out.println(t.toString());
					}
				});
	
	}
	/*
	 * //B级发出列表接口
	 * */
	private void getBSend() {
		((BaseFragmentActivity) getActivity()).showDialog();

		// Same flow as the other queries, except that func_name is "list_b_send". Its arguments
		// carry only the cursor, so status and other_send do not affect this list.
		final AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list_b_send");
		loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(getActivity()));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", getActivity()));
		// For example, num 57 gives {"begin_id":"57"}.
		loginPara.put("arguments", "{\"begin_id\":\""+num+"\"}");
		final FinalHttp fh = new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/task_interface.php",loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						if (getActivity() == null) return;// 页面已离开
						super.onFailure(t, errorNo, strMsg);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(getActivity(), "\u7f51\u7edc\u9519\u8bef");
								((BaseFragmentActivity) getActivity()).closeDialog();
								myListView.stopRefresh();
								myListView.stopLoadMore();
							}
						});
					}

					@Override
					public void onSuccess(Object t) {
						// The reply is handled exactly as in the other three queries.
						if (getActivity() == null) return;// 页面已离开
						super.onSuccess(t);
						((BaseFragmentActivity) getActivity()).closeDialog();

						try {
							JSONObject resultCList=new JSONObject(t.toString());
							if (resultCList.getString("error").equals("2")) {// 账号在别处登录，自动退出
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								getActivity().finish();
								PrefUtils.clear(getActivity());
								ToastUtils.show(getActivity(), "\u60a8\u7684\u8d26\u53f7\u5df2\u5728\u522b\u5904\u767b\u5f55,\u8bf7\u91cd\u65b0\u767b\u5f55");
							}
							taskList=resultCList.getJSONObject("body").getJSONArray("task_list");
							if(num==0){//下拉刷新
								arr=new ArrayList<JSONObject>();
							}
							for(int i=0;i<taskList.length();i++){
								arr.add(taskList.getJSONObject(i));
							}
							//list 和 error码
							if(resultCList.getString("error").equals("0")){
							
								if(num==0){
									myListView.setAdapter(adapter);
									myListView.stopRefresh();
								}else{
									adapter.notifyDataSetChanged();
									myListView.stopLoadMore();
									myListView.stopRefresh();
								}
								
							}else{
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.show(getActivity(), "\u83b7\u53d6\u5217\u8868\u5931\u8d25");
									}
								});
								myListView.stopRefresh();
								myListView.stopLoadMore();
							}
						} catch (JSONException e) {
							
							myListView.stopRefresh();// 出错回复里没有 task_list
							myListView.stopLoadMore();
							e.printStackTrace();
						}
						System.out.println(t.toString());
					}
				});
	
	}
	/*
	 * get数据的Adapter
	 * */
	class MyTaskAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Returns 0 when arr is null. Otherwise the row count follows whichever list arr
			// currently refers to.
			return arr==null?0:arr.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a task. getView reads the row data from arr
			// by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its views looked up only once. Recycled rows reuse the
			// ViewHolder stored in their tag.
			if(view==null){
				view=View.inflate(getActivity(), R.layout.mysend_task, null);
				holder=new ViewHolder();
				holder.textMysendName=(TextView) view.findViewById(R.id.text_mysend_name);
				holder.textMysendTime=(TextView) view.findViewById(R.id.text_mysend_time);
				holder.textMysendPersion=(TextView) view.findViewById(R.id.text_mysend_persion);
				holder.textMysendContent=(TextView) view.findViewById(R.id.text_mysend_content);
				holder.textMysendEndtime=(TextView) view.findViewById(R.id.text_mysend_endtime);
				holder.textMysendState=(TextView) view.findViewById(R.id.text_mysend_state);
				holder.imageMysendState=(ImageView) view.findViewById(R.id.image_mysend_state);
				view.setTag(holder);
			}else{
				holder=(ViewHolder) view.getTag();
			}
			try {
				// Titles longer than 14 characters are cut. For example, a 20-character title
				// shows its first 14 characters followed by "...", 17 characters in all.
				if(arr.get(position).getString("title").length()>14){
					holder.textMysendName.setText(arr.get(position).getString("title").substring(0, 14)+"...");	
				}else{
				
					holder.textMysendName.setText(arr.get(position).getString("title"));//标题
					
				}
				holder.textMysendTime.setText(arr.get(position).getString("add_time"));//发布时间
				// Each label string is joined with the row's to_user_name and end_time values.
				holder.textMysendPersion.setText("\u8d1f\u8d23\u4eba\uff1a"+arr.get(position).getString("to_user_name"));//负责人
				holder.textMysendContent.setText(arr.get(position).getString("content"));//内容
				holder.textMysendEndtime.setText("\u622a\u6b62\u65e5\u671f\uff1a"+arr.get(position).getString("end_time"));//结束时间
				// Status codes "0" through "5" each map to a label. Code "0" gets its own text
				// colour and the others share one. Any other code sets neither, so a recycled row
				// keeps its previous text and colour.
				String state=arr.get(position).getString("status");
				if(state.equals("0")){
					holder.textMysendState.setTextColor(Color.parseColor("#e60012"));
					holder.textMysendState.setText("\u672a\u63a5\u53d7");//状态
				}else if(state.equals("1")){
					holder.textMysendState.setTextColor(Color.parseColor("#5dd1d0"));
					holder.textMysendState.setText("\u8fdb\u884c\u4e2d");//状态
				}else if(state.equals("5")){
					holder.textMysendState.setTextColor(Color.parseColor("#5dd1d0"));
					holder.textMysendState.setText("\u5df2\u5b8c\u6210");//状态
				}else if(state.equals("2")){
					holder.textMysendState.setTextColor(Color.parseColor("#5dd1d0"));
					holder.textMysendState.setText("\u6682\u505c");//状态
				}else if(state.equals("3")){
					holder.textMysendState.setTextColor(Color.parseColor("#5dd1d0"));
					holder.textMysendState.setText("\u5df2\u7ec8\u6b62");//状态
				}else if(state.equals("4")){
					holder.textMysendState.setTextColor(Color.parseColor("#5dd1d0"));
					holder.textMysendState.setText("\u5f85\u5ba1\u6838");//状态
				}
				//is_todo 为 1 时显示标记图标，否则透明
				try {
					// This has its own try so that a row without is_todo still gets the
					// transparent image. Values other than "0" and "1" leave the recycled row's
					// image unchanged.
					String is_todo=arr.get(position).getString("is_todo");
					if(is_todo.equals("0")){
						holder.imageMysendState.setImageResource(R.drawable.touming);//状态
					}else if(is_todo.equals("1")){
						holder.imageMysendState.setImageResource(R.drawable.nocircle);//状态
					}
				} catch (Exception e) {
					holder.imageMysendState.setImageResource(R.drawable.touming);//状态
				}
				
			} catch (JSONException e) {
				// A missing key stops filling at that field. The fields after it keep whatever a
				// recycled row last showed.
				e.printStackTrace();
			}
			return view;
		}
		/**
		 * Caches the seven child views of one row so getView avoids repeated findViewById calls.
		 */
		class ViewHolder{
			TextView textMysendName;//任务名称
			TextView textMysendTime;//发布时间
			TextView textMysendPersion;//负责人
			TextView textMysendContent;//内容
			TextView textMysendEndtime;//结束时间
			TextView textMysendState;//状态
			ImageView imageMysendState;//状态
		}	
	}
}
