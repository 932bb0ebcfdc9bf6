/*
 * Lets the user pick an agreement for the customer whose id arrives as the cId extra, and returns
 * its code to the caller. On each resume the list is emptied and getHtList loads the customer's
 * agreements into arr; search mode lets the user query by text instead, and searchAgreement
 * replaces arr with the matches. The single KhAdapter always reads the arr field, so new data
 * reaches the screen by changing arr and calling notifyDataSetChanged. Search mode is a set of
 * visibility toggles that SearchListener turns on; cancel, the overlay, the back key and a
 * successful search turn it off. Tapping a row finishes with result code 5 and the code in the
 * name extra.
 */
package com.galvetia.oamanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CircleImageView;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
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

public class HtListActivity extends BaseActivity {

	private Topbar			topbarHtlist;
	private LinearLayout	llHtSearch;
	private XListView		mlistHt;
	private MyBitmapUtils	bitmapUtils	= new MyBitmapUtils();
	/**
	 * Rows are kept as raw JSON objects from the server; display needs logo, code, name and
	 * company, and selection needs code. The field is reassigned as well as mutated, so code must
	 * always read it through the field.
	 */
	private ArrayList<JSONObject>		arr	= new ArrayList<JSONObject>();
	private LinearLayout	llHtSearch1;
	private ContainsEmojiEditText		etHtSearch;
	private ImageView		imageHtError;
	private TextView		textHtCancel;
	private View			viewHtBig;
	private TextView		textHtNoinfo;
	private View			viewHtTouming;
	private String			cId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ht_list);
		// Null when the caller passes no extra; the value goes into every request as customer_id.
		cId = getIntent().getStringExtra("cId");
		initView();
	}

	private void initView() {
		llHtSearch = (LinearLayout) findViewById(R.id.ll_ht_search);
		viewHtTouming = findViewById(R.id.view_ht_touming);
		topbarHtlist = (Topbar) findViewById(R.id.topbar_htlist);
		llHtSearch1 = (LinearLayout) findViewById(R.id.ll_ht_search1);
		etHtSearch = (ContainsEmojiEditText) findViewById(R.id.et_ht_search);
		imageHtError = (ImageView) findViewById(R.id.image_ht_error);
		textHtCancel = (TextView) findViewById(R.id.text_ht_cancel);
		textHtNoinfo = (TextView) findViewById(R.id.text_ht_noinfo);
		viewHtBig = findViewById(R.id.view_ht_big);

		mlistHt = (XListView) findViewById(R.id.mlist_ht);
		
		// Both pull gestures are off, so the list changes only through the loads below.
		mlistHt.setPullLoadEnable(false);
		mlistHt.setPullRefreshEnable(false);
		// adapter is a field initialised at its declaration, which runs during construction,
		// before onCreate, so it already exists here.
		mlistHt.setAdapter(adapter);
		// listener
		mlistHt.setOnItemClickListener(new HtItemListener());
		topbarHtlist.setOnTopbarClickListener(new KhListner());
		// The transparent view over the search box acts as its button: a tap opens search mode.
		viewHtTouming.setOnClickListener(new SearchListener());
		etHtSearch.addTextChangedListener(textWatcher);
		textHtCancel.setOnClickListener(new CancelListener());
		etHtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Only the keyboard's search action starts a query; other actions return false and
				// are left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAgreement();
					flag = true;
				}

				return flag;
			}
		});
		imageHtError.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text also hides this clear icon through textWatcher.
				etHtSearch.setText("");
			}
		});
		viewHtBig.setOnClickListener(new BigViewListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh list is created on every resume because getHtList appends to it. The adapter
		// reads the arr field and is told at once, so the list shows no old rows meanwhile.
		arr = new ArrayList<>();
		adapter.notifyDataSetChanged();
		getHtList();
	}

	private void getHtList() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "add_agreement");
		loginPara.put("eq_id", AppUtils.getDeviceId(HtListActivity.this));
		loginPara.put("appver", AppUtils.getVersion(HtListActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", HtListActivity.this));
		// With no cId extra, string concatenation writes the word null as the customer_id value.
		loginPara.put("arguments", "{\"customer_id\":\"" + cId + "\"}");

		FinalHttp fh = new FinalHttp();
		fh.get("http://oa.example/interface_app/project_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				ToastUtils.show(HtListActivity.this, "网路错误");
				closeDialog();
			}

			@Override
			public void onSuccess(Object t) {
				closeDialog();
				System.out.println(t.toString());
				try {
					JSONObject result = new JSONObject(t.toString());
					String error = result.getString("error");
					// On "0" the agreements are appended; the raw response is also printed to
					// standard output for every reply.
					if (error.equals("0")) {
						JSONArray projectList = result.getJSONObject("body").getJSONArray("agreement");
						// Appends rather than replaces, relying on onResume having just started a
						// new empty list.
						for (int i = 0; i < projectList.length(); i++) {
							arr.add(projectList.getJSONObject(i));
						}
						adapter.notifyDataSetChanged();
					} else if (error.equals("2")) {
						Intent intent = new Intent(HtListActivity.this, LoginActivity.class);
						// NEW_TASK with CLEAR_TASK leaves the login screen as the only activity,
						// so back cannot return here.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(HtListActivity.this);
						ToastUtils.show(HtListActivity.this, "您的账号已在别处登录,请重新登录");
					}else {
						ToastUtils.show(HtListActivity.this, "客户列表获取失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	private void searchAgreement() {
		// An empty field only shows a prompt, and no request is sent.
		if (etHtSearch.getText().toString().length()==0) {
			ToastUtils.show(HtListActivity.this, "请输入内容后搜索");
		} else {
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "search_agreement");
			loginPara.put("eq_id", AppUtils.getDeviceId(HtListActivity.this));
			loginPara.put("appver", AppUtils.getVersion(HtListActivity.this));
			loginPara.put("platform", "android");
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("user_id", PrefUtils.getString("userId", "", HtListActivity.this));
			// values are quoted so the typed text cannot break the JSON
			loginPara.put("arguments", "{\"search_code\":" + JSONObject.quote(etHtSearch.getText().toString()) + ",\"customer_id\":" + JSONObject.quote(String.valueOf(cId)) + "}");

			FinalHttp fh = new FinalHttp();
			fh.get("http://oa.example/interface_app/project_interface.php", loginPara, new AjaxCallBack<Object>() {
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					ToastUtils.show(HtListActivity.this, "网路错误");
					closeDialog();
				}

				@Override
				public void onSuccess(Object t) {
					closeDialog();
					System.out.println(t.toString());
					try {
						JSONObject result = new JSONObject(t.toString());
						String error = result.getString("error");
						if (error.equals("0")) {
							JSONArray projectList = result.getJSONObject("body").getJSONArray("search_agreement");
							// A new list replaces the loaded agreements, so after a search only
							// the matches show until the next resume reloads the full list.
							arr = new ArrayList<>();
							for (int i = 0; i < projectList.length(); i++) {
								arr.add(projectList.getJSONObject(i));
							}
							adapter.notifyDataSetChanged();
							// With no matches the empty notice appears; the list is still made
							// visible below but has no rows.
							if (arr.size() == 0) {
								textHtNoinfo.setVisibility(View.VISIBLE);
							} else {
								textHtNoinfo.setVisibility(View.GONE);
								mlistHt.setAdapter(adapter);
							}
							// These steps leave search mode, as CancelListener does: restore the
							// bars, hide the keyboard and overlay, and clear the field.
							llHtSearch.setVisibility(View.VISIBLE);
							viewHtTouming.setVisibility(View.VISIBLE);
							topbarHtlist.setVisibility(View.VISIBLE);
							llHtSearch1.setVisibility(View.GONE);

							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etHtSearch.getWindowToken(), 0);
							viewHtBig.setVisibility(View.GONE);
							// The field is cleared only after arr has been rebuilt from the
							// response, so clearing it does not change the results shown.
							etHtSearch.setText("");
							mlistHt.setVisibility(View.VISIBLE);
						} else if (error.equals("2")) {
							Intent intent = new Intent(HtListActivity.this, LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
							PrefUtils.clear(HtListActivity.this);
							ToastUtils.show(HtListActivity.this, "您的账号已在别处登录,请重新登录");
						}else {
							ToastUtils.show(HtListActivity.this, "客户列表获取失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onSuccess(t);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Delete key presses that reach the activity are consumed and do nothing.
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In search mode, back leaves search mode instead of closing the screen. Otherwise the
			// screen finishes with no result set, so the caller gets the default cancelled result.
			if (llHtSearch1.getVisibility() == View.VISIBLE) {
				llHtSearch.setVisibility(View.VISIBLE);
				viewHtTouming.setVisibility(View.VISIBLE);
				topbarHtlist.setVisibility(View.VISIBLE);
				llHtSearch1.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etHtSearch.getWindowToken(), 0);
				viewHtBig.setVisibility(View.GONE);
				etHtSearch.setText("");
				mlistHt.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
			flag = true;
		}
		return flag;
	}

	// shows the clear button while the search field has text
	private TextWatcher	textWatcher	= new TextWatcher() {

										@Override
										public void onTextChanged(CharSequence s, int start, int before, int count) {}

										@Override
										public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

										@Override
										public void afterTextChanged(Editable s) {
											boolean flag = false;
											// The clear icon tracks whether the field has any
											// text, including after the setText("") calls that end
											// search mode.
											if (etHtSearch.getText().length() > 0) {
												flag = true;
											} else {
												flag = false;
											}
											if (flag) {
												imageHtError.setVisibility(View.VISIBLE);
											} else {
												imageHtError.setVisibility(View.GONE);
											}
										}
									};
	// adapter
	private KhAdapter	adapter	= new KhAdapter();

	private class KhAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count follows whichever list arr points to at the moment of the call.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(HtListActivity.this, R.layout.ht_item, null);
				holder = new ViewHolder();
				holder.circleHtitem = (CircleImageView) convertView.findViewById(R.id.circle_ht_item);
				holder.textHtitemName = (TextView) convertView.findViewById(R.id.text_ht_name);
				holder.textHtitemContent = (TextView) convertView.findViewById(R.id.text_ht_content);
				holder.viewHtBottom = convertView.findViewById(R.id.view_ht_bottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// A missing key throws JSONException, which skips the remaining setters, so a
				// recycled row keeps whatever those views showed before.
				bitmapUtils.display(holder.circleHtitem, arr.get(position).getString("logo") , R.drawable.project_logo);
				// For example, code A12 and name Main give the text 【A12】Main.
				holder.textHtitemContent.setText("【"+arr.get(position).getString("code")+"】"+ arr.get(position).getString("name"));
				holder.textHtitemName.setText("\t" +arr.get(position).getString("company"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The bottom spacer appears only under the last row; with 3 rows, only position 2
			// shows it.
			if(position == arr.size()-1){
				holder.viewHtBottom.setVisibility(View.VISIBLE);
			}else{
				holder.viewHtBottom.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			private CircleImageView	circleHtitem;
			private TextView textHtitemName;
			private TextView textHtitemContent;
			private View viewHtBottom;
		}
	}

	// listener
	private class HtItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(arr != null){
				Intent intent = new Intent();
				try {
					// The click position is one past the arr index because XListView puts its
					// header row at position 0, so position 1 selects arr.get(0).
					intent.putExtra("name", arr.get(position-1).getString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If the code lookup failed, the intent has no name extra, but result 5 is still
				// sent.
				HtListActivity.this.setResult(5, intent );
				HtListActivity.this.finish();
			}
		}
	}

	private class KhListner implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			// The left topbar button closes the screen without setting a result.
			finish();
		}

		@Override
		public void rightClick() {}
	}

	private class SearchListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Entering search mode hides the normal bar and the list, shows the input row and a
			// full-screen overlay, focuses the field and opens the keyboard.
			llHtSearch.setVisibility(View.GONE);
			viewHtTouming.setVisibility(View.GONE);
			topbarHtlist.setVisibility(View.GONE);
			llHtSearch1.setVisibility(View.VISIBLE);
			etHtSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard's state, so it opens here when the keyboard was
			// hidden.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			viewHtBig.setVisibility(View.VISIBLE);
			mlistHt.setVisibility(View.GONE);
		}
	}

	private class CancelListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			llHtSearch.setVisibility(View.VISIBLE);
			viewHtTouming.setVisibility(View.VISIBLE);
			topbarHtlist.setVisibility(View.VISIBLE);
			llHtSearch1.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etHtSearch.getWindowToken(), 0);
			viewHtBig.setVisibility(View.GONE);
			etHtSearch.setText("");
			mlistHt.setVisibility(View.VISIBLE);
		}
	}

	private class BigViewListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Tapping viewHtBig, which is visible only in search mode, leaves search mode the same
			// way as the cancel button.
			llHtSearch.setVisibility(View.VISIBLE);
			viewHtTouming.setVisibility(View.VISIBLE);
			topbarHtlist.setVisibility(View.VISIBLE);
			llHtSearch1.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etHtSearch.getWindowToken(), 0);
			viewHtBig.setVisibility(View.GONE);
			etHtSearch.setText("");
			mlistHt.setVisibility(View.VISIBLE);
		}
	}
}
