package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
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
 * 待办消息列表
 */
public class MessageActivity extends BaseActivity {
	private Topbar topbarMessage; // topbar
	private XListView xlistMessage; // 下拉列表
	private JSONArray todoList; // 待办消息
	private MessageAdapter messageAdapter = new MessageAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		topbarMessage = (Topbar) findViewById(R.id.topbar_message);
		xlistMessage = (XListView) findViewById(R.id.xlist_message);
		xlistMessage.setAdapter(messageAdapter);
		// Pull-up loading is off, so onLoadMore below is never used and is left empty.
		xlistMessage.setPullLoadEnable(false);// 关闭底部加载
		xlistMessage.setPullRefreshEnable(true);// 开启下拉刷新
		xlistMessage.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				getMessageList();
			}

			@Override
			public void onLoadMore() {
			}
		});
		topbarMessage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the page comes to the front, so items handled in other screens drop
		// out of the list.
		getMessageList();
	}

	/**
	 * 从网络获取待办消息
	 */
	private void getMessageList() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_todo_list");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));// 设备号
		loginPara.put("ip", AppUtils.getIpAddress());// ip地址
		loginPara.put("appver", AppUtils.getVersion(this));// app版本号
		loginPara.put("platform", "android");// 平台类型
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));// 用户id
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/index.php", loginPara, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The toast, dialog and header updates are posted with runOnUiThread, because they
				// touch views.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.show(MessageActivity.this, "网络错误,请检查");
						closeDialog();
						xlistMessage.stopRefresh();
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				// The header is stopped before parsing, so it stops even if the response turns out
				// not to be valid JSON.
				xlistMessage.stopRefresh();
				try {
					JSONObject result = new JSONObject(t.toString());
					if (result.getString("error").equals("0")) {
						// Replaced as a whole, not merged, so the list always mirrors the latest
						// response.
						todoList = result.getJSONObject("body").getJSONArray("todo_list");
						messageAdapter.notifyDataSetChanged();
					} else if (result.getString("error").equals("2")) {
						Intent intent = new Intent(MessageActivity.this,
								LoginActivity.class);
						// 新建任务栈并清除原有的所有Activity
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						// finish does not end this method, so the preferences are still cleared
						// and the toast still shows after the login screen is started.
						finish();
						PrefUtils.clear(MessageActivity.this);
						ToastUtils.show(MessageActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(MessageActivity.this, "代办信息获取失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println(t.toString());
			}
		});
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return todoList == null ? 0 : todoList.length();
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
			ViewHorder horder;
			// Inflates the layout and looks up its views only for a new row; a recycled row brings
			// its holder back through the tag.
			if (convertView == null) {
				convertView = View.inflate(MessageActivity.this, R.layout.message_item, null);
				horder = new ViewHorder();
				horder.top = convertView.findViewById(R.id.view_message_top);
				horder.type = (ImageView) convertView.findViewById(R.id.image_message_type);
				horder.atitle = (TextView) convertView.findViewById(R.id.text_message_atitle);
				horder.title = (TextView) convertView.findViewById(R.id.text_message_title);
				horder.time = (TextView) convertView.findViewById(R.id.text_message_time);
				horder.content = (TextView) convertView.findViewById(R.id.text_message_content);
				horder.line = convertView.findViewById(R.id.view_message_line);
				horder.line1 = convertView.findViewById(R.id.view_message_line1);
				convertView.setTag(horder);
			} else {
				horder = (ViewHorder) convertView.getTag();
			}
			// 第一条上面留空,最后一条用通栏的分割线
			horder.top.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			// Both dividers are set in each branch because a recycled row keeps the visibility it
			// had at its old position. For example, with 3 items, only position 2 shows line1.
			if (position == getCount() - 1) {
				horder.line.setVisibility(View.GONE);
				horder.line1.setVisibility(View.VISIBLE);
			} else {
				horder.line.setVisibility(View.VISIBLE);
				horder.line1.setVisibility(View.GONE);
			}
			try {
				JSONObject item = todoList.getJSONObject(position);
				String type = item.getString("type");
				// Any type other than task, approval or blog gets the notice icon.
				if (type.equals("task")) {// 任务
					horder.type.setImageResource(R.drawable.rw);
				} else if (type.equals("approval")) {// 审批
					horder.type.setImageResource(R.drawable.sp);
				} else if (type.equals("blog")) {// 日志
					horder.type.setImageResource(R.drawable.rz);
				} else {// 公告
					horder.type.setImageResource(R.drawable.gg);
				}
				horder.atitle.setText(item.getString("type_name"));
				horder.title.setText(item.getString("title"));
				horder.time.setText(item.getString("time"));
				horder.content.setText(item.getString("content"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Holds the row's views, so lookups happen once per inflated row instead of on every bind.
		 */
		class ViewHorder {
			View top;
			ImageView type;
			TextView atitle;
			TextView title;
			TextView time;
			TextView content;
			View line;
			View line1;
		}

	}
}
