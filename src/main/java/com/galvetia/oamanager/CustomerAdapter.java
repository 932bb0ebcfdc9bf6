/*
 * Turns a JSON response into a two-level expandable list. The groups are the entries of
 * body.ranks, and the children of each group are that entry's users array. The constructor pulls
 * out ranks once and keeps it in the shared array field, and every accessor and view binder reads
 * back into that field by position instead of caching rows. Group rows show rank_name, a cycled
 * icon, a child count and an open/closed indicator. Child rows show name, tag and a head image,
 * plus a phone button that opens the dialer.
 */
package com.galvetia.oamanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

/**
 * @ClassName: CustomerAdapter
 */
public class CustomerAdapter extends BaseExpandableListAdapter {

	private JSONObject result;
	/**
	 * child is overwritten on every getChildrenCount call and holds only the users of the last
	 * group counted; array is null when the constructor could not find ranks.
	 */
	private JSONArray array, child;
	private Context context;
	private MyBitmapUtils bitmapUtils = new MyBitmapUtils();
	/**
	 * Seven icons indexed by group position modulo their count, so group 8 gets index 1 (cwb) and
	 * group 7 wraps back to jsb.
	 */
	private int[] image = { R.drawable.jsb, R.drawable.cwb, R.drawable.sjb,
			R.drawable.rsb, R.drawable.xzb, R.drawable.xsb, R.drawable.cpb };

	public CustomerAdapter(JSONObject result, Context context) {
		super();
		this.result = result;
		try {
			// If body or ranks is missing, the caught exception leaves array null, and
			// getGroupCount then reports zero groups.
			array = result.getJSONObject("body").getJSONArray("ranks");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.context = context;
	}

	@Override
	public int getGroupCount() {
		return array == null ? 0 : array.length();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try {
			// Reads the users array again on every call; a group without a readable users array
			// counts as having zero children.
			child = array.getJSONObject(groupPosition).getJSONArray("users");
		} catch (JSONException e) {
			e.printStackTrace();
			child = null;
		}
		return child == null ? 0 : child.length();
	}

	@Override
	public Object getGroup(int groupPosition) {
		JSONObject object = null;
		try {
			object = array.getJSONObject(groupPosition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		JSONObject childData = null;
		try {
			childData = array.getJSONObject(groupPosition)
					.getJSONArray("users").getJSONObject(childPosition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return childData;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so a child id is only unique within its own group: child 0 of
		// every group returns 0.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ParentViewHolder pviewHolder;
		// A new row is inflated once and its child views are cached in the tag; recycled rows skip
		// the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.group_item, parent, false);
			pviewHolder = new ParentViewHolder();
			pviewHolder.pTextView = (TextView) convertView
					.findViewById(R.id.group_text);
			pviewHolder.image = (ImageView) convertView
					.findViewById(R.id.image_department);
			pviewHolder.pImageView = (ImageView) convertView
					.findViewById(R.id.group_indicator);
			pviewHolder.pNum = (TextView) convertView
					.findViewById(R.id.text_group_num);
			convertView.setTag(pviewHolder);
		} else {
			pviewHolder = (ParentViewHolder) convertView.getTag();
		}
		try {
			pviewHolder.pTextView.setText(array.getJSONObject(groupPosition)
					.getString("rank_name"));
			pviewHolder.image.setImageResource(image[groupPosition % image.length]);// 部门多于图标时循环使用
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The count comes from getChildrenCount, so binding a group row also replaces the shared
		// child field.
		pviewHolder.pNum.setText(getChildrenCount(groupPosition) + "");
		// Both branches set the indicator, so a recycled row never keeps the arrow from its
		// previous group.
		if (isExpanded) {
			pviewHolder.pImageView.setImageResource(R.drawable.top);
		} else {
			pviewHolder.pImageView.setImageResource(R.drawable.down);
		}
		return convertView;
	}

	static class ParentViewHolder {
		TextView pTextView;
		ImageView pImageView, image;
		TextView pNum;
	}

	static class ChildViewHolder {
		// TextView是--name
		TextView cTextView;
		// 拨号按钮与头像
		ImageView cImageView, cImageHead;
		// View是底部View
		View lineBottom;
		TextView cTextViewTag;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder cViewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.child_item, parent, false);
			cViewHolder = new ChildViewHolder();
			cViewHolder.cTextView = (TextView) convertView
					.findViewById(R.id.text_child_name);
			cViewHolder.cImageView = (ImageView) convertView
					.findViewById(R.id.image_item_phone);
			cViewHolder.cImageHead = (ImageView) convertView
					.findViewById(R.id.image_home_head);
			cViewHolder.cTextViewTag = (TextView) convertView
					.findViewById(R.id.text_child_tag);
			convertView.setTag(cViewHolder);
		} else {
			cViewHolder = (ChildViewHolder) convertView.getTag();
		}
		try {
			cViewHolder.cTextView
					.setText(array.getJSONObject(groupPosition)
							.getJSONArray("users").getJSONObject(childPosition)
							.getString("user_name"));
			cViewHolder.cTextViewTag.setText(array.getJSONObject(groupPosition)
					.getJSONArray("users").getJSONObject(childPosition)
					.getString("tag"));
			// The head image comes from headimgurl through MyBitmapUtils, with R.drawable.test
			// passed alongside the URL.
			bitmapUtils.display(cViewHolder.cImageHead, array
					.getJSONObject(groupPosition).getJSONArray("users")
					.getJSONObject(childPosition).getString("headimgurl"),
					R.drawable.test);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new listener is attached on every bind, so a recycled row dials the person it now
		// shows; the final positions are captured when the row is bound.
		cViewHolder.cImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = null;
				try {
					// Builds a tel: URI from mobile_phone; ACTION_DIAL opens the dialer with the
					// number filled in and does not place the call.
					data = Uri.parse("tel:"
							+ array.getJSONObject(groupPosition)
									.getJSONArray("users")
									.getJSONObject(childPosition)
									.getString("mobile_phone"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setData(data);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
