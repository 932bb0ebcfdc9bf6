/*
 * Binds a JSON array of user records to list rows, each showing an avatar loaded by URL through
 * MyBitmapUtils, a name, a tag and a state icon chosen from the record's "is_blog" flag. getView
 * inflates logb_item only when no recycled view is given, caches its child views in a ViewHolder
 * stored as the view's tag, and then refills them from the JSON object at the row's position.
 */
package com.galvetia.oamanager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvetia.oamanager.R;
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.util.MyBitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class LogBManagerAdapter extends BaseAdapter {
	private JSONArray arrList;
	private Context context;
	private MyBitmapUtils bitmapUtils = new MyBitmapUtils();

	public LogBManagerAdapter(Context context, JSONArray arrList) {
		this.arrList = arrList;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list; getView reads arrList without a null check, so it
		// relies on getCount being zero in that case.
		return arrList == null ? 0 : arrList.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the JSON record; code that needs the record reads
		// arrList directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.logb_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageState = (ImageView) convertView.findViewById(R.id.image_logb_state);
			viewHolder.right = (ImageView) convertView.findViewById(R.id.image_logb);
			viewHolder.imageHead = (CircleImageView) convertView.findViewById(R.id.image_logb_circle);
			viewHolder.name = (TextView) convertView.findViewById(R.id.text_logb_name);
			viewHolder.position = (TextView) convertView.findViewById(R.id.text_logb_position);
			viewHolder.state = (TextView) convertView.findViewById(R.id.text_logb_state);
			viewHolder.viewLine = convertView.findViewById(R.id.view_line);
			viewHolder.viewLine1 = convertView.findViewById(R.id.view_line1);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The state text is hidden on every bind, so a recycled row never shows it.
		viewHolder.state.setVisibility(View.GONE);
		try {
			// The inner catch takes any exception from reading "is_blog", such as a missing key,
			// and falls back to the touming image so the rest of the row still binds.
			try {
				// "0" selects touming; any other string selects nocircle.
				if (arrList.getJSONObject(position).getString("is_blog").equals("0")) {
					viewHolder.imageState.setImageResource(R.drawable.touming);

				} else {
					viewHolder.imageState.setImageResource(R.drawable.nocircle);
				}
			} catch (Exception e) {
				viewHolder.imageState.setImageResource(R.drawable.touming);
			}
			System.out.println("*****************************************" + arrList.toString());
			bitmapUtils.display(viewHolder.imageHead, arrList.getJSONObject(position).getString("headimgurl"),
					R.drawable.test);
			viewHolder.name.setText(arrList.getJSONObject(position).getString("user_name"));
			viewHolder.position.setText(arrList.getJSONObject(position).getString("tag"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only position 4 changes the divider visibility; at other positions both dividers keep
		// the state from the inflated layout or from the last bind of the recycled view.
		if (position == 4) {
			viewHolder.viewLine.setVisibility(View.GONE);
			viewHolder.viewLine1.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView line;
		CircleImageView imageHead;
		TextView name;
		TextView state;
		TextView position;
		ImageView imageState;
		ImageView right;
		View viewLine;
		View viewLine1;
	}
}
