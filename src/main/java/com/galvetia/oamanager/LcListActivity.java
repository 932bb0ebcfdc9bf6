/*
 * Lists the processes returned by the add_process call and lets the user mark one with each row's
 * check image; tapping a row's body opens LcInfoActivity for that process instead. onResume
 * empties arr and refetches, getLcList appends the results, and the adapter draws rows from arr,
 * using isSelect and cPosition for the check state. The topbar's right button acts on the marked
 * row. If the activity was started with isWrite true, it returns the process name and id to the
 * caller with result code 6. Otherwise setLc sends choose_process with projectId and taskId and
 * closes the screen on success.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class LcListActivity extends BaseActivity {

	private Topbar topbarLcList;
	private XListView mlistLc;
	private LcListAdapter adapter = new LcListAdapter();
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	/**
	 * Image of the row marked most recently, so a new selection can unmark it at once, before the
	 * redraw.
	 */
	private ImageView tempImage;//临时ImageView
	/**
	 * A row counts as selected only when this is true and its index equals cPosition; cPosition
	 * stays -1 until the first tap.
	 */
	private boolean isSelect = false;
	private int cPosition = -1;
	private boolean isWrite=false;//为true时将所选流程作为结果返回
	/**
	 * Both default when the extras are absent (0 and "0") and are read only by setLc.
	 */
	private int projectId=0;
	private String taskId="0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lc_list);
		isWrite=getIntent().getBooleanExtra("isWrite", false);
		projectId=getIntent().getIntExtra("projectId", 0);
		// getStringExtra returns null for a missing extra, so null and any exception both fall
		// back to "0".
		try {
			taskId=getIntent().getStringExtra("taskId");
			if(taskId==null){
				taskId="0";
			}
		} catch (Exception e) {
			taskId="0";
		}
		System.out.println("projectIdprojectIdprojectIdprojectId"+projectId);
		System.out.println("taskIdtaskIdtaskIdtaskIdtaskId"+taskId);
		initView();
	}

	private void initView() {
		topbarLcList = (Topbar) findViewById(R.id.topbar_lcList);
		mlistLc = (XListView) findViewById(R.id.mlist_lc);
		mlistLc.setPullLoadEnable(false);
		mlistLc.setPullRefreshEnable(false);
		topbarLcList.setOnTopbarClickListener(new TopbarLcListener());
		mlistLc.setAdapter(adapter);
	}

	private class TopbarLcListener implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {
			//列表重新加载中或变短时,所选的行可能已不在列表里
			if(isSelect&&cPosition<arr.size()){
				// Caller mode: hands the selection back without contacting the server.
				if(isWrite){
					Intent intent =new Intent();
					try {
						intent.putExtra("name", arr.get(cPosition).getString("process_name"));
						intent.putExtra("lcId", arr.get(cPosition).getString("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// If a key is missing, the intent lacks that extra but the result is still
					// delivered.
					setResult(6, intent);
					finish();
				}else{
					// Server mode: setLc reads arr at cPosition, which the guard above has checked
					// is in range.
					setLc();
				}
			}else{
				ToastUtils.show(LcListActivity.this, "请选择流程");
			}
		}

	}

	private void setLc() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "choose_process");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// With projectId 5, id "12" and taskId "0", this produces
		// {"project_id":"5","process_id":"12","task_id":"0"}; optString yields "" for a missing
		// id.
		loginPara.put("arguments", "{\"project_id\":\"" + projectId + "\",\"process_id\":\"" + arr.get(cPosition).optString("id") + "\",\"task_id\":\"" + taskId + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/project_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(LcListActivity.this, "网路错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				closeDialog();
				System.out.println(t.toString());
				JSONObject result;
				try {
					result = new JSONObject(t.toString());
					String error = result.getString("error");
					if (error.equals("0")) {
						ToastUtils.show(LcListActivity.this, "流程选择成功");
						// Closing on success returns to the previous screen; failures keep this
						// one open so the user can choose again.
						finish();
					} else if (error.equals("2")) {
						Intent intent = new Intent(LcListActivity.this,
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						LcListActivity.this.finish();
						PrefUtils.clear(LcListActivity.this);
						ToastUtils.show(LcListActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(LcListActivity.this, "流程选择失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	/**
	 * 流程列表
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// getLcList appends, so arr is emptied first, and the adapter redraws it as empty while
		// the request runs, so old rows are not doubled. isSelect and cPosition keep their values.
		arr = new ArrayList<JSONObject>();
		adapter.notifyDataSetChanged();
		getLcList();
	}

	private void getLcList() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "add_process");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/project_interface.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(LcListActivity.this, "网路错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				closeDialog();
				System.out.println(t.toString());
				JSONObject result;
				try {
					result = new JSONObject(t.toString());
					String error = result.getString("error");
					if (error.equals("0")) {
						JSONArray projectList = result.getJSONObject("body")
								.getJSONArray("process");
						for (int i = 0; i < projectList.length(); i++) {
							// Appends to the list that onResume just emptied.
							arr.add(projectList.getJSONObject(i));
						}
						adapter.notifyDataSetChanged();
					} else if (error.equals("2")) {
						Intent intent = new Intent(LcListActivity.this,
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						LcListActivity.this.finish();
						PrefUtils.clear(LcListActivity.this);
						ToastUtils.show(LcListActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(LcListActivity.this, "流程列表获取失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	private class LcListAdapter extends BaseAdapter {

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
			if (convertView == null) {
				convertView = View
						.inflate(LcListActivity.this,
								R.layout.lclist_item, null);
				holder = new ViewHolder();
				holder.llLclistItem = (LinearLayout) convertView
						.findViewById(R.id.ll_lclist_item);
				holder.imageLclistItem = (ImageView) convertView
						.findViewById(R.id.image_lclist_item);
				holder.textLclistItem = (TextView) convertView
						.findViewById(R.id.text_lclist_item);
				holder.viewLcListBottom = convertView
						.findViewById(R.id.view_lclist_bottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				holder.textLclistItem.setText(arr.get(position).getString(
						"process_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Rebound on every getView call because a recycled row may now show a different
			// position; the listener keeps the final position it was created with.
			holder.llLclistItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(LcListActivity.this, LcInfoActivity.class);
					try {
						intent.putExtra("lcId", arr.get(position).getString("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
				}
			});
			//复用的行按 cPosition 重新显示是否选中
			holder.imageLclistItem.setImageResource(isSelect && position == cPosition ? R.drawable.isselect : R.drawable.notselect);
			// Final copy so the click listener below can reach this row's image.
			final ViewHolder clickHolder=holder;
			holder.imageLclistItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping a different row clears the old flag, so the else branch selects the
					// new row. For example, with row 0 marked, tapping row 2 marks 2, unmarks
					// tempImage and sets cPosition to 2.
					if(cPosition!=position){
						isSelect=false;
					}
					// Tapping the row that is already marked unmarks it and leaves cPosition
					// unchanged.
					if(isSelect){
						clickHolder.imageLclistItem.setImageResource(R.drawable.notselect);
						isSelect=false;
						tempImage=null;
					}else{
						clickHolder.imageLclistItem.setImageResource(R.drawable.isselect);
						if(tempImage!=null){
							tempImage.setImageResource(R.drawable.notselect);
						}
						isSelect=true;
						tempImage=clickHolder.imageLclistItem;
						cPosition=position;
					}
					// Redraws every visible row from isSelect and cPosition, so check images on
					// recycled views match the state.
					notifyDataSetChanged();
				}
			});
			// Only the last row shows the bottom view; with four processes, only position 3 shows
			// it.
			if (position == arr.size() - 1) {
				holder.viewLcListBottom.setVisibility(View.VISIBLE);
			} else {
				holder.viewLcListBottom.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			private LinearLayout llLclistItem;
			private ImageView imageLclistItem;
			private TextView textLclistItem;
			private View viewLcListBottom;
		}

	}
}
