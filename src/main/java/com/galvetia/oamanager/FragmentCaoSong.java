/*
 * Lists the tasks copied to the current user and opens TaskYwcActivity with the task_id of the
 * task that is tapped. Each onResume calls getCaogaoList, which requests func_name get_caosong
 * and, on error 0, replaces arr with body.task_chaosong. MyTaskAdapter draws arr into rows showing
 * a shortened title, the time, the person in charge, the content, the deadline, a coloured status
 * label and an is_todo marker image. The host activity has to be a BaseFragmentActivity, because
 * the loading dialog goes through it.
 */
package com.galvetia.oamanager;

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
 * 抄送任务列表
 */
public class FragmentCaoSong extends Fragment {
    private XListView xlistCaogao;
    private MyTaskAdapter adapter = new MyTaskAdapter();
    /**
     * Shared by the loader, the adapter and the click listener; replaced whole on every successful
     * load.
     */
    private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_mysendtask,
                null);
        xlistCaogao = (XListView) view.findViewById(R.id.mlist_mysendtask);
        xlistCaogao.setPullLoadEnable(false);
        xlistCaogao.setPullRefreshEnable(false);
        xlistCaogao.setAdapter(adapter);
        xlistCaogao.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(),
                        TaskYwcActivity.class);
                try {
                    // Click positions count XListView's header as 0, hence position - 1. getView
                    // receives positions that already match arr.
                    intent.putExtra("task_id", arr.get(position - 1)
                            .getString("task_id"));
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
        // Fetches the list again each time the fragment resumes; the pull gestures are turned off
        // above.
        getCaogaoList();
    }

    private void getCaogaoList() {
        ((BaseFragmentActivity) getActivity()).showDialog();
        AjaxParams loginPara = new AjaxParams();
        loginPara.put("func_name", "get_caosong");
        loginPara.put("eq_id", AppUtils.getDeviceId(getActivity()));
        loginPara.put("appver", AppUtils.getVersion(getActivity()));
        loginPara.put("platform", "android");
        loginPara.put("ip", AppUtils.getIpAddress());
        loginPara.put("user_id",
                PrefUtils.getString("userId", "", getActivity()));
        FinalHttp fh = new FinalHttp();
        fh.get("http://oa.example/interface_app/project_interface.php", loginPara, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Returns without closing the dialog when the fragment is no longer attached,
                // since getActivity() would be null.
                if (getActivity() == null) return;// 页面已离开
                super.onFailure(t, errorNo, strMsg);
                ToastUtils.show(getActivity(), "网路错误");
                ((BaseFragmentActivity) getActivity()).closeDialog();
            }

            @Override
            public void onSuccess(Object t) {
                if (getActivity() == null) return;// 页面已离开
                ((BaseFragmentActivity) getActivity()).closeDialog();
                System.out.println(t.toString());
                try {
                    JSONObject result = new JSONObject(t.toString());
                    String error = result.getString("error");
                    if (error.equals("0")) {
                        JSONArray projectList = result.getJSONObject("body")
                                .getJSONArray("task_chaosong");
                        arr = new ArrayList<JSONObject>();
                        for (int i = 0; i < projectList.length(); i++) {
                            arr.add(projectList.getJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                    } else if (error.equals("2")) {// 重新登录
                        Intent intent = new Intent(getActivity(),
                                LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // Code 2: the task is reset to LoginActivity, the host activity finishes
                        // and the stored preferences are cleared before the sign-in-again toast.
                        getActivity().finish();
                        PrefUtils.clear(getActivity());
                        ToastUtils.show(getActivity(), "您的账号已在别处登录,请重新登录");
                    } else {
                        ToastUtils.show(getActivity(), "抄送列表获取失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // super.onSuccess runs last, after the list update or the navigation has been
                // handled.
                super.onSuccess(t);
            }
        });
    }


    /**
     * Binds arr rows to mysend_task layouts. It reads the field at call time, so a replaced list
     * shows up after notifyDataSetChanged.
     */
    class MyTaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return arr == null ? 0 : arr.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New views are inflated and their child views cached in a ViewHolder. Recycled views
            // take the holder from their tag and skip the lookups.
            if (convertView == null) {
                convertView = View.inflate(getActivity(),
                        R.layout.mysend_task, null);
                holder = new ViewHolder();
                holder.textMysendName = (TextView) convertView
                        .findViewById(R.id.text_mysend_name);
                holder.textMysendTime = (TextView) convertView
                        .findViewById(R.id.text_mysend_time);
                holder.textMysendPersion = (TextView) convertView
                        .findViewById(R.id.text_mysend_persion);
                holder.textMysendContent = (TextView) convertView
                        .findViewById(R.id.text_mysend_content);
                holder.textMysendEndtime = (TextView) convertView
                        .findViewById(R.id.text_mysend_endtime);
                holder.textMysendState = (TextView) convertView
                        .findViewById(R.id.text_mysend_state);
                holder.imageMysendState = (ImageView) convertView
                        .findViewById(R.id.image_mysend_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // Titles longer than 14 characters are cut to the first 14 plus "...". For
                // example, a 20-character title becomes 17 characters, while a title of exactly 14
                // is shown whole.
                if (arr.get(position).getString("title")
                        .length() > 14) {
                    holder.textMysendName.setText(arr.get(position)
                            .getString("title")
                            .substring(0, 14)
                            + "...");
                } else {
                    holder.textMysendName.setText(arr.get(position)
                            .getString("title"));

                }
                holder.textMysendTime.setText(arr.get(position)
                        .getString("add_time"));
                // The label prefixes are fixed text, followed by to_user_name and end_time exactly
                // as the server sends them.
                holder.textMysendPersion.setText("负责人："
                        + arr.get(position)
                        .getString("to_user_name"));
                holder.textMysendContent.setText(arr.get(position)
                        .getString("content"));
                holder.textMysendEndtime.setText("截止日期："
                        + arr.get(position)
                        .getString("end_time"));
                // Status "0" is drawn red. Statuses 1, 2, 3, 4 and 5 share #5dd1d0 and differ only
                // in label. Any other value sets neither colour nor text, so a recycled view keeps
                // the state of the row it showed before.
                String state = arr.get(position).getString("status");
                if (state.equals("0")) {
                    holder.textMysendState.setTextColor(Color
                            .parseColor("#e60012"));
                    holder.textMysendState.setText("未接受");
                } else if (state.equals("1")) {
                    holder.textMysendState.setTextColor(Color
                            .parseColor("#5dd1d0"));
                    holder.textMysendState.setText("进行中");
                } else if (state.equals("5")) {
                    holder.textMysendState.setTextColor(Color
                            .parseColor("#5dd1d0"));
                    holder.textMysendState.setText("已完成");
                } else if (state.equals("2")) {
                    holder.textMysendState.setTextColor(Color
                            .parseColor("#5dd1d0"));
                    holder.textMysendState.setText("暂停");
                } else if (state.equals("3")) {
                    holder.textMysendState.setTextColor(Color
                            .parseColor("#5dd1d0"));
                    holder.textMysendState.setText("已终止");
                } else if (state.equals("4")) {
                    holder.textMysendState.setTextColor(Color
                            .parseColor("#5dd1d0"));
                    holder.textMysendState.setText("待审核");
                }

                // is_todo is read in its own try, so a missing key or any other exception sets the
                // touming image instead of reaching the outer catch. A value other than 0 or 1
                // leaves the image as the view last had it.
                try {
                    String is_todo = arr.get(position).getString("is_todo");
                    if (is_todo.equals("0")) {
                        holder.imageMysendState.setImageResource(R.drawable.touming);
                    } else if (is_todo.equals("1")) {
                        holder.imageMysendState
                                .setImageResource(R.drawable.nocircle);
                    }
                } catch (Exception e) {
                    holder.imageMysendState.setImageResource(R.drawable.touming);

                }

            } catch (JSONException e) {
                // A JSONException from any earlier key stops binding at that point; fields after
                // the failing one keep their recycled values.
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView imageMysendState;
            TextView textMysendEndtime;
            TextView textMysendState;
            TextView textMysendTime;
            TextView textMysendName;
            TextView textMysendPersion;
            TextView textMysendContent;

        }
    }

}
