/*
 * Shows a grid of photo thumbnails from a list of path strings, inflating gv_write_log only when
 * no recycled cell is given and stretching each image to fill its cell. Positions below
 * Constant.number load through xUtils BitmapUtils.display, and later positions are decoded through
 * ImageUtils.decodeBitmap inside getView itself.
 */
package com.galvetia.oamanager.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvetia.oamanager.R;
import com.galvetia.oamanager.util.ImageUtils;
import com.galvetia.oamanger.constant.Constant;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class WriteLogPhotoAdapter extends BaseAdapter {
	private BitmapUtils bitmapUtils2;
	private Context context;
	private ArrayList<String> path = new ArrayList<String>();

	public WriteLogPhotoAdapter(Context contxt, ArrayList<String> arrayList) {
		this.context = contxt;
		bitmapUtils2 = new BitmapUtils(context);
		// The adapter keeps the caller's list rather than a copy, so changes the caller makes show
		// after notifyDataSetChanged. A null list counts as empty in getCount.
		this.path = arrayList;

	}

	@Override
	public int getCount() {
		return path == null ? 0 : path.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gv_write_log, null);
			hoder = new ViewHoder();
			hoder.imageView = (ImageView) convertView.findViewById(R.id.image_writelog);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}
		hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// For example, with Constant.number 3, positions 0 to 2 go through bitmapUtils2 and
		// positions 3 onward go through decodeBitmap.
		if (Constant.number > position) {
			System.out.println(path.toString() + "图片路径");
			bitmapUtils2.display(hoder.imageView, path.get(position));
		} else {
			hoder.imageView.setImageBitmap(ImageUtils.decodeBitmap(path.get(position)));
		}

		return convertView;
	}

	class ViewHoder {
		ImageView imageView;

	}
}
