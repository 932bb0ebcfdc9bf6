/*
 * Shows the users returned by the blog interface for one chosen date, and lets the boss pick that
 * date with a three-step year, month and day picker. The date lives only in the three header
 * TextViews as text with a one-character suffix, and both the request builder and the item click
 * remove that last character to get the number. Tapping any header hides the result list and shows
 * the picker list. The picker's shared `date` field then steps from years to months to days, and
 * choosing a day hides the picker and fetches again. Tapping a result row opens LogActivity for
 * that user and the selected date.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvetia.oamanager.adapter.LogBManagerAdapter;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.MyListView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老板看员工的log页面
 */
public class LogBManageActivity extends BaseActivity
{
    /**
     * Picker list that shows one of the year, month or day label arrays; its visibility is always
     * toggled opposite to xlist_logb.
     */
    private MyListView         mylistLogb;// 日历
    private LogBManagerAdapter adapter;
    /**
     * Result list filled from the server response; it is hidden while the picker is showing.
     */
    private XListView          xlist_logb;
    private RelativeLayout     xlistview_header_content;
    private Topbar             topbarLogb;
    private ArrayList<String>  arrYear  = new ArrayList<String>();
    private ArrayList<String>  arrMonth = new ArrayList<String>();
    private ArrayList<String>  arrDay   = new ArrayList<String>();
    /**
     * The array that CalendarAdapter currently shows, always assigned by reference to arrYear,
     * arrMonth or arrDay; the picker's click handler compares it with == to know which step it is
     * on, so assigning a copy here would stop the year-to-month-to-day sequence.
     */
    public ArrayList<String> date = new ArrayList<String>();
    /**
     * 日历相关定义
     */
    private LinearLayout       llYear, llMonth, llDay;
    private TextView           textCalendarYear, textCalendarMonth,
                                textCalendarDay;
    private CalendarAdapter    calenderAdapter;
    private JSONObject bJsonResult;
    /**
     * The users array from the last response whose error was "0"; row clicks index it with
     * position - 1, so list position 1 maps to listArr index 0.
     */
    private JSONArray listArr;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_bmanage);
        // initView must run first because it sets the header texts and then calls getSendMyList,
        // which reads them; initCalender only fills the label arrays that the picker shows later.
        initView();
        initCalender();
    }

    private void initView()
    {
        xlist_logb = (XListView) findViewById(R.id.xlist_logb);
        xlistview_header_content = (RelativeLayout) findViewById(R.id.xlistview_header_content);
        // The pull-to-refresh header content of the XListView is hidden from the start.
        xlistview_header_content.setVisibility(View.GONE);
        xlist_logb.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // 最后一项是列表底部，不响应点击
                if (!(listArr.length() + 1 == position))
                {
                    // Builds "Y-M-D" by cutting the suffix off each header label; for example,
                    // labels "03月" and "07日" add "-03-07". Labels picked from arrMonth or arrDay,
                    // such as "3月", give unpadded parts like "3".
                    String date = textCalendarYear.getText().toString();
                    date = date.substring(0, date.length() - 1) + "-";
                    String month = textCalendarMonth.getText().toString();
                    date = date
                            + month.substring(0, month.length() - 1);
                    String day = textCalendarDay.getText().toString();
                    date = date + "-"
                            + day.substring(0, day.length() - 1);
                    Intent intent = new Intent(LogBManageActivity.this,
                            LogActivity.class);
                    // LogActivity receives a boss flag set to true, the date string, and the
                    // tapped user's user_id as blog_user_id.
                    intent.putExtra("boss", true);
                    intent.putExtra("date", date);
                    try
                    {
                        String blog_user_id= listArr.getJSONObject(position-1).getString("user_id");
                        intent.putExtra("blog_user_id", blog_user_id);
                    }
                    catch (JSONException e)
                    {
                        // If the user_id lookup fails, the activity is still started, but without
                        // blog_user_id.
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
            }
        });
        // 头部返回键的监听
        topbarLogb = (Topbar) findViewById(R.id.topbar_logb);
        // The right button of the top bar has no action; the left button closes this screen.
        topbarLogb.setOnTopbarClickListener(new Topbar.topbarCilkListener()
        {
            @Override
            public void rightClick()
            {
            }

            @Override
            public void leftClick()
            {
                finish();
            }
        });
        // The adapter can be attached before initCalender runs, because `date` starts as an empty
        // list and getCount returns 0.
        calenderAdapter = new CalendarAdapter();
        mylistLogb = (MyListView) findViewById(R.id.mylist_logb);
        mylistLogb.setAdapter(calenderAdapter);
        // 三个切换视图的LinearLayout
        llYear = (LinearLayout) findViewById(R.id.ll_year);
        llMonth = (LinearLayout) findViewById(R.id.ll_month);
        llDay = (LinearLayout) findViewById(R.id.ll_day);

        llYear.setOnClickListener(new yearListener());
        llMonth.setOnClickListener(new monthListener());
        llDay.setOnClickListener(new dayListener());

        textCalendarYear = (TextView) findViewById(R.id.text_calendar_year);
        // The first labels come from today's date through getDate, so month and day are
        // zero-padded at first, for example "03月".
        textCalendarYear.setText(getDate("year") + "年");
        textCalendarMonth = (TextView) findViewById(R.id.text_calendar_month);
        textCalendarMonth.setText(getDate("month") + "月");
        textCalendarDay = (TextView) findViewById(R.id.text_calendar_day);
        textCalendarDay.setText(getDate("day") + "日");
        // The first fetch is for today's date.
        getSendMyList();
    }

    private void initCalender()
    {
        // The loop bound is exclusive, so the years offered run from 2016 through 2025.
        for (int i = 2016; i < 2026; i++)
        {
            arrYear.add(i + "年");
        }
        for (int i = 1; i < 13; i++)
        {
            arrMonth.add(i + "月");
        }
        // The picker always offers 31 days, whatever month is chosen.
        for (int i = 1; i < 32; i++)
        {
            arrDay.add(i + "日");
        }
    }

    /**
     * 按日历选择的日期从网络获取数据
     */
    private void getSendMyList()
    {
        // The progress dialog is closed in both onFailure and onSuccess.
        showDialog();
        // 设置访问网络参数列表
        AjaxParams loginPara = new AjaxParams();
        loginPara.put("func_name", "is_received");
        loginPara.put("eq_id", AppUtils.getDeviceId(LogBManageActivity.this));
        loginPara.put("ip", AppUtils.getIpAddress());
        loginPara.put("appver", AppUtils.getVersion(LogBManageActivity.this));
        loginPara.put("platform", "android");
        // Uses the stored userId, or an empty string if none is saved.
        loginPara.put("user_id", PrefUtils.getString("userId", "", LogBManageActivity.this));
        // 传递的时间参数
        String param = "";
        String year = textCalendarYear.getText().toString();
        // Each label loses its last character, the 年, 月 or 日 suffix, so only the number is left.
        year = year.substring(0, year.length() - 1);
        String month = textCalendarMonth.getText().toString();
        month = month.substring(0, month.length() - 1);
        String day = textCalendarDay.getText().toString();
        day = day.substring(0, day.length() - 1);
        // Sends the date as a small JSON string in the shape {"date":"Y-M-D"}, inside the
        // arguments parameter.
        param = "{\"date\":\"" + year+"-"+month+"-"+day+ "\"}";
        loginPara.put("arguments", param);
        FinalHttp fh = new FinalHttp();
        // 发送网络请求
        fh.get("http://api.oa-office.example/interface_app/blog_interface.php", loginPara, new AjaxCallBack<Object>()
        {
            @Override
            public void onFailure(Throwable throwable, int errorNo,
                    String strMsg)
            {
                super.onFailure(throwable, errorNo, strMsg);
                ToastUtils.show(LogBManageActivity.this, "网络错误");
                closeDialog();
            }

            @Override
            public void onSuccess(Object response)
            {
                super.onSuccess(response);
                // The dialog is closed before the response is parsed, so it also closes when
                // parsing fails.
                closeDialog();
                try
                {
                    bJsonResult = new JSONObject(response.toString());
                    // An error value of "2" sends the user back to LoginActivity in a new, cleared
                    // task and wipes all preferences. A value of "0" shows the users. Any other
                    // value, or a JSONException, only shows a toast.
                    if (bJsonResult.getString("error").equals("2"))
                    {
                        Intent intent = new Intent(LogBManageActivity.this,LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        PrefUtils.clear(LogBManageActivity.this);
                        ToastUtils.show(LogBManageActivity.this, "您的账号已在别处登录,请重新登录");
                    }
                    else if (bJsonResult.getString("error").equals("0"))
                    {
                        // A new adapter replaces the old one on every successful fetch, using
                        // body.users.
                        listArr = bJsonResult.getJSONObject("body").getJSONArray("users");
                        // 通过适配器设置adapter
                        adapter = new LogBManagerAdapter(LogBManageActivity.this, listArr);
                        xlist_logb.setAdapter(adapter);
                    }
                    else
                    {
                        ToastUtils.show(LogBManageActivity.this, "获取数据失败");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    ToastUtils.show(LogBManageActivity.this, "获取数据失败");
                }
                // The raw response is printed even when parsing failed.
                System.out.println(response.toString());
            }
        });
    }

    /**
     * Formats the current time with the default locale: "year" gives four digits, while "month"
     * and "day" give two zero-padded digits. Any other key returns an empty string.
     */
    private String getDate(String s)
    {
        String date = "";
        SimpleDateFormat format;
        if (s.equals("year"))
        {
            format = new SimpleDateFormat("yyyy");
            date = format.format(new Date());
        }
        else if (s.equals("month"))
        {
            format = new SimpleDateFormat("MM");
            date = format.format(new Date());
        }
        else if (s.equals("day"))
        {
            format = new SimpleDateFormat("dd");
            date = format.format(new Date());
        }
        return date;
    }

    /**
     * Opens the picker at the year step. The month and day listeners below do the same for their
     * own steps, so the picker can start at any step.
     */
    class yearListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (xlist_logb.getVisibility() == View.VISIBLE)
            {
                xlist_logb.setVisibility(View.GONE);
            }
            if (mylistLogb.getVisibility() == View.GONE)
            {
                mylistLogb.setVisibility(View.VISIBLE);
            }
            date = arrYear;
            calenderAdapter.notifyDataSetChanged();
        }
    }

    class monthListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (xlist_logb.getVisibility() == View.VISIBLE)
            {
                xlist_logb.setVisibility(View.GONE);
            }
            if (mylistLogb.getVisibility() == View.GONE)
            {
                mylistLogb.setVisibility(View.VISIBLE);
            }
            date = arrMonth;
            calenderAdapter.notifyDataSetChanged();
        }
    }

    class dayListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (xlist_logb.getVisibility() == View.VISIBLE)
            {
                xlist_logb.setVisibility(View.GONE);
            }
            if (mylistLogb.getVisibility() == View.GONE)
            {
                mylistLogb.setVisibility(View.VISIBLE);
            }
            date = arrDay;
            calenderAdapter.notifyDataSetChanged();
        }
    }

    class CalendarAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // A null `date` counts as an empty list.
            return date == null ? 0 : date.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position, not the label; nothing here relies on the label.
            return position;
        }

        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ViewHolder	holder;
            // Inflates the row once and caches its TextView in the tag; recycled rows reuse the
            // holder.
            if( convertView == null ){
                convertView = View.inflate(LogBManageActivity.this, R.layout.calerdar_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView
                        .findViewById(R.id.text_calerdar_date);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(date.get(position));
            // A new listener is set on every bind. It reads holder.textView when clicked, so it
            // always uses the label the row shows at that moment.
            holder.textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 依次选择年、月、日，选完日后重新获取数据
                    if (date == arrYear)
                    {
                        textCalendarYear.setText(holder.textView.getText().toString());
                        date = arrMonth;
                        calenderAdapter.notifyDataSetChanged();
                    }
                    else if (date == arrMonth)
                    {
                        textCalendarMonth.setText(holder.textView.getText().toString());
                        date = arrDay;
                        calenderAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // Choosing a day ends the sequence: the result list is shown again and the
                        // server is queried for the new date.
                        textCalendarDay.setText(holder.textView.getText().toString());
                        xlist_logb.setVisibility(View.VISIBLE);
                        mylistLogb.setVisibility(View.GONE);
                        getSendMyList();
                    }
                }
            });
            return convertView;
        }

        class ViewHolder{
            TextView textView;
        }
    }
}
