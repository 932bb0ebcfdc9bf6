/*
 * Shows the signed-in user's projects in a list and opens a project's detail screen when a row is
 * tapped. onCreate builds the views and picks one of two top bars from the stored home response;
 * onResume fetches the project list again each time the screen returns. The fetch replaces the
 * shared arr list and tells the adapter, which reads arr directly to draw each row. A server error
 * code of "2" clears stored preferences and sends the user back to login instead.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.ui.Topbar.topbarCilkListener;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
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
 * The arr list is the only data source: the network callback writes it, and both the adapter and
 * the row-click handler read it by index.
 */
public class ProjectActivity extends BaseActivity {

	/**
	 * Only one of the two top bars is visible, chosen in initView by isBoss().
	 */
	private Topbar topbarProjectBoss;
	private Topbar topbarProjectNomal;
	private XListView mlistProjectIndex;
	/**
	 * Starts empty, so the list shows no rows until the first fetch succeeds.
	 */
	private ArrayList<JSONObject>arr = new ArrayList<JSONObject>();;
	/**
	 * Reads the outer arr field on every call, so reassigning arr in the fetch callback is seen
	 * after notifyDataSetChanged.
	 */
	private ProjectListAdapter adapter = new ProjectListAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project);
		initView();
	}

	private void initView() {
		topbarProjectBoss = (Topbar) findViewById(R.id.topbar_project_boss);
		topbarProjectNomal = (Topbar) findViewById(R.id.topbar_project_nomal);
		mlistProjectIndex = (XListView) findViewById(R.id.xlist_project_index);
		// With both pull gestures off, the list is only refilled by the fetch in onResume.
		mlistProjectIndex.setPullLoadEnable(false);
		mlistProjectIndex.setPullRefreshEnable(false);
		// 如果是老总，显示新建项目；如果是员工，显示项目说明
		if (isBoss()) {
			topbarProjectBoss.setVisibility(View.VISIBLE);
			topbarProjectNomal.setVisibility(View.GONE);
			topbarProjectBoss
					.setOnTopbarClickListener(new WriteProjectListener());
		} else {
			topbarProjectBoss.setVisibility(View.GONE);
			topbarProjectNomal.setVisibility(View.VISIBLE);
			topbarProjectNomal.setOnTopbarClickListener(new NomaltListener());
		}

		// Row positions are offset by one because of the list header: tapping position 3 opens arr
		// entry 2.
		mlistProjectIndex.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Intent intent=new Intent(ProjectActivity.this, ProjectInfoActivity.class);

				try
				{
					// the list header takes position 0
					intent.putExtra("projectId", arr.get(position-1).getInt("id"));
					intent.putExtra("title", arr.get(position-1).getString("name"));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}	
				// Starts the detail screen even if reading the JSON failed, carrying whatever
				// extras were set before the exception.
				startActivity(intent);

			}


		});
		mlistProjectIndex.setAdapter(adapter);
	}
	/**
	 * Returns true when body.credit_line in the stored home response is anything but "0", for
	 * example "5000". Returns false when that response is null or the key is missing.
	 */
	private boolean isBoss() {
		boolean isBoss = false;
		if (Constant.homeJsonObject != null) {
			try {
				if (!Constant.homeJsonObject.getJSONObject("body")
						.getString("credit_line").equals("0")) {
					isBoss = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return isBoss;
	}
	/**
	 * Fetching here rather than in onCreate reloads the list whenever this screen comes back, for
	 * example after creating a project.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getMyProjectList();
	}

	private void getMyProjectList() {
		// Both callbacks close this dialog, so it cannot stay open after the request ends.
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "project_all");
		loginPara.put("eq_id", AppUtils.getDeviceId(ProjectActivity.this));
		loginPara.put("appver", AppUtils.getVersion(ProjectActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		// An empty string is sent when no userId has been stored.
		loginPara.put("user_id", PrefUtils.getString("userId", "",
				ProjectActivity.this));
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/project_interface.php", loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(ProjectActivity.this, "网路错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t) {
						closeDialog();
						System.out.println(t.toString());
						JSONObject result;
						try {
							// Any parse failure is only printed, so the list keeps its previous
							// contents.
							result = new JSONObject(t.toString());
							String error = result.getString("error");
							if (error.equals("0")) {
								JSONArray projectList = result.getJSONObject(
										"body").getJSONArray("project_all");
								// A fresh list replaces the old one, so projects removed on the
								// server disappear instead of piling up.
								arr=new ArrayList<JSONObject>();
								for (int i = 0; i < projectList.length(); i++) {
									arr.add(projectList.getJSONObject(i));
								}
								adapter.notifyDataSetChanged();
							}
							else if(error.equals("2")){//帐号在别的地方登录
								Intent intent = new Intent(ProjectActivity.this,LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
								// Preferences are cleared only after the login screen has been
								// started with a cleared task, so this activity does not stay in
								// the back stack.
								PrefUtils.clear(ProjectActivity.this);
								ToastUtils.show(ProjectActivity.this, "您的账号已在别处登录,请重新登录");
								
							}
							else {
								ToastUtils.show(ProjectActivity.this, "项目列表获取失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						super.onSuccess(t);
					}
				});
	}

	/**
	 * Opens the detail screen with only the title extra, using the same header offset of one.
	 */
	private class ItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(ProjectActivity.this,
					ProjectInfoActivity.class);
			try {
				intent.putExtra("title", arr.get(position-1).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}

	}

	/**
	 * Reads arr by raw position with no header offset, since the adapter's positions exclude the
	 * header.
	 */
	private class ProjectListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arr==null?0:arr.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One instance is kept per adapter and shared by all rows.
		 */
		private MyBitmapUtils bitmapUtils=new MyBitmapUtils();
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when there is no recycled one. Recycled rows reuse
			// the holder stored in their tag.
			if (convertView == null) {
				convertView = View.inflate(ProjectActivity.this,
						R.layout.my_projectlist_item, null);
				holder = new ViewHolder();
				holder.circleProject = (CircleImageView) convertView
						.findViewById(R.id.circle_project_item);
				holder.textProjectName = (TextView) convertView
						.findViewById(R.id.text_projectitem_name);
				holder.textProjectContent = (TextView) convertView
						.findViewById(R.id.text_projectitem_content);
				holder.textProjectState = (TextView) convertView
						.findViewById(R.id.text_projectitem_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				bitmapUtils.display(holder.circleProject, arr.get(position).getString("logo"), R.drawable.project_logo);
				holder.textProjectName.setText(arr.get(position).getString(
						"name"));
				// complate_task 3 and all_task 8 give the text 完成人物比例3/8.
				holder.textProjectContent.setText("完成人物比例"
						+ arr.get(position).getString("complate_task") + "/"
						+ arr.get(position).getString("all_task"));
				// Status "2" shows 进行中 and "5" shows 暂停. Any other value, including one not
				// handled here, shows 完成.
				if (arr.get(position).getString("status").equals("2")) {
					holder.textProjectState.setText("进行中");
				} else if (arr.get(position).getString("status").equals("5")) {
					holder.textProjectState.setText("暂停");
				} else {
					holder.textProjectState.setText("完成");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			private CircleImageView circleProject;
			private TextView textProjectName;
			private TextView textProjectContent;
			private TextView textProjectState;
		}
	}

	/**
	 * Used only for boss users: the left button closes the screen, and the right button opens
	 * project creation with the boss extra set to 1.
	 */
	private class WriteProjectListener implements topbarCilkListener {

		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {
			Intent intent = new Intent(ProjectActivity.this,
					WriteProjectActivity.class);
			intent.putExtra("boss", 1);
			startActivity(intent);
		}

	}

	/**
	 * Used for other users: the left button closes the screen and the right button does nothing.
	 */
	private class NomaltListener implements topbarCilkListener {

		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {
		}

	}
}
