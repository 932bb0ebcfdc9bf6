/*
 * Feeds an expandable list from a list of JSON objects: each object is one group, and that
 * object's "tasks" JSON array supplies the group's children. Group rows show a title, an avatar, a
 * "taskc/taskcount" counter whose first character is styled, and an up or down indicator that
 * follows the expanded state. Child rows show a task title, an image and a progress bar, and the
 * avatar is shifted sideways according to "speed". Both row kinds reuse inflated views through
 * holder objects kept in the view tag.
 */
package com.galvetia.oamanager;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.util.MyBitmapUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JdAdapter extends BaseExpandableListAdapter {
	/**
	 * Group data, one JSON object per group. The constructor replaces this initial list with the
	 * caller's list, keeping the reference rather than a copy, so later changes to that list
	 * appear here.
	 */
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	/**
	 * One image loader shared by group rows and child rows for their round avatars.
	 */
	private MyBitmapUtils bitmapUtils=new MyBitmapUtils();
	private Context context;

	public JdAdapter(ArrayList<JSONObject> arr,Context context) {
		this.arr = arr;
		this.context=context;
	}

	// 父长度
	@Override
	public int getGroupCount() {
		System.out.println("*************************************************************************父长度"+arr.size());
		return arr == null ? 0 : arr.size();
	}

	// 子长度
	@Override
	public int getChildrenCount(int groupPosition) {
		// 每组读自己的 tasks,没有 tasks 的组为 0
		JSONArray child = null;
		// A group with no "tasks" array throws JSONException, which is caught, so child stays null
		// and the group reports zero children.
		try {
			child = arr.get(groupPosition).getJSONArray("tasks");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("*************************************************************************子长度"+(child == null ? 0 : child.length()));
		return child == null ? 0 : child.length();
	}

	// 父元素
	@Override
	public Object getGroup(int groupPosition) {
		System.out.println("*************************************************************************父元素"+arr.get(groupPosition).toString());
		return arr.get(groupPosition);
	}

	// 子元素
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		JSONObject childData = null;
		try {
			// Children are read again from the group's "tasks" array on every call rather than
			// cached, so they always match the current JSON.
			JSONArray child = arr.get(groupPosition).getJSONArray("tasks");
			childData = child.getJSONObject(childPosition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("*************************************************************************子元素"+childData.toString());
		return childData;
	}

	// 父id
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions: group 2 has id 2, and child ids repeat across groups, so child
		// 0 of every group has id 0.
		return groupPosition;
	}

	// 子id
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	// 父布局样式
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ParentViewHolder pviewHolder = null;
		// Only a fresh row is inflated and has its four views looked up; a recycled row carries
		// its ParentViewHolder in the view tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.jd_group_item, parent, false);
			pviewHolder = new ParentViewHolder();
			pviewHolder.pName = (TextView) convertView
					.findViewById(R.id.group_ptitle);
			pviewHolder.pNum = (TextView) convertView
					.findViewById(R.id.group_pnum);
			pviewHolder.pHead = (CircleImageView) convertView
					.findViewById(R.id.circle_jd_phead);
			pviewHolder.pImageView=(ImageView) convertView.findViewById(R.id.group_pindicator);
			convertView.setTag(pviewHolder);
		} else {
			pviewHolder = (ParentViewHolder) convertView.getTag();
		}
		try {
			pviewHolder.pName.setText(arr.get(groupPosition).getString("title"));
			bitmapUtils.display(pviewHolder.pHead,
                     arr.get(groupPosition).getString("headimgurl"),
                     R.drawable.test
                    );
			// The counter joins two fields, so taskc "3" and taskcount "10" give "3/10".
			pviewHolder.pNum.setText(arr.get(groupPosition).getString("taskc")+"/"+arr.get(groupPosition).getString("taskcount"));
                    
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//对部分字体颜色进行设置
		SpannableString styledText = new SpannableString(pviewHolder.pNum.getText().toString());
		// The span covers index 0 to 1, so only the first character takes the jd_group style: in
		// "3/10" that is "3", and in "12/20" only "1".
		styledText.setSpan(new TextAppearanceSpan(context, R.style.jd_group), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		pviewHolder.pNum.setText(styledText, TextView.BufferType.SPANNABLE);
		// The indicator is set on every bind because a recycled row may come from a group in the
		// other state.
		if(isExpanded){
			pviewHolder.pImageView.setImageResource(R.drawable.top);
		}else{
			pviewHolder.pImageView.setImageResource(R.drawable.down);
		}
		return convertView;
	}

	static class ParentViewHolder {
		TextView pName;
		TextView pNum;
		CircleImageView pHead;
		ImageView pImageView;
	}

	// 子布局样式
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder cViewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.jd_child_item, parent, false);
			cViewHolder = new ChildViewHolder();
			cViewHolder.cTitle = (TextView) convertView
					.findViewById(R.id.text_childitem_title);
			cViewHolder.cState = (TextView) convertView
					.findViewById(R.id.text_childitem_state);
			cViewHolder.cHead = (CircleImageView) convertView
					.findViewById(R.id.image_childitem_head);
			cViewHolder.progressBarChilditem=(ProgressBar) convertView.findViewById(R.id.progressBar_childitem);
			convertView.setTag(cViewHolder);
		} else {
			cViewHolder = (ChildViewHolder) convertView.getTag();
		}
		try {
			JSONArray child = arr.get(groupPosition).getJSONArray("tasks");
			cViewHolder.cTitle.setText(child.getJSONObject(childPosition).getString("title"));
			bitmapUtils.display(cViewHolder.cHead, 
					child.getJSONObject(childPosition).getString("img"),
					R.drawable.test
	          );
			// speed is parsed from a string and drives both the progress bar and the avatar's
			// offset.
			cViewHolder.progressBarChilditem.setProgress(Integer.parseInt(child.getJSONObject(childPosition).getString("speed")));
			int speed=Integer.parseInt(child.getJSONObject(childPosition).getString("speed"));
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cViewHolder.cHead.getLayoutParams();
			// The left margin moves in steps of 110 pixels per speed unit, starting at zero: speed
			// 1 gives 0, and speed 3 gives (3-1)*110 = 220.
			layoutParams.setMargins((speed-1)*110,0,0,0);  
			cViewHolder.cHead.setLayoutParams(layoutParams);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Holds the child row's views, found once at inflation and then reused through the view tag.
	 */
	static class ChildViewHolder {
		TextView cTitle;
		TextView cState;
		CircleImageView cHead;
		ProgressBar progressBarChilditem;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
