/*
 * Shows a pull-to-refresh list of work-log posts, each with text, up to four picture thumbnails
 * and a reply thread, and lets the user reply to a post or to a single comment. A boolean "boss"
 * intent extra chooses the data source: the user's own paged list, or one other user's posts for a
 * given date. Each fetch fills the shared post list `arr`, which LogListAdapter renders;
 * InitialPicturePool records each post's picture URLs in `allList` so a grid tap can open
 * MyPagerAdapter full screen. Reply taps store the target in `currentPosition`, `replyPosition`
 * and `flag` and toggle the soft keyboard; a layout listener then shows the reply bar, and the
 * send button posts through repleMethod.
 */
package com.galvetia.oamanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvetia.oamanager.entity.GetLines;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.CommentListView;
import com.galvetia.oamanager.util.GridView;
import com.galvetia.oamanager.util.IntentUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogActivity extends BaseActivity {

	private Topbar topbarLog, topbarImage;
	/**
	 * Last parsed server response; in boss mode the row header (avatar, name, tag) is read from
	 * its body.blog_user for every row, so it must be the response that filled `arr`.
	 */
	private JSONObject result;
	private XListView mListView;
	private JSONArray blogList, repleArr;
	private RepleAdapter repleAdapter;
	private GridAdapter girdAdapter;
	/**
	 * Paging cursor: 0 means reload from the start and replace the list; otherwise it holds the
	 * blog_id of the last loaded post and is sent as begin_id.
	 */
	private int num = 0;// 向后台请求页标
	private LogListAdapter adapter = new LogListAdapter();
	private MyPagerAdapter pagerAdapter;
	private GetLines getLines;
	/**
	 * Picture URLs of the row most recently bound; InitialPicturePool replaces it and getView
	 * reads its size right after that call, so the two must stay in that order.
	 */
	private ArrayList<String> arrayList = new ArrayList<String>();
	/**
	 * Picture URL lists keyed by row position, holding only posts that have pictures; the image
	 * pager reads the entry for `pos`.
	 */
	private HashMap<Integer, ArrayList<String>> allList = new HashMap<Integer, ArrayList<String>>();
	/**
	 * Posts currently shown, as raw JSON objects in server order; every adapter and reply request
	 * indexes into it by row position.
	 */
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	private ViewPager pager;
	public static RelativeLayout llLog;
	public static LinearLayout rlLog;
	public static int ImgPos = 0;
	/**
	 * Row whose pictures the pager shows; set by a grid tap before the pager adapter is attached.
	 */
	public int pos;
	private MyBitmapUtils bitmapUtils;
	public int line = 0;
	private BitmapUtils bitmapUtils2;
	/**
	 * True when the pending reply targets a comment (needs replyPosition), false when it targets
	 * the post itself.
	 */
	private boolean flag = false;
	private LinearLayout llLogMain, llLogReple;
	private Button bteLogSend;
	private ContainsEmojiEditText etLogSend;
	private boolean boss;
	private String userId;
	private String data;
	private int currentPosition;
	private int replyPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);

		bitmapUtils2 = new BitmapUtils(this);
		initView();
	}

	private void initView() {
		bitmapUtils = new MyBitmapUtils();
		
		// Boss mode swaps which top bar is visible and reads the viewed user id and date from the
		// extras; getExtras() is only read in that branch.
		boss = this.getIntent().getBooleanExtra("boss", false);
		
		if (boss) {
			topbarLog = (Topbar) findViewById(R.id.topbar_log1);
			Topbar topbarLog1 = (Topbar) findViewById(R.id.topbar_log);
			topbarLog.setVisibility(View.VISIBLE);
			topbarLog1.setVisibility(View.GONE);

			userId = this.getIntent().getExtras().getString("blog_user_id");
			data = this.getIntent().getExtras().getString("date");
			System.out.println("userIduserIduserIduserIduserId" + userId);
			System.out.println("userIduserIduserIduserIduserId" + data);
		} else {
			topbarLog = (Topbar) findViewById(R.id.topbar_log);
		}
		
		topbarLog.setOnTopbarClickListener(new TopbarLogListener());
		
		mListView = (XListView) findViewById(R.id.ll_main_listView);
		mListView.setFocusable(false);
		mListView.setFocusableInTouchMode(false);
		mListView.setPullLoadEnable(true);// 上拉加载
		mListView.setPullRefreshEnable(true);// 下拉刷新
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {// 下拉刷新
				// A refresh resets the cursor so the success handler replaces `arr` and
				// re-attaches the adapter instead of appending.
				num = 0;
				if (boss) {
					getOtherList();
				} else {
					getMyList();
				}
			}
			
			@Override
			public void onLoadMore() {// 上拉加载
				// With no posts loaded there is no last blog_id to page from, so the footer is
				// just stopped.
				try {
					if (arr.size() == 0) {
						mListView.stopLoadMore();
					} else {
						// The next page starts after the last loaded post, e.g. if the last row
						// has blog_id "57", num becomes 57 and the request sends begin_id 57. A
						// non-numeric id is caught below and leaves the footer spinning.
						num = Integer.parseInt(arr.get(arr.size() - 1).getString("blog_id"));// 根据总数减一获取blog_id作为后台返回条件
						if (boss) {
							getOtherList();
						} else {
							getMyList();
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Lets image loading continue during normal scrolls but pauses it while the list is flung.
		mListView.setOnScrollListener(new PauseOnScrollListener(bitmapUtils2, false, true));
		
		llLog = (RelativeLayout) findViewById(R.id.ll_log);
		rlLog = (LinearLayout) findViewById(R.id.rl_show);

		llLogMain = (LinearLayout) findViewById(R.id.ll_log_main);
		llLogReple = (LinearLayout) findViewById(R.id.ll_log_reple);
		etLogSend = (ContainsEmojiEditText) findViewById(R.id.et_log_send);
		bteLogSend = (Button) findViewById(R.id.bte_log_send);
		
		// Both branches send with the target chosen by the last reply tap, taken from
		// currentPosition and flag.
		bteLogSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (flag) {
					repleMethod(currentPosition, flag);
				} else {
					repleMethod(currentPosition, flag);
				}
			}
		});
		
		pager = (ViewPager) findViewById(R.id.vp_show);
		pagerAdapter = new MyPagerAdapter();
		
		topbarImage = (Topbar) findViewById(R.id.topbar_show_image);
		// Back on the image viewer hides the full-screen pager layer and restores the log layer.
		topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			
			@Override
			public void rightClick() {
				
			}
			
			@Override
			public void leftClick() {
				rlLog.setVisibility(View.GONE);
				llLog.setVisibility(View.VISIBLE);
			}
		});
		
		// 根布局高度差大于100时视为软键盘弹出，显示回复栏
		llLogMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Root height minus content height is the space taken by the soft keyboard; e.g. a
				// 1920 px root with a 1100 px content view gives 820, which exceeds 100, so the
				// reply bar shows. When the keyboard closes the bar hides and any draft is
				// discarded.
				int keyheight = llLogMain.getRootView().getHeight() - llLogMain.getHeight();
				if (keyheight > 100) {
					etLogSend.setFocusable(true);
					etLogSend.setFocusableInTouchMode(true);
					
					etLogSend.requestFocus();
					etLogSend.requestFocusFromTouch();
					llLogReple.setVisibility(View.VISIBLE);
					
				} else {
					llLogReple.setVisibility(View.GONE);
					etLogSend.setText("");
				}
			}
		});
	}

	/**
	 * Fetches the user's own posts starting after `num`; results are appended, or replace the list
	 * when num is 0.
	 */
	private void getMyList() {
		showDialog();
		
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "list");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments", "{\"begin_id\":\"" + num + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa-server.example/interface_app/blog_interface.php", loginPara, new AjaxCallBack<Object>() {
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Network failure stops both the refresh header and the load-more footer so the
				// list does not stay in a loading state.
				ToastUtils.show(LogActivity.this, "网路错误");
				closeDialog();
				mListView.stopLoadMore();
				mListView.stopRefresh();
			}
			
			@Override
			public void onSuccess(Object t) {
				closeDialog();
				try {
					result = new JSONObject(t.toString());
					
					// Error "0" is success, "2" means the session was taken by another login,
					// anything else is a generic failure.
					if (result.getString("error").equals("0")) {
						// A fresh list is made only on page 0, so load-more pages add after the
						// rows already held.
						if (num == 0) {
							arr = new ArrayList<JSONObject>();
						}
						blogList = result.getJSONObject("body").getJSONArray("blog_list");
						for (int i = 0; i < blogList.length(); i++) {
							arr.add(blogList.getJSONObject(i));
						}
						
						if (num == 0) {
							// Setting the adapter again on page 0 rebinds from the top; later
							// pages only notify so the scroll position is kept.
							mListView.setAdapter(adapter);
							mListView.stopRefresh();
						} else {
							adapter.notifyDataSetChanged();
							mListView.stopLoadMore();
							mListView.stopRefresh();
						}
					} else if (result.getString("error").equals("2")) {
						Intent intent = new Intent(LogActivity.this, LoginActivity.class);
						// Starting login with CLEAR_TASK and NEW_TASK drops this task's back
						// stack, and stored preferences are wiped so the old session is not
						// reused.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(intent);
						finish();
						PrefUtils.clear(LogActivity.this);
						ToastUtils.show(LogActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(LogActivity.this, "日志获取失败");
						mListView.stopLoadMore();
						mListView.stopRefresh();
					}
					System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	/**
	 * Fetches another user's posts for the date passed in the intent; the request carries
	 * blog_user_id and date but not `num`.
	 */
	private void getOtherList() {
		showDialog();
		
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "show");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		loginPara.put("arguments", "{\"blog_user_id\":\"" + userId + "\",\"date\":\"" + data + "\"}");
		FinalHttp fh = new FinalHttp();
		fh.get("http://oa-server.example/interface_app/blog_interface.php", loginPara, new AjaxCallBack<Object>() {
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(LogActivity.this, "网路错误");
				closeDialog();
				mListView.stopLoadMore();
				mListView.stopRefresh();
			}
			
			@Override
			public void onSuccess(Object t) {
				closeDialog();
				System.out.println(t.toString());
				try {
					result = new JSONObject(t.toString());
					if (result.getString("error").equals("0")) {
						// Unlike getMyList, the list is replaced on every success, so a load-more
						// in this mode reloads the same set rather than appending.
						arr = new ArrayList<JSONObject>();
						blogList = result.getJSONObject("body").getJSONArray("blogs");
						for (int i = 0; i < blogList.length(); i++) {
							arr.add(blogList.getJSONObject(i));
						}
						
						if (num == 0) {
							mListView.setAdapter(adapter);
							mListView.stopRefresh();
						} else {
							adapter.notifyDataSetChanged();
							mListView.stopLoadMore();
							mListView.stopRefresh();
						}
					} else if (result.getString("error").equals("2")) {
						Intent intent = new Intent(LogActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(intent);
						finish();
						PrefUtils.clear(LogActivity.this);
						ToastUtils.show(LogActivity.this, "您的账号已在别处登录,请重新登录");
					} else {
						ToastUtils.show(LogActivity.this, "日志获取失败");
						mListView.stopLoadMore();
						mListView.stopRefresh();
					}
					System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		allList = new HashMap<Integer, ArrayList<String>>();
		num = 0;
		if (boss) {
			getOtherList();
		} else {
			getMyList();
		}
	}

	/**
	 * Posts a reply to the post at `position`. With flag set it adds parents_id taken from that
	 * post's re_list at replyPosition, so replyPosition must still point at the tapped comment.
	 * Empty text is refused before any request.
	 */
	private void repleMethod(int position, boolean flag) {
		if (TextUtils.isEmpty(etLogSend.getText().toString())) {
			ToastUtils.show(this, "回复内容不允许为空");
		} else {
			showDialog();
			
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "re_blog");
			loginPara.put("eq_id", AppUtils.getDeviceId(this));
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("appver", AppUtils.getVersion(this));
			loginPara.put("platform", "android");
			loginPara.put("user_id", PrefUtils.getString("userId", "", this));
			if (flag) {
				try {
					JSONObject arguments = new JSONObject();
					arguments.put("content", etLogSend.getText().toString());
					arguments.put("blog_id", arr.get(position).getString("blog_id"));
					// A JSON error here is only logged, and the request is still sent without an
					// "arguments" field.
					arguments.put("parents_id", arr.get(position).getJSONArray("re_list").getJSONObject(replyPosition).getString("blog_re_id"));
					loginPara.put("arguments", arguments.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else {
				try {
					JSONObject arguments = new JSONObject();
					arguments.put("content", etLogSend.getText().toString());
					arguments.put("blog_id", arr.get(position).getString("blog_id"));
					loginPara.put("arguments", arguments.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			FinalHttp fh = new FinalHttp();
			fh.get("http://oa-server.example/interface_app/blog_interface.php", loginPara, new AjaxCallBack<Object>() {
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					ToastUtils.show(LogActivity.this, "网络错误");
					closeDialog();
				}
				
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					closeDialog();
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						if (jsonObject.getString("error").equals("0")) {
							ToastUtils.show(LogActivity.this, "回复成功");
							// After a successful reply the whole list reloads from page 0 so the
							// new comment appears in its thread.
							allList = new HashMap<Integer, ArrayList<String>>();
							num = 0;
							if (boss) {
								getOtherList();
							} else {
								getMyList();
							}
							InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE); 
							// Toggling the soft input here closes the keyboard opened by the reply
							// tap, which in turn hides the reply bar through the layout listener.
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
						} else if (jsonObject.getString("error").equals("2")) {
							Intent intent = new Intent(LogActivity.this, LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK); 
							startActivity(intent);
							finish();
							PrefUtils.clear(LogActivity.this);
							ToastUtils.show(LogActivity.this, "您的账号已在别处登录,请重新登录");
						} else {
							ToastUtils.show(LogActivity.this, "回复失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					System.out.println(t.toString());
				}
			});
		}
	}
	
	/**
	 * Reads the post's "pics" URLs into a new `arrayList`, stores it in allList only when
	 * non-empty, and gives the grid a GridAdapter over it; a post without pictures gets an empty
	 * adapter and no map entry.
	 */
	private void InitialPicturePool(int position, GridView mImgGridView) {
		try {
			JSONArray arr1 = arr.get(position).getJSONArray("pics");
			if (arr1.length() > 0) {
				arrayList = new ArrayList<String>();
				for (int i = 0; i < arr1.length(); i++) {
					arrayList.add(arr1.getJSONObject(i).getString("url"));
				}
				allList.put(position, arrayList);
			} else {
				arrayList = new ArrayList<String>();
			}
			
			girdAdapter = new GridAdapter(arrayList);
			mImgGridView.setAdapter(girdAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 一条日志的适配器(包含日志、图片、评论)
	 *
	 */
	class LogListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list counts as empty so the list view can be bound before any data arrives.
			return arr == null ? 0 : arr.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one post row: pictures, reply thread, header fields, collapsible text and the
		 * reply button. Every listener captures this row's position, so recycled views get fresh
		 * listeners on each bind.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(LogActivity.this, R.layout.listview_log_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mImgGridView = (GridView) convertView.findViewById(R.id.gv_listView_main_gridView);
				viewHolder.myListView = (CommentListView) convertView.findViewById(R.id.lv_item_listView);
				viewHolder.textGvContent = (TextView) convertView.findViewById(R.id.text_gv_content);
				viewHolder.textGvAll = (TextView) convertView.findViewById(R.id.text_gv_all);
				viewHolder.imageLogitemHead = (CircleImageView) convertView.findViewById(R.id.image_logitem_head);
				viewHolder.textLogitemName = (TextView) convertView.findViewById(R.id.text_logitem_name);
				viewHolder.textLogitemTtime = (TextView) convertView.findViewById(R.id.text_logitem_ttime);
				viewHolder.textLogitemState = (TextView) convertView.findViewById(R.id.text_logitem_state);
				viewHolder.textLogitemPosition = (TextView) convertView.findViewById(R.id.text_logitem_position);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.textLogitemReply = (TextView) convertView.findViewById(R.id.text_logitem_reply);
				viewHolder.huifuimage = (ImageView) convertView.findViewById(R.id.huifuimage);
				viewHolder.textImageNum = (TextView) convertView.findViewById(R.id.text_image_num);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Must run before the count check below, since it replaces the shared arrayList with
			// this row's URLs.
			InitialPicturePool(position, viewHolder.mImgGridView);
			
			// The grid shows at most four pictures, so a total label appears only above four, e.g.
			// six URLs show four thumbnails and a count of 6.
			if (arrayList.size() > 4) {
				viewHolder.textImageNum.setVisibility(View.VISIBLE);
				viewHolder.textImageNum.setText("共" + arrayList.size() + "张");
			} else {
				viewHolder.textImageNum.setVisibility(View.GONE);
			}
			
			viewHolder.mImgGridView.setOnItemClickListener(new OnItemChildClickListener(position));
			
			try {
				// A new RepleAdapter is built per bind over this post's re_list; the reply icon
				// shows only when the thread is non-empty.
				repleArr = arr.get(position).getJSONArray("re_list");
				repleAdapter = new RepleAdapter(repleArr);
				viewHolder.myListView.setAdapter(repleAdapter);
				if (repleArr.length() > 0) {
					viewHolder.huifuimage.setVisibility(View.VISIBLE);
				} else {
					viewHolder.huifuimage.setVisibility(View.GONE);
				}
				viewHolder.myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int childPosition, long id) {
						replyPosition = childPosition;
						try {
							// Tapping another user's comment arms a comment reply; tapping one's
							// own comment only records replyPosition and opens nothing.
							if (!arr.get(position).getJSONArray("re_list").getJSONObject(childPosition).getString("user_id").equals(PrefUtils.getString("userId", "", LogActivity.this))) {
								flag = true;
								currentPosition = position;
								
								InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE); 
								imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			try {
				// In boss mode every row shows the single viewed user's avatar, name and tag from
				// the response header, while own-mode rows carry these per post; the read-state
				// labels also differ between the two modes.
				if (boss) {
					viewHolder.textGvContent.setText(arr.get(position).getString("content"));
					bitmapUtils.display(viewHolder.imageLogitemHead, result.getJSONObject("body").getJSONObject("blog_user").getString("headimgurl"), R.drawable.test);
					viewHolder.textLogitemName.setText(result.getJSONObject("body").getJSONObject("blog_user").getString("user_name") + " | ");
					viewHolder.textLogitemTtime.setText(arr.get(position).getString("add_time"));
					// is_todo "1" gets the orange unread-style label, any other value the grey
					// read-style label.
					if (arr.get(position).getString("is_todo").equals("1")) {
						viewHolder.textLogitemState.setText("未阅");
						viewHolder.textLogitemState.setTextColor(Color.parseColor("#ff8612"));
					} else {
						viewHolder.textLogitemState.setText("已阅");
						viewHolder.textLogitemState.setTextColor(Color.parseColor("#6c6670"));
					}
					viewHolder.textLogitemPosition.setText(result.getJSONObject("body").getJSONObject("blog_user").getString("tag"));
					viewHolder.tvTime.setText(arr.get(position).getString("add_time"));
				} else {
					viewHolder.textGvContent.setText(arr.get(position).getString("content"));
					bitmapUtils.display(viewHolder.imageLogitemHead, arr.get(position).getString("headimgurl"), R.drawable.test);
					viewHolder.textLogitemName.setText(arr.get(position).getString("blog_user_name") + " | ");
					viewHolder.textLogitemTtime.setText(arr.get(position).getString("add_time"));
					if (arr.get(position).getString("is_todo").equals("1")) {
						viewHolder.textLogitemState.setText("未被阅");
						viewHolder.textLogitemState.setTextColor(Color.parseColor("#ff8612"));
					} else {
						viewHolder.textLogitemState.setText("已被阅");
						viewHolder.textLogitemState.setTextColor(Color.parseColor("#6c6670"));
					}
					System.out.println("职位：" + arr.toString());
					viewHolder.textLogitemPosition.setText(arr.get(position).getString("tag"));
					viewHolder.tvTime.setText(arr.get(position).getString("add_time"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			getLines = new GetLines();
			final ViewHolder holder = viewHolder;
			// GetLines reports how many lines the content text takes. Over two lines the text is
			// clamped to two and the expand toggle appears; the toggle then switches between the
			// full count and two by comparing its own label text.
			getLines.getLines(viewHolder.textGvContent, new GetLines.OnGetLinesListener() {

				@Override
				public void onSuccess(final int lines) {
					if (lines > 2) {
						holder.textGvAll.setText("全文");
						holder.textGvContent.setMaxLines(2);
						holder.textGvAll.setVisibility(View.VISIBLE);
					} else {
						holder.textGvContent.setMaxLines(lines);
						holder.textGvAll.setVisibility(View.GONE);
					}
					
					holder.textGvAll.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (holder.textGvAll.getText().equals("全文")) {
								holder.textGvAll.setText("收回");
								holder.textGvContent.setMaxLines(lines);
							} else {
								holder.textGvAll.setText("全文");
								holder.textGvContent.setMaxLines(2);
							}
						}
					});
				}
			});
			
			// The post's own reply button arms a post-level reply (flag false) for this row and
			// toggles the keyboard open.
			viewHolder.textLogitemReply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					flag = false;
					currentPosition = position;
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE); 
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
				}
			});
			return convertView;
		}

		class ViewHolder {
			private GridView mImgGridView;
			private CommentListView myListView;
			private TextView textGvContent, textGvAll, textLogitemName, textLogitemTtime, textLogitemState, textLogitemPosition, tvTime, textLogitemReply, textImageNum;
			private CircleImageView imageLogitemHead;
			private ImageView huifuimage;
		}
	}

	/**
	 * 图片的适配器
	 *
	 */
	class GridAdapter extends BaseAdapter {
		private ArrayList<String> arrayList;

		private GridAdapter(ArrayList<String> arrayList) {
			this.arrayList = arrayList;
		}

		@Override
		public int getCount() {
			// Caps the grid at four cells: null gives 0, fewer than four gives the list size,
			// otherwise 4.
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
				convertView = View.inflate(LogActivity.this, R.layout.gridview_logb_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv_gridview_imgb);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			System.out.println("设置上了..........................................");
			// Loads the thumbnail by URL through the activity's shared BitmapUtils, the same
			// instance paused on fling.
			bitmapUtils2.display(viewHolder.mImageView, arrayList.get(position));
			return convertView;
		}

		class ViewHolder {
			private ImageView mImageView;
		}
	}
	
	/**
	 * 回复的适配器
	 *
	 */
	class RepleAdapter extends BaseAdapter {

		/**
		 * This post's re_list, shadowing the activity's post list inside this adapter.
		 */
		private JSONArray arr;
		public RepleAdapter(JSONArray arr) {
			this.arr = arr;
		}
		
		@Override
		public int getCount() {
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
			if (convertView == null) {
				convertView = View.inflate(LogActivity.this, R.layout.listview_logcomment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mTextView = (TextView) convertView.findViewById(R.id.tv_comment_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				// An empty parents_user_name marks a reply to the post, shown as "name:content"
				// with only the name colored.
				if (arr.getJSONObject(position).getString("parents_user_name").equals("")) {
					int len = arr.getJSONObject(position).getString("user_name").length();
					String content = arr.getJSONObject(position).getString("user_name") + ":" + arr.getJSONObject(position).getString("content");
					int fstart = content.indexOf(arr.getJSONObject(position).getString("user_name"));
					int fend = fstart + len;
					SpannableStringBuilder style = new SpannableStringBuilder(content);
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#5842c3")), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					viewHolder.mTextView.setText(style);
				} else {
					// A reply to a comment joins both names with a connecting word and colors
					// both. Example: user "Li", parent "Wang", content "hi" gives "Li" plus the
					// two-character word plus "Wang:hi", so spans cover [0,2) and [4,8). Positions
					// come from indexOf, so each name is colored at its first occurrence.
					int len = arr.getJSONObject(position).getString("user_name").length();
					int len2 = arr.getJSONObject(position).getString("parents_user_name").length();
					String content = arr.getJSONObject(position).getString("user_name") + "回复" + arr.getJSONObject(position).getString("parents_user_name") + ":" + arr.getJSONObject(position).getString("content");
					int fstart = content.indexOf(arr.getJSONObject(position).getString("user_name"));
					int sstart = content.indexOf(arr.getJSONObject(position).getString("parents_user_name"));
					int fend = fstart + len;
					int send = sstart + len2;
					SpannableStringBuilder style = new SpannableStringBuilder(content);
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#5842c3")), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					style.setSpan(new ForegroundColorSpan(Color.parseColor("#5842c3")), sstart, send, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					viewHolder.mTextView.setText(style);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		class ViewHolder {
			private TextView mTextView, tvCommentBefore, tvCommentMid, tvCommentAfter;
		}
	}
	
	/**
	 * 方格的监听事件
	 *
	 */
	private class OnItemChildClickListener implements AdapterView.OnItemClickListener {
		
		/**
		 * Row position the grid belongs to, fixed at bind time because the grid's click gives only
		 * the picture index.
		 */
		private int clickIndex;

		public OnItemChildClickListener(int clickIndex) {
			this.clickIndex = clickIndex;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			pos = clickIndex;
			ImgPos = position;
			// Only rows that had pictures are in allList, and their grids are the only ones with
			// cells to tap.
			if (allList.get(pos).size() > 0) {
				// The adapter is reattached on each open so the pager's count is read again for
				// the newly chosen row.
				pager.setAdapter(pagerAdapter);
				pager.setCurrentItem(ImgPos);
				llLog.setVisibility(View.GONE);
				rlLog.setVisibility(View.VISIBLE);
			}
		}
	}
	
	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Counts the pictures of row `pos`, which the grid click must have set before the
			// adapter is attached.
			return allList.get(pos).size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = View.inflate(LogActivity.this, R.layout.pager_show_image, null);
			ImageView image = (ImageView) view.findViewById(R.id.image_show_image);
			
			// Tapping the overlay area of any page closes the viewer, the same as the top bar's
			// back button.
			View view1 = view.findViewById(R.id.view_show);
			view1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rlLog.setVisibility(View.GONE);
					llLog.setVisibility(View.VISIBLE);
				}
			});
			bitmapUtils2.display(image, allList.get(pos).get(position));
			
			
			// The inflated page is itself the key object, which isViewFromObject checks by
			// identity.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}
	
	class TopbarLogListener implements Topbar.topbarCilkListener {
		@Override
		public void rightClick() {// 写日志
			// Writing a log is offered only for the user's own list; in boss mode the right button
			// does nothing.
			if (!boss) {
				IntentUtils.startActivity(LogActivity.this, WriteLogActivity.class);
			}
		}

		@Override
		public void leftClick() {// 返回
			finish();
		}
	}
	
}
