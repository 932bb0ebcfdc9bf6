/*
 * Expandable-list adapter over a JSON array of groups. Each group carries rank_name, is_todo,
 * is_blog, blog_count and a nested users array. Group rows show the name, an is_todo marker, an
 * "is_blog/blog_count" count and an arrow that depends on whether the group is expanded. Child
 * rows show user_name, tag, head image, an is_todo marker and a state label that is visible only
 * when is_leave is neither "0" nor empty. Each method reads the held array by position, so the
 * list always shows what the array holds when it asks.
 */
package com.galvetia.oamanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvetia.oamanager.util.MyBitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogaCustomerAdapter extends BaseExpandableListAdapter
{
    private JSONArray listArr;// 组
    /**
     * Written only by getChildrenCount; getChildView reads each group's users into its own local
     * variable instead.
     */
    private JSONArray childArr;// 子
    /**
     * A single image loader shared by all child rows.
     */
    private MyBitmapUtils bitmapUtils = new MyBitmapUtils();
    private Context context;

    static class ParentViewHolder
    {
        TextView pTextView;
        ImageView pImageView,image;
        TextView pNum;
    }

    static class ChildViewHolder
    {
        ImageView loga_child_head;
        TextView loga_child_name, loga_child_position,loga_child_state;
        ImageView loga_child_circle;
    }

    public LogaCustomerAdapter(JSONArray listArr, Context context)
    {
        this.listArr = listArr;
        this.context = context;
    }

    @Override
    public int getGroupCount()
    {
        // A null array gives zero groups.
        return (listArr == null ? 0 : listArr.length());
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
       if (listArr != null)
            {
               try
            {
                // Stores this group's users array in the shared field, and the count comes from
                // that field.
                childArr = listArr.getJSONObject(groupPosition).getJSONArray(
                        "users");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
           }

        return (childArr == null ? 0 : childArr.length());
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        JSONObject jsonObject = null;
        try
        {
            // Returns null if the group cannot be read as a JSON object.
            jsonObject = listArr.getJSONObject(groupPosition);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        JSONObject jsonObject = null;
        try
        {
            jsonObject = listArr.getJSONObject(groupPosition).getJSONArray("users").getJSONObject(childPosition);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are plain positions, so a child id repeats across groups; hasStableIds reports false
        // to match.
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent)
    {

        if (convertView == null)
        {
            // Inflates and tags a holder only for a new view; recycled views reuse their tag
            // below.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.loga_group_item, parent, false);
            ParentViewHolder pviewHolder = new ParentViewHolder();
            pviewHolder.pTextView = (TextView) convertView.findViewById(R.id.loga_group_text);
            pviewHolder.pImageView = (ImageView) convertView
                    .findViewById(R.id.loga_group_indicator);
            pviewHolder.image = (ImageView) convertView.findViewById(R.id.image_department);
            pviewHolder.pNum = (TextView) convertView.findViewById(R.id.loga_group_num);
            convertView.setTag(pviewHolder);
        }

        ParentViewHolder pviewHolder = (ParentViewHolder) convertView.getTag();

        try
        {
            pviewHolder.pTextView.setText(listArr.getJSONObject(groupPosition)
                    .getString("rank_name"));
            // is_todo "1" shows the nocircle drawable and "0" shows the touming drawable.
            String is_todo = listArr.getJSONObject(groupPosition).getString("is_todo");
            if (is_todo.equals("1")) {
                pviewHolder.image.setImageResource(R.drawable.nocircle);
            }else if (is_todo.equals("0")) {
                pviewHolder.image.setImageResource(R.drawable.touming);
            }
            // Shows is_blog over blog_count; for example, "3" and "5" give "3/5".
            String num = listArr.getJSONObject(groupPosition).getString("is_blog")+"/"+listArr.getJSONObject(groupPosition).getString("blog_count");
            pviewHolder.pNum.setText(num);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The arrow uses the top drawable when the group is open and the down drawable when it is
        // closed.
        if (isExpanded)
        {
            pviewHolder.pImageView.setImageResource(R.drawable.top);
        }
        else
        {
            pviewHolder.pImageView.setImageResource(R.drawable.down);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent)
    {

        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.loga_child_item, parent, false);
            ChildViewHolder cViewHolder = new ChildViewHolder();

            cViewHolder.loga_child_name = (TextView) convertView
                    .findViewById(R.id.loga_child_name);
            cViewHolder.loga_child_position = (TextView) convertView
                    .findViewById(R.id.loga_child_position);
            cViewHolder.loga_child_state = (TextView) convertView
                    .findViewById(R.id.loga_child_state);
            cViewHolder.loga_child_circle = (ImageView) convertView
                    .findViewById(R.id.loga_child_circle);
            cViewHolder.loga_child_head = (ImageView) convertView
                    .findViewById(R.id.loga_child_head);
            convertView.setTag(cViewHolder);
        }
       

        ChildViewHolder cViewHolder = (ChildViewHolder) convertView.getTag();

        try
        {
            // 子项取自本组的 users, 不取最后一次计数的组
            JSONArray childArr = listArr.getJSONObject(groupPosition).getJSONArray("users");
            cViewHolder.loga_child_name.setText(childArr
                    .getJSONObject(childPosition).getString("user_name"));
            cViewHolder.loga_child_position.setText(childArr.getJSONObject(
                    childPosition).getString("tag"));
            // Loads headimgurl into the head view through MyBitmapUtils, passing R.drawable.test
            // as the third argument.
            bitmapUtils.display(cViewHolder.loga_child_head, childArr.getJSONObject(
                    childPosition).getString("headimgurl"),R.drawable.test);

            String is_todo="";
            // A missing is_todo leaves the value as an empty string, so the else branch shows
            // touming as well.
            try{
            is_todo= childArr.getJSONObject(
                    childPosition).getString("is_todo");
            }catch (Exception e) {
                cViewHolder.loga_child_circle.setImageResource(R.drawable.touming);
            }
            if(is_todo.equals("1")){
            	cViewHolder.loga_child_circle.setImageResource(R.drawable.nocircle);
            }else{
            	cViewHolder.loga_child_circle.setImageResource(R.drawable.touming);
            }
            
            String is_leave = "";
            // A missing is_leave also leaves an empty string, so the state label stays hidden; any
            // value other than "0" or empty shows it.
            try
            {
            	is_leave = childArr.getJSONObject(
                    childPosition).getString("is_leave");
            }
            catch (Exception e)
            {
                cViewHolder.loga_child_state.setVisibility(View.GONE);
            }
            if (is_leave.equals("0") || is_leave.equals(""))
            {
                cViewHolder.loga_child_state.setVisibility(View.GONE);
            }
            else
            {
                cViewHolder.loga_child_state.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child rows are selectable, so child clicks reach the list's child click listener.
        return true;
    }

}
