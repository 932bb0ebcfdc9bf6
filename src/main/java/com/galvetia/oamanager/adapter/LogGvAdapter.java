/*
 * Feeds image URLs to a grid, one image per cell, and loads each into its cell's ImageView through
 * the xUtils BitmapUtils. One BitmapUtils is created per adapter and shared by all cells. getView
 * recycles cells through a ViewHolder kept in the view tag.
 */
package com.galvetia.oamanager.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvetia.oamanager.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

/**
 * 日志图片的适配器,最多显示4张。
 */
public class LogGvAdapter extends BaseAdapter {
	private Activity context;
	private ArrayList<String> arrayList;
	private BitmapUtils bitmapUtils;

	public LogGvAdapter(Activity context, ArrayList<String> arrayList) {
		this.context = context;
		this.arrayList = arrayList;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		// The count is capped. Six URLs give 4 cells, two URLs give 2 and null gives 0, so getView
		// is never asked for an index past the fourth.
		int i = 4;
		if (arrayList == null) {
			i = 0;
		} else if (arrayList.size() < 4) {
			i = arrayList.size();
		}
		return i;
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
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gridview_logb_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv_gridview_imgb);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// FIT_XY stretches the image to the cell's bounds and may change its aspect ratio.
		viewHolder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		bitmapUtils.display(viewHolder.mImageView, arrayList.get(position));
		return convertView;
	}

	class ViewHolder {
		private ImageView mImageView;
	}
}
