/*
 * Renders each comment object of a JSON array as one line of list text, coloring the commenter's
 * name and, for replies, the replied-to name. getView recycles rows through a ViewHolder kept in
 * the view tag. It reads user_name, parents_user_name and content from the object at the row's
 * index. An empty parents_user_name selects the plain form, and any other value selects the reply
 * form.
 */
package com.galvetia.oamanager.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvetia.oamanager.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 日志回复的适配器:"user_name:content",或"user_name回复parents_user_name:content",名字用主题色。
 */
public class LogCommentLvAdapter extends BaseAdapter {
	private Activity context;
	private JSONArray arr;

	public LogCommentLvAdapter(Activity context, JSONArray arr) {
		this.context = context;
		this.arr = arr;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list rather than a failure.
		return arr == null ? 0 : arr.length();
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
		ViewHolder viewHolder;
		// A recycled row already carries its ViewHolder in the tag, so inflation and view lookup
		// only happen for new rows.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listview_logcomment_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mTextView = (TextView) convertView.findViewById(R.id.tv_comment_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			String userName = arr.getJSONObject(position).getString("user_name");
			String parentsUserName = arr.getJSONObject(position).getString("parents_user_name");
			String reply = arr.getJSONObject(position).getString("content");
			// A missing key throws JSONException, which is only logged, so a recycled row keeps
			// the text it showed before.
			if (parentsUserName.equals("")) {
				String content = userName + ":" + reply;
				SpannableStringBuilder style = new SpannableStringBuilder(content);
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#5842c3")), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				viewHolder.mTextView.setText(style);
			} else {
				String content = userName + "回复" + parentsUserName + ":" + reply;
				// The second name starts after the user name plus the two characters of 回复. For a
				// three-character user name, the first span covers 0–3, 回复 sits at 3–4 and the
				// second span starts at 5.
				int sstart = userName.length() + 2;
				SpannableStringBuilder style = new SpannableStringBuilder(content);
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#5842c3")), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#5842c3")), sstart, sstart + parentsUserName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				viewHolder.mTextView.setText(style);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		private TextView mTextView;
	}
}
