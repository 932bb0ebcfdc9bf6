/*
 * Binds the entries of a server response's body.blog_list to log rows, each with text content that
 * folds to two lines behind a 全文/收回 toggle, an avatar, a name, a time, a read state, a nested
 * comment list from re_list and a thumbnail grid from pics. Tapping a thumbnail hands that row's
 * picture urls to a shared pool, fades the tapped picture into the activity's ImageSwitcher, and
 * swaps LogActivity.llLog for rlLog. Pictures are fetched on background threads by getURLimage and
 * posted to the handle Handler, which sets them on the switcher. Horizontal swipes over the
 * switcher step ImgPos backward or forward through the pool, wrapping at both ends. The hosting
 * Activity must contain imageswitcher1 and topbar_image and, while Constant.flag is set, must
 * implement ViewSwitcher.ViewFactory.
 */
package com.galvetia.oamanager.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galvetia.oamanager.LogActivity;
import com.galvetia.oamanager.R;
import com.galvetia.oamanager.entity.GetLines;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.CommentListView;
import com.galvetia.oamanager.util.GridView;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanger.constant.Constant;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogLvAdapter extends BaseAdapter {
	/** 上下文 */
	private Activity context;
	/** 列表数据数组 */
	private JSONArray listArr;
	/** Inflater */
	private LayoutInflater inflater;
	/** json对象 */
	private JSONObject result;
	/**
	 * Looked up only so the constructor can hide it.
	 */
	private Topbar topbarImage;
	/**
	 * Replaced by a new GetLines on each getView call, so it holds only the most recent one.
	 */
	private GetLines getLines;
	/** 图片加载工具类 */
	private MyBitmapUtils bitmapUtils = new MyBitmapUtils();
	// Log图片池
	private ArrayList<String> arrayList = new ArrayList<String>();
	// 更换图片用
	public static int ImgPos = 0;
	// 图片渐变过程//
	private ImageSwitcher imageSwitcher1;
	// 手势用//
	private int downX;
	// 手势用
	private int upX;
	// 日志行数
	public int line = 0;

	public LogLvAdapter(Activity context, JSONObject result) {
		this.context = context;
		this.result = result;
		// On a JSONException listArr stays null and getCount reports zero rows.
		try {
			listArr = result.getJSONObject("body").getJSONArray("blog_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		inflater = LayoutInflater.from(context);
		bitmapUtils = new MyBitmapUtils();
		// Constant.flag is shared across the process: the first adapter built while it is true
		// looks up the ImageSwitcher, installs the Activity as its ViewFactory and clears the
		// flag. Adapters built afterwards leave imageSwitcher1 null, while InitialImageSwitcher,
		// BindTouchListener and the handler all use it.
		if (Constant.flag) {
			imageSwitcher1 = (ImageSwitcher) context.findViewById(R.id.imageswitcher1);
			imageSwitcher1.setFactory((ViewSwitcher.ViewFactory) context);
			Constant.flag = false;
		}
		// 初始化头部
		topbarImage = (Topbar) context.findViewById(R.id.topbar_image);
		topbarImage.setVisibility(View.GONE);
	}

	@Override
	public int getCount() {
		return listArr == null ? 0 : listArr.length();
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

		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_log_item, null);
			viewHolder = new ViewHolder();

			viewHolder.mImgGridView = (GridView) convertView.findViewById(R.id.gv_listView_main_gridView);
			viewHolder.mListView = (CommentListView) convertView.findViewById(R.id.lv_item_listView);
			viewHolder.textGvContent = (TextView) convertView.findViewById(R.id.text_gv_content);
			viewHolder.textGvAll = (TextView) convertView.findViewById(R.id.text_gv_all);
			viewHolder.imageLogitemHead = (ImageView) convertView.findViewById(R.id.image_logitem_head);
			viewHolder.textLogitemName = (TextView) convertView.findViewById(R.id.text_logitem_name);
			viewHolder.textLogitemTtime = (TextView) convertView.findViewById(R.id.text_logitem_ttime);
			viewHolder.textLogitemState = (TextView) convertView.findViewById(R.id.text_logitem_state);
			viewHolder.textLogitemPosition = (TextView) convertView.findViewById(R.id.text_logitem_position);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.textLogitemReply = (TextView) convertView.findViewById(R.id.text_logitem_reply);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// InitialPicturePool fills the pool with this row's "pics"; a tap shows this row's pictures.
		if (arrayList.size() >= 0) {
			// 初始化图片
			InitialPicturePool(position);
			// rowPics keeps this row's list object, because the pool field is replaced again by
			// the next getView call. The click listener restores it before loading pictures.
			final ArrayList<String> rowPics = arrayList;
			viewHolder.mImgGridView.setAdapter(new LogGvAdapter(context, arrayList));
			viewHolder.mImgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				/** 图片Gridview选择器 */
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped grid position picks the first picture shown; for example, tapping
					// the third thumbnail sets ImgPos to 2, and the loader thread fetches
					// rowPics.get(2).
					ImgPos = position;
					arrayList = rowPics;
					// 设置动画
					InitialImageSwitcher();
					BindTouchListener();
					// llLog and rlLog are static views on LogActivity; this switches the screen
					// from the log list to the picture viewer.
					LogActivity.llLog.setVisibility(View.GONE);
					LogActivity.rlLog.setVisibility(View.VISIBLE);
				}
			});
		} else {
			viewHolder.mImgGridView.setAdapter(new LogGvAdapter(context, arrayList));
		}
		try {
			// A row with no re_list keeps whatever comment adapter its recycled view had.
			JSONArray arr = listArr.getJSONObject(position).getJSONArray("re_list");
			viewHolder.mListView.setAdapter(new LogCommentLvAdapter(context, arr));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			viewHolder.textGvContent.setText(listArr.getJSONObject(position).getString("content"));
			bitmapUtils.display(viewHolder.imageLogitemHead,
					listArr.getJSONObject(position).getString("headimgurl"), R.drawable.test);
			// For example, a blog_user_name of "abc" shows as "abc | ".
			viewHolder.textLogitemName.setText(new StringBuilder(listArr.getJSONObject(position).getString(
					"blog_user_name")).append(" | ").toString());
			viewHolder.textLogitemTtime.setText(listArr.getJSONObject(position).getString("add_time"));
			// "1" shows the unread label in orange. Any other value shows the read label in grey.
			if (listArr.getJSONObject(position).getString("is_todo").equals("1")) {
				viewHolder.textLogitemState.setText("未被阅");
				viewHolder.textLogitemState.setTextColor(Color.parseColor("#ff8612"));
			} else {
				viewHolder.textLogitemState.setText("已阅");
				viewHolder.textLogitemState.setTextColor(Color.parseColor("#6c6670"));
			}
			viewHolder.textLogitemPosition.setText(listArr.getJSONObject(position).getString("tag"));
			viewHolder.tvTime.setText(listArr.getJSONObject(position).getString("add_time"));
			viewHolder.textGvContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// GetLines reports the rendered line count of the content through onSuccess, and the row's
		// folding is set up from that count.
		getLines = new GetLines();
		getLines.getLines(viewHolder.textGvContent, new GetLines.OnGetLinesListener() {

			@Override
			public void onSuccess(final int lines) {
				// With 5 lines the text is limited to 2 and 全文 is shown; a tap changes it to 收回
				// and shows all 5 lines, and a second tap returns to 2. With 1 line the limit is 1
				// and the toggle is hidden.
				if (lines > 2) {
					viewHolder.textGvAll.setText("全文");
					viewHolder.textGvContent.setMaxLines(2);
					viewHolder.textGvAll.setVisibility(View.VISIBLE);
				} else {
					viewHolder.textGvContent.setMaxLines(lines);
					viewHolder.textGvAll.setVisibility(View.GONE);
				}
				viewHolder.textGvAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The toggle's own label serves as the folded or unfolded state, so the
						// label and setMaxLines must always change together.
						if (viewHolder.textGvAll.getText().equals("全文")) {
							viewHolder.textGvAll.setText("收回");
							viewHolder.textGvContent.setMaxLines(lines);
						} else {
							viewHolder.textGvAll.setText("全文");
							viewHolder.textGvContent.setMaxLines(2);
						}

					}

				});
			}
		});

		return convertView;
	}

	public class ViewHolder {
		private GridView mImgGridView;
		private CommentListView mListView;
		private TextView textGvContent;
		private TextView textGvAll;
		private ImageView imageLogitemHead;
		private TextView textLogitemName;
		private TextView textLogitemTtime;
		private TextView textLogitemState;
		private TextView textLogitemPosition;
		private TextView tvTime;
		private TextView textLogitemReply;
	}

	/******************************** 黏贴大图片 **********************************************************/
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 异步加载图片数据
	private Handler handle = new Handler() {

		// Runs on the Looper of the thread that constructed the adapter. what 0 carries the Bitmap
		// from a loader thread, or null when the download failed, and a null leaves the current
		// picture in place.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				System.out.println("111");
				Bitmap bmp = (Bitmap) msg.obj;
				if (bmp != null) {
					imageSwitcher1.setImageDrawable(new BitmapDrawable(bmp));
				}
				break;
			}
		}
	};

	// 从网络抓取图片
	public Bitmap getURLimage(String url) {
		// This is a blocking network read, and every caller here runs it on a worker thread. It
		// returns null when the url is malformed, when connecting fails or passes the 6000 ms
		// connect timeout, or when BitmapFactory cannot decode the stream.
		Bitmap bmp = null;
		try {
			URL myurl = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
			conn.setConnectTimeout(6000);
			// 连接超时为6秒
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// 不缓存
			conn.connect();
			InputStream is = conn.getInputStream();
			// 获得图片的数据流
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	// 设置imageSwitcher1的基本情况
	private void InitialImageSwitcher() {
		// These fade animations apply to every later setImageDrawable on the switcher, including
		// pictures reached by swiping.
		imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		imageSwitcher1.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
		// 设置图片
		new Thread(new Runnable() {
			public void run() {
				System.out.println("arrayList.get(ImgPos)arrayList.get(ImgPos)arrayList.get(ImgPos)"
						+ arrayList.get(ImgPos));
				System.out.println("arrayList.get(ImgPos)arrayList.get(ImgPos)arrayList.get(ImgPos)" + ImgPos);
				// Reads arrayList and ImgPos when the thread runs, which picks up the values the
				// click listener set just before starting it.
				Bitmap bmp = getURLimage(arrayList.get(ImgPos));
				Message msg = new Message();
				msg.what = 0;
				msg.obj = bmp;
				System.out.println("000");
				handle.sendMessage(msg);
			}
		}).start();
	}

	// imageswitcer滑动的监听事件
	@SuppressLint("ClickableViewAccessibility")
	private void BindTouchListener() {
		// A new listener replaces the previous one, so repeated thumbnail taps never stack
		// listeners.
		imageSwitcher1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					// 消费按下事件以接收后续抬起事件
					result = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					upX = (int) event.getX();
					// Horizontal travel of more than 100 px counts as a swipe. For example, down
					// at 300 and up at 450 (150 to the right) shows the previous picture, down at
					// 450 and up at 300 shows the next, and a travel of 100 px or less does
					// nothing.
					if (upX - downX > 100) {
						// 显示上一幅图片
						new Thread(new Runnable() {
							public void run() {
								Bitmap bmp = getURLimage(GetPreviousPicture());
								Message msg = new Message();
								msg.what = 0;
								msg.obj = bmp;
								System.out.println("000");
								handle.sendMessage(msg);
							}
						}).start();
					} else if (downX - upX > 100) {
						// 显示下一幅图片
						new Thread(new Runnable() {
							public void run() {
								Bitmap bmp = getURLimage(GetNextPicture());
								Message msg = new Message();
								msg.what = 0;
								msg.obj = bmp;
								System.out.println("000");
								handle.sendMessage(msg);
							}
						}).start();
					}
				}
				// True only for ACTION_DOWN; up and all other actions return false.
				return result;
			}
		});
	}

	// 初始化图片池
	private void InitialPicturePool(int position) {
		try {
			JSONArray arr = listArr.getJSONObject(position).getJSONArray("pics");
			// The pool is this row's "pics" urls. If reading "pics" fails, the pool stays as it was.
			arrayList = new ArrayList<String>();
			for (int i = 0; i < arr.length(); i++) {
				// Each pics entry must be an object with a url string. If one fails, the pool is
				// already the new list and keeps only the urls read before the failure.
				arrayList.add(arr.getJSONObject(i).getString("url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 显示下一幅图片
	private String GetNextPicture() {
		// With 3 pictures and ImgPos 2, the step gives 3, which wraps to 0.
		ImgPos = ImgPos + 1;
		// 已显示到最后一张图片
		if (ImgPos > arrayList.size() - 1) {
			ImgPos = 0;
		}
		return arrayList.get(ImgPos);
	}

	// 显示上一幅图片
	private String GetPreviousPicture() {
		// With ImgPos 0, the step gives -1, which wraps to the last index, 2 for 3 pictures.
		ImgPos = ImgPos - 1;
		// 已显示到第一张图片
		if (ImgPos < 0) {
			ImgPos = arrayList.size() - 1;
		}
		return arrayList.get(ImgPos);
	}
}
