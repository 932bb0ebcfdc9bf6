/*
 * Lets the user pick a year, then a month, then a day from one shared list, fetches the logs
 * received on that date from the server, and shows them grouped in an expandable list. The three
 * header labels hold the current choice with a one-character suffix, and both the request and the
 * child-click handler rebuild a "y-m-d" string by stripping that suffix. The field date points at
 * whichever label list the picker shows. Picking a day hides the picker and triggers a new fetch.
 * Tapping a child row opens LogActivity for that user and date.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CustomExpandableListView;
import com.galvetia.oamanager.ui.MyListView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanager.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogAManagerActivity extends BaseActivity {

	private LinearLayout llMonth;
	private TextView textCalendarDay,textCalendarMonth,textCalendarYear;
	private LinearLayout llDay;
	private CustomExpandableListView expandableListView;
	private LinearLayout llYear;
	private MyListView mylistLoga;
	private LinearLayout llLoga;
	private Topbar topbarAddress;
	private LogaCustomerAdapter customerAdapter;  //定义适配器
	private CalendarAdapter adapter;
	private JSONObject aJsonResult;
	/**
	 * Always refers to arrYear, arrMonth or arrDay itself, never a copy, because the picker's
	 * click handler tells the current stage apart by reference comparison.
	 */
	public ArrayList<String> date = new ArrayList<String>();
	private ArrayList<String> arrYear = new ArrayList<String>();
	private ArrayList<String> arrMonth = new ArrayList<String>();
	private ArrayList<String> arrDay = new ArrayList<String>();
	/**
	 * Set only after a successful fetch; the child-click handler indexes it by group and child
	 * position, so it must match the data currently bound to the expandable list.
	 */
	private JSONArray listArr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loga_manager);
		initView();
		initCalender();
	}

	/**
	 * 日历数据
	 */
	private void initCalender() {
		// Ten years, 2016 to 2025. Days are always 1 to 31 whatever month is chosen.
		for (int i = 2016; i< 2026; i++) {
			arrYear.add(i+"年");
 		}
		for (int i = 1; i< 13; i++) {
			arrMonth.add(i+"月");
		}
		for (int i = 1; i< 32; i++) {
			arrDay.add(i+"日");
		}
	}

	private void initView() {
		topbarAddress = (Topbar) findViewById(R.id.topbar_address);
		topbarAddress.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			@Override
			public void rightClick() {
			}
			@Override
			public void leftClick() {
				finish();
			}
		});
		adapter = new CalendarAdapter();
		mylistLoga = (MyListView) findViewById(R.id.mylist_loga);
		mylistLoga.setAdapter(adapter);
		llYear = (LinearLayout) findViewById(R.id.ll_year);
		llMonth = (LinearLayout) findViewById(R.id.ll_month);
		llDay = (LinearLayout) findViewById(R.id.ll_day);
		llLoga = (LinearLayout) findViewById(R.id.ll_loga);
		llYear.setOnClickListener(new yearListener());
		llMonth.setOnClickListener(new monthListener());
		llDay.setOnClickListener(new dayListener());
		textCalendarYear = (TextView) findViewById(R.id.text_calendar_year);
		// getDate pads to two digits, so the labels start as e.g. "05月" while picker choices read
		// "5月"; either form is passed on after stripping.
		textCalendarYear.setText(getDate("year")+"年");
		textCalendarMonth = (TextView) findViewById(R.id.text_calendar_month);
		textCalendarMonth.setText(getDate("month")+"月");
		textCalendarDay = (TextView) findViewById(R.id.text_calendar_day);
		textCalendarDay.setText(getDate("day")+"日");
		expandableListView = (CustomExpandableListView) findViewById(R.id.expandable_list_view);
		// Must follow the label setup above, because the first request reads today's date back
		// from those labels.
		getSendMyList(); // 获取日志列表
		expandableListView.setGroupIndicator(null); // 去掉默认带的箭头
		// 展开一个分组时收起其他所有分组
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// customerAdapter is non-null here because groups can only be expanded once a
				// successful fetch has set the adapter.
				for (int i=0; i<customerAdapter.getGroupCount(); i++) {
					if (i != groupPosition) {
						expandableListView.collapseGroup(i);
					}
				}
			}
		});
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				String date;
				String y = textCalendarYear.getText().toString();
				// Drops the last character, the suffix: "2024年", "5月" and "7日" become "2024-5-7".
				String y1 = y.substring(0, y.length()-1);
				String m = textCalendarMonth.getText().toString();
				String m1 = m.substring(0, m.length()-1);
				String d = textCalendarDay.getText().toString();
				String d1 = d.substring(0, d.length()-1);
				date = y1+"-"+m1+"-"+d1;
				Intent intent = new Intent(LogAManagerActivity.this, LogActivity.class);
				intent.putExtra("date", date);
				try {
					// Walks listArr[group].users[child].user_id. If a key is missing, the
					// exception is only printed, and the activity still starts without that extra.
					intent.putExtra("blog_user_id", listArr.getJSONObject(groupPosition).getJSONArray("users").getJSONObject(childPosition).getString("user_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("boss", true);
				startActivity(intent);
				return true;
			}
		});
	}

	/**
	 * 接收的日志
	 */
	private void getSendMyList(){
		// The dialog is closed in both onFailure and onSuccess, so every request path dismisses
		// it.
		showDialog();
		AjaxParams loginPara = new AjaxParams();// 创建AjaxParams对象用于存储参数
		loginPara.put("func_name", "is_received");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(LogAManagerActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		String y = textCalendarYear.getText().toString();
		String y1 = y.substring(0, y.length()-1);
		String m = textCalendarMonth.getText().toString();
		String m1 = m.substring(0, m.length()-1);
		String d = textCalendarDay.getText().toString();
		String d1 = d.substring(0, d.length()-1);
		String date = y1+"-"+m1+"-"+d1;
		// The argument is JSON text built by concatenation, for example {"date":"2024-5-7"}.
		loginPara.put("arguments", "{\"date\":\""+date+"\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.oa-server.example/interface_app/blog_interface.php", loginPara,
				new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo,
					String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(LogAManagerActivity.this, "网络错误");
				closeDialog();
			};

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					aJsonResult = new JSONObject(t.toString());
					// Error "2" clears preferences and restarts at LoginActivity in a fresh task.
					// Error "0" binds body.ranks. Any other code or a parse error only shows a
					// toast and keeps the previous list.
					if(aJsonResult.getString("error").equals("2")){
						Intent intent = new Intent(LogAManagerActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(LogAManagerActivity.this);
						ToastUtils.show(LogAManagerActivity.this, "您的账号已在别处登录,请重新登录");
					}else if(aJsonResult.getString("error").equals("0")){
						listArr	= aJsonResult.getJSONObject("body").getJSONArray("ranks");
						//初始化适配器
						customerAdapter=new LogaCustomerAdapter(listArr,LogAManagerActivity.this);
						//适配器加载到listView
						expandableListView.setAdapter(customerAdapter);
						// Called after setAdapter so the height is worked out from the newly bound
						// data.
						Utility.setListViewHeight(expandableListView);
					}else{
						ToastUtils.show(LogAManagerActivity.this, "获取数据失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(LogAManagerActivity.this, "获取数据失败");
				}
				// Logs the raw response whatever the outcome.
				System.out.println(t.toString());
			}
		});
	}

	/**
	 * Each of the three header listeners hides the results, shows the picker and switches it to
	 * that field's list, so the user can jump straight to any stage.
	 */
	class yearListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (llLoga.getVisibility() == View.VISIBLE) {
				llLoga.setVisibility(View.GONE);
			}
			if (mylistLoga.getVisibility() == View.GONE) {
				mylistLoga.setVisibility(View.VISIBLE);
			}
			date = arrYear;
			adapter.notifyDataSetChanged();
		}

	}
	class monthListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (llLoga.getVisibility() == View.VISIBLE) {
				llLoga.setVisibility(View.GONE);
			}
			if (mylistLoga.getVisibility() == View.GONE) {
				mylistLoga.setVisibility(View.VISIBLE);
			}
			date = arrMonth;
			adapter.notifyDataSetChanged();
		}

	}
	class dayListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (llLoga.getVisibility() == View.VISIBLE) {
				llLoga.setVisibility(View.GONE);
			}
			if (mylistLoga.getVisibility() == View.GONE) {
				mylistLoga.setVisibility(View.VISIBLE);
			}
			date = arrDay;
			adapter.notifyDataSetChanged();
		}

	}
	/**
	 * Displays whatever list date points to; each tap moves the selection on a stage.
	 */
	class CalendarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty or unset list shows no rows.
			return date == null ? 0 : date.size();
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
			if (convertView == null) {
				convertView = View.inflate(LogAManagerActivity.this, R.layout.calerdar_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.text_calerdar_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView.setText(date.get(position));
			// Captured so the listener reads the row's text at click time; recycled rows get a new
			// listener on every bind.
			final ViewHolder holder1 = holder;
			holder.textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Year goes to month, month goes to day. Any other list, in practice arrDay,
					// ends the selection.
					if (date == arrYear) {
						textCalendarYear.setText(holder1.textView.getText().toString());
						date = arrMonth;
						adapter.notifyDataSetChanged();
					} else if(date == arrMonth){
						textCalendarMonth.setText(holder1.textView.getText().toString());
						date = arrDay;
						adapter.notifyDataSetChanged();
					} else{
						textCalendarDay.setText(holder1.textView.getText().toString());
						// Shows the results area again and refetches with the full date now in the
						// labels.
						llLoga.setVisibility(View.VISIBLE);
						mylistLoga.setVisibility(View.GONE);
						getSendMyList();
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView textView;
		}
	}

	/**
	 * 获取时间 分为：年、月、日
	 * @param date "year"、"month" 或 "day"
	 * @return 当前的年、月或日，其他参数返回空字符串
	 */
	private String getDate(String date){
		// Any key other than "year", "month" or "day" returns an empty string.
		String s = "";
		if(date.equals("year")){
			// Formats the current moment in the default locale and time zone; "yyyy", "MM" and
			// "dd" give e.g. "2024", "05", "07".
			SimpleDateFormat    sdf   =   new  SimpleDateFormat("yyyy");// 设置日期格式
			s = sdf.format(new Date());
		}else if(date.equals("month")){
			SimpleDateFormat    sdf   =   new  SimpleDateFormat("MM");// 设置日期格式
			s = sdf.format(new Date());
		}else if(date.equals("day")){
			SimpleDateFormat    sdf   =   new  SimpleDateFormat("dd");// 设置日期格式
			s = sdf.format(new Date());
		}
		return s;
	}
}
