/*
 * Shows the records of one project in a list and, when the launching Intent sets the "flag" extra,
 * lets the user add, edit or delete them. onResume fetches the list from the project interface
 * into arr, and the inner adapter builds one row per JSONObject in it. Edit and add open
 * WriteXmjlActivity, and returning from it reloads the list through onResume. Delete sends a
 * request and then refetches. Every request answers with an "error" code: "0" is success, "2"
 * clears stored preferences and restarts at LoginActivity, and other codes show a failure toast.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.TimeUtils;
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
 * 
 *   项目记录列表的查看和删除
 *
 *  
 */
public class XmjlActivity extends BaseActivity
{

	private Topbar topbarXmjl;
	private XListView mlistXmjl;
	/**项目数据*/
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	/**
	 * Reads the outer arr field on each call, so replacing arr and then calling
	 * notifyDataSetChanged shows the new data.
	 */
	private XmjlAdpter adpter = new XmjlAdpter();
	private int projectId = -1;
	/**
	 * Also controls whether each row shows its edit and delete buttons, not only the top bar's add
	 * icon.
	 */
	private boolean flag = false;// 为true则可以编辑,否则不可以编辑

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xmjl);
		projectId = getIntent().getIntExtra("projectId", -1);
		// Defaults to false, so the screen is read-only unless the caller allows editing.
		flag = getIntent().getBooleanExtra("flag", flag);
		initView();
	}

	/**
	 * 初始化布局
	 */
	private void initView()
	{
		mlistXmjl = (XListView) findViewById(R.id.mlist_xmjl);
		mlistXmjl.setPullLoadEnable(false);// 不加载更多
		mlistXmjl.setPullRefreshEnable(false);// 不刷新
		mlistXmjl.setAdapter(adpter);

		topbarXmjl = (Topbar) findViewById(R.id.topbar_xmjl);
		// 如果可以编辑,则右边出现添加图标,否则不会出现,只显示返回图标
		if (flag)
		{
			// With edit rights the right button opens WriteXmjlActivity to add a record.
			topbarXmjl.setOnTopbarClickListener(new XmjlListener());
		} else
		{
			// Read-only mode hides the right icon and uses a listener whose rightClick does
			// nothing.
			topbarXmjl.setImageGone();
			topbarXmjl.setOnTopbarClickListener(new XmjlListener1());
		}
	}

	@Override
	protected void onResume()
	{

		super.onResume();
		// Loads in onResume rather than onCreate, so the list is fetched again after returning
		// from WriteXmjlActivity with a new or changed record.
		getXmjlList();
	}

	/**
	 * 获取项目记录列表
	 */
	private void getXmjlList()
	{
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "select_event");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// The list is filtered only by project_id1. A missing extra sends -1.
		loginPara.put("arguments", "{\"project_id1\":\"" + projectId + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.example/interface_app/project_interface.php",
				loginPara, new AjaxCallBack<Object>()
				{

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg)
					{
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(XmjlActivity.this, "网路错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object t)
					{
						closeDialog();
						System.out.println(t.toString());
						JSONObject result;
						try
						{
							result = new JSONObject(t.toString());
							String error = result.getString("error");
							if (error.equals("0"))
							{
								// Records are read from body.project_event. A missing key throws
								// JSONException and leaves the list unchanged.
								JSONArray projectList = result.getJSONObject("body")
										.getJSONArray("project_event");
								// A fresh list replaces the old one, so the reload does not
								// duplicate rows.
								arr = new ArrayList<JSONObject>();
								for (int i = 0; i < projectList.length(); i++)
								{
									arr.add(projectList.getJSONObject(i));
								}
								adpter.notifyDataSetChanged();
							} else if (error.equals("2"))
							{
								Intent intent = new Intent(XmjlActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(XmjlActivity.this);
								ToastUtils.show(XmjlActivity.this, "您的账号已在别处登录,请重新登录");
							} else
							{
								ToastUtils
										.show(XmjlActivity.this, "项目记录列表获取失败");
							}
						} catch (JSONException e)
						{
							// A parse failure shows no message and keeps the previous rows.
							e.printStackTrace();
						}
						super.onSuccess(t);
					}
				});
	}

	/**
	 * 删除记录
	 * 
	 * @param id
	 */
	private void deleteJl(String id)
	{
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "delete_event");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		// The id is put in quotes with no escaping.
		loginPara.put("arguments", "{\"project_event_id1\":\"" + id + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.example/interface_app/project_interface.php",
				loginPara, new AjaxCallBack<Object>()
				{

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg)
					{
						super.onFailure(t, errorNo, strMsg);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ToastUtils.show(XmjlActivity.this, "网络错误,请检查");
								closeDialog();
							}
						});
					}

					@Override
					public void onSuccess(Object t)
					{
						super.onSuccess(t);
						closeDialog();
						JSONObject result;
						try
						{
							result = new JSONObject(t.toString());
							if (result.getString("error").equals("0"))
							{
								ToastUtils.show(XmjlActivity.this, "删除记录成功");
								// After a delete succeeds the whole list is fetched again instead
								// of removing the row locally.
								getXmjlList();
							} else if (result.getString("error").equals("2"))
							{
								Intent intent = new Intent(XmjlActivity.this,
										LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(XmjlActivity.this);
								ToastUtils.show(XmjlActivity.this, "您的账号已在别处登录,请重新登录");
							} else
							{
								ToastUtils.show(XmjlActivity.this, "操作失败");
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						System.out.println(t.toString());
					}
				});
	}
	class XmjlAdpter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Guards against a null list, although arr always starts as an empty list.
			return arr == null ? 0 : arr.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the index, not the record, so row data must come from arr.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		class ViewHolder
		{
			/**
			 * 时间
			 */
			TextView time;
			/**
			 * 编辑
			 */
			TextView update;
			/**
			 * 删除
			 */
			TextView delete;
			/**
			 * 记录内容
			 */
			TextView content;
			/**
			 * 项目记录之前的分割线
			 */
			View line;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Recycled rows reuse the holder stored in the view's tag. Because of this, every
			// field and listener below is set again on each call so no values are left over from
			// an earlier position.
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = View.inflate(XmjlActivity.this, R.layout.xmjl_item, null);
				holder = new ViewHolder();
				holder.time = (TextView) convertView.findViewById(R.id.text_xmjl_time);
				holder.update = (TextView) convertView
						.findViewById(R.id.text_xmjl_update);
				holder.delete = (TextView) convertView
						.findViewById(R.id.text_xmjl_delete);
				holder.content = (TextView) convertView
						.findViewById(R.id.text_xmjl_content);
				holder.line = convertView.findViewById(R.id.view_xmjl_line);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			try
			{
				System.out.println(arr.get(position).getString("add_time"));
				// Appending "000" multiplies the add_time text by 1000 in decimal, so "1700"
				// becomes "1700000" before it is passed to TimeUtils.stampToDate.
				holder.time.setText(TimeUtils.stampToDate(arr.get(position).getString(
						"add_time")
						+ "000"));
				holder.content.setText(arr.get(position).getString("content"));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			// 如果有编辑权限
			if (flag)
			{
				holder.delete.setVisibility(View.VISIBLE);
				holder.update.setVisibility(View.VISIBLE);
				// Captures the final position, so the click deletes the record that was bound when
				// this row was last drawn, without asking to confirm.
				holder.delete.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						try
						{
							deleteJl(arr.get(position).getString("id"));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
				// Anonymous listeners can only capture final variables, hence the copy of holder.
				final ViewHolder clickHolder = holder;
				holder.update.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(XmjlActivity.this,
								WriteXmjlActivity.class);
						// Passes the text shown in the row, which puts WriteXmjlActivity in edit
						// mode because content is non-null. projectId is not passed.
						intent.putExtra("content", clickHolder.content.getText()
								.toString());
						try
						{
							intent.putExtra("childId", arr.get(position).getString("id"));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						// Sends the formatted date already shown on screen; WriteXmjlActivity
						// changes its '-' to '/'.
						intent.putExtra("time", clickHolder.time.getText().toString());
						startActivity(intent);
					}
				});
			} else
			{
				// Read-only rows hide both buttons, so their old listeners cannot be clicked.
				holder.delete.setVisibility(View.GONE);
				holder.update.setVisibility(View.GONE);
			}
			// 设置项目记录之前的分割线是否隐藏
			if (position == (arr.size() - 1))
			{
				// The divider is shown only on the last row and hidden on every other row.
				holder.line.setVisibility(View.VISIBLE);
			} else
			{
				holder.line.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Used when flag is false; only Back does anything.
	 */
	private class XmjlListener1 implements Topbar.topbarCilkListener
	{

		/**
		 * 关闭该activity
		 */
		@Override
		public void leftClick()
		{
			finish();
		}

		@Override
		public void rightClick()
		{
		}
	}

	private class XmjlListener implements Topbar.topbarCilkListener
	{

		/**
		 * 关闭该activity
		 */
		@Override
		public void leftClick()
		{
			finish();
		}

		@Override
		public void rightClick()
		{
			// No content extra is added, so WriteXmjlActivity opens in insert mode for this
			// projectId.
			Intent intent = new Intent(XmjlActivity.this, WriteXmjlActivity.class);
			intent.putExtra("projectId", projectId);
			startActivity(intent);
		}
	}
}
