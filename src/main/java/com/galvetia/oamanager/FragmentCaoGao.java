/*
 * Shows the current user's task drafts in an XListView and opens WriteTaskActivity for the draft
 * that is tapped. Every onResume calls getCaogaoList, which requests func_name get_edit. On error
 * 0 it replaces arr with the objects under body.task_edit and notifies the adapter. CoagaoAdapter
 * and the click listener both read arr directly, so that field is the single shared list. The host
 * activity must be a BaseFragmentActivity, because the progress dialog is shown and closed through
 * it.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
 * 任务草稿列表
 */
public class FragmentCaoGao extends Fragment {
    private XListView xlistCaogao;
    private CoagaoAdapter adapter = new CoagaoAdapter();
    /**
     * Rows in server order. Each successful load replaces the list instead of adding to it, so a
     * reload never duplicates entries.
     */
    private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragement_caogao, null);
        xlistCaogao = (XListView) view.findViewById(R.id.xlist_caogao);
        // Pull-to-refresh and load-more are both off, so the list reloads only through onResume.
        xlistCaogao.setPullLoadEnable(false);
        xlistCaogao.setPullRefreshEnable(false);
        xlistCaogao.setAdapter(adapter);
        xlistCaogao.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(),
                        WriteTaskActivity.class);
                intent.putExtra("isCaoGao", 1);
                try {
                    // XListView places its header view at click position 0, so position 1 maps to
                    // arr.get(0). If task_id is missing, only the extra is skipped; the activity
                    // still starts, with isCaoGao set to 1.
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
        // Runs each time the fragment resumes, so the drafts are fetched again whenever it becomes
        // visible.
        getCaogaoList();
    }

    private void getCaogaoList() {
        ((BaseFragmentActivity) getActivity()).showDialog();
        AjaxParams loginPara = new AjaxParams();
        loginPara.put("func_name", "get_edit");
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
                // The response can arrive after the fragment is detached, when getActivity() is
                // null. Returning early avoids the cast and toast below, and in that case the
                // dialog is not closed here.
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
                                .getJSONArray("task_edit");
                        // A new list is built and then assigned to the field. The adapter reads
                        // the field on every call, so it shows the new rows after
                        // notifyDataSetChanged.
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
                        // Finishes the host activity and then clears the stored preferences, so
                        // the old userId is not reused after signing in again.
                        getActivity().finish();
                        PrefUtils.clear(getActivity());
                        ToastUtils.show(getActivity(), "您的账号已在别处登录,请重新登录");
                    } else {
                        ToastUtils.show(getActivity(), "草稿列表获取失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }
        });
    }

    /**
     * Reads arr at call time instead of keeping its own copy, which is why replacing the field in
     * getCaogaoList is enough. getCount returns 0 if arr is null.
     */
    private class CoagaoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return arr == null ? 0 : arr.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the JSON row; code that needs the data reads arr.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row and looks up its views only for a new view. Recycled views reuse
            // the ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(),
                        R.layout.task_caogao_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.text_caogao_name);
                holder.content = (TextView) convertView
                        .findViewById(R.id.text_caogao_content);
                holder.line = convertView.findViewById(R.id.view_caogao);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // A missing title throws before content is set, so both text views keep whatever
                // the recycled view showed.
                holder.name.setText(arr.get(position).getString("title"));
                holder.content.setText(arr.get(position).getString("content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            private TextView name;
            private TextView content;
            private View line;
        }
    }

}
