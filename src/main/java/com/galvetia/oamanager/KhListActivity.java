/*
 * Shows the signed-in user's customers, lets the user search them, and returns a tapped customer's
 * name and id to the caller with result code 4. Every onResume empties the list and reloads it
 * with an "add_customer" request, while a search replaces it with the results of a
 * "search_customer" request. Both requests share one reply handling: error "0" fills the list, "2"
 * signs the user out to LoginActivity, and any other code shows a toast. Search mode is a set of
 * visibility toggles: the bar, topbar and list are swapped for the input bar and a covering view,
 * and four places undo it identically.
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

public class KhListActivity extends BaseActivity {
	private LinearLayout llKhSearch, llKhSearch1;
	private View viewSearchTouming, viewKhBig;
	private Topbar topbarKhlist;
	private ContainsEmojiEditText etkhSearch;
	private ImageView imageKhError;
	private TextView textKhCancel, textKhNoinfo;
	private XListView mlistkh;
	private MyBitmapUtils bitmapUtils = new MyBitmapUtils();
	/**
	 * KhAdapter reads this field on every call, so replacing the list and then calling
	 * notifyDataSetChanged is enough to show new data.
	 */
	private ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	private KhAdapter adapter=new KhAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kh_list);
		initView();
	}

	private void initView() {
		llKhSearch = (LinearLayout) findViewById(R.id.ll_kh_search);
		viewSearchTouming = findViewById(R.id.view_search_touming);
		topbarKhlist = (Topbar) findViewById(R.id.topbar_khlist);
		llKhSearch1 = (LinearLayout) findViewById(R.id.ll_kh_search1);
		etkhSearch = (ContainsEmojiEditText) findViewById(R.id.et_kh_search);
		imageKhError = (ImageView) findViewById(R.id.image_kh_error);
		textKhCancel = (TextView) findViewById(R.id.text_kh_cancel);
		textKhNoinfo = (TextView) findViewById(R.id.text_kh_noinfo);
		viewKhBig = findViewById(R.id.view_kh_big);
		mlistkh = (XListView) findViewById(R.id.mlist_kh);
		// Pull-to-refresh and load-more are both turned off, so the list is filled only by
		// getKhList and searchCustomer.
		mlistkh.setPullLoadEnable(false);
		mlistkh.setPullRefreshEnable(false);
		mlistkh.setAdapter(adapter);
		/* 设置监听器 */
		mlistkh.setOnItemClickListener(new KhItemListener());
		topbarKhlist.setOnTopbarClickListener(new KhListner());
		viewSearchTouming.setOnClickListener(new SearchListener());
		etkhSearch.addTextChangedListener(textWatcher);
		textKhCancel.setOnClickListener(new CancelListener());
		// The keyboard's search action runs the search; any other action returns false and keeps
		// its default handling.
		etkhSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchCustomer();
					return true;
				}
				return false;
			}

		});
		imageKhError.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				etkhSearch.setText("");
			}
		});
		viewKhBig.setOnClickListener(new BigViewListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is emptied before each reload because getKhList appends to it; without this,
		// returning to the screen would show every customer twice.
		arr = new ArrayList<JSONObject>();
		adapter.notifyDataSetChanged();
		getKhList();
	}

	/**
	 * Loads the full customer list. The request fields identify the device, app version, platform,
	 * IP and stored user id, and the user id is empty when none is stored.
	 */
	private void getKhList() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "add_customer");
		loginPara.put("eq_id", AppUtils.getDeviceId(this));
		loginPara.put("appver", AppUtils.getVersion(this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("user_id", PrefUtils.getString("userId", "", this));
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.get("http://oa.example/interface_app/project_interface.php", loginPara,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						ToastUtils.show(KhListActivity.this, "网路错误");
						closeDialog();
					}

					@Override
					public void onSuccess(Object obj) {
						closeDialog();
						System.out.println(obj.toString());
						try {
							JSONObject json = new JSONObject(obj.toString());
							String error = json.getString("error");
							// On error "0", body.customer is appended to arr. On "2" the account
							// is logged in elsewhere, so the login screen is started, the prefs
							// are wiped and this screen closes. Any other code only shows a toast.
							if (error.equals("0")) {
								JSONArray jsonArray = json.getJSONObject(
										"body").getJSONArray("customer");
								for (int i = 0; i < jsonArray.length(); i++) {
									arr.add(jsonArray.getJSONObject(i));
								}
								//更新adapter
								adapter.notifyDataSetChanged();
							} else if (error.equals("2")) {
								Intent intent = new Intent(KhListActivity.this,
										LoginActivity.class);
								// NEW_TASK together with CLEAR_TASK removes every activity in the
								// task, so Back cannot return to this list after sign-out.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
								PrefUtils.clear(KhListActivity.this);
								ToastUtils.show(KhListActivity.this, "您的账号已在别处登录,请重新登录");
							} else {
								ToastUtils.show(KhListActivity.this, "客户列表获取失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						super.onSuccess(obj);
					}

				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// DEL key-down events that reach the activity are consumed and do nothing.
		if (keyCode == KeyEvent.KEYCODE_DEL
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In search mode, Back returns to browse mode instead of leaving the screen. The same
			// reset appears in CancelListener, BigViewListener and a successful search, so any
			// change to these toggles must be made in all four places.
			if (llKhSearch1.getVisibility() == View.VISIBLE) {
				llKhSearch.setVisibility(View.VISIBLE);
				viewSearchTouming.setVisibility(View.VISIBLE);
				topbarKhlist.setVisibility(View.VISIBLE);
				llKhSearch1.setVisibility(View.GONE);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						etkhSearch.getWindowToken(), 0);
				viewKhBig.setVisibility(View.GONE);
				etkhSearch.setText("");
				mlistkh.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	private void searchCustomer() {
		// Empty input only shows a toast and sends no request; input made only of spaces still has
		// a length above zero and is sent.
		if (etkhSearch.getText().toString().length() == 0) {
			ToastUtils.show(KhListActivity.this, "请输入内容后搜索");
		} else {
			showDialog();
			AjaxParams loginPara = new AjaxParams();
			loginPara.put("func_name", "search_customer");
			loginPara.put("eq_id", AppUtils.getDeviceId(this));
			loginPara.put("appver", AppUtils.getVersion(this));
			loginPara.put("platform", "android");
			loginPara.put("ip", AppUtils.getIpAddress());
			loginPara.put("user_id", PrefUtils.getString("userId", "", this));
			// JSONObject.quote escapes the input as a JSON string, so the argument stays valid
			// JSON: typing ab"c sends {"search_name":"ab\"c"}.
			loginPara.put("arguments", "{\"search_name\":"
					+ JSONObject.quote(etkhSearch.getText().toString()) + "}");
			FinalHttp finalHttp = new FinalHttp();
			finalHttp.get("http://oa.example/interface_app/project_interface.php", loginPara,
					new AjaxCallBack<Object>() {
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							ToastUtils.show(KhListActivity.this, "网路错误");
							closeDialog();
						}

						@Override
						public void onSuccess(Object obj) {
							closeDialog();
							System.out.println(obj.toString());
							try {
								JSONObject json = new JSONObject(obj
										.toString());
								String error = json.getString("error");
								if (error.equals("0")) {
									JSONArray jsonArray = json.getJSONObject(
											"body").getJSONArray(
											"search_customer");
									// Results replace the list instead of being appended to it,
									// unlike getKhList.
									arr = new ArrayList<JSONObject>();
									for (int i = 0; i < jsonArray.length(); i++) {
										arr.add(jsonArray.getJSONObject(i));
									}
									adapter.notifyDataSetChanged();
									// With no results only the no-info text is shown. Otherwise
									// that text is hidden and the adapter is attached to the list
									// again.
									if (arr.size() == 0) {
										textKhNoinfo.setVisibility(View.VISIBLE);
									} else {
										textKhNoinfo.setVisibility(View.GONE);
										mlistkh.setAdapter(adapter);
									}
									// After any successful search the screen leaves search mode
									// and clears the input, whether or not results were found.
									llKhSearch.setVisibility(View.VISIBLE);
									viewSearchTouming
											.setVisibility(View.VISIBLE);
									topbarKhlist.setVisibility(View.VISIBLE);
									llKhSearch1.setVisibility(View.GONE);
									InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMethodManager
											.hideSoftInputFromWindow(
													etkhSearch.getWindowToken(),
													0);
									viewKhBig.setVisibility(View.GONE);
									etkhSearch.setText("");
									mlistkh.setVisibility(View.VISIBLE);
								} else if (error.equals("2")) {
									Intent intent = new Intent(
											KhListActivity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									finish();
									PrefUtils.clear(KhListActivity.this);
									ToastUtils.show(KhListActivity.this,
											"您的账号已在别处登录,请重新登录");
								} else {
									ToastUtils.show(KhListActivity.this,
											"客户列表获取失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							super.onSuccess(obj);
						}

					});
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

			// The clear button shows only while the field has text. The clear button's own
			// setText("") runs this watcher too, which hides the button again.
			boolean Sign = etkhSearch.getText().length() > 0;
			if (Sign) {
				imageKhError.setVisibility(View.VISIBLE);
			} else {
				imageKhError.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * The left topbar button closes the screen without setting a result; the right button does
	 * nothing.
	 */
	private class KhListner implements Topbar.topbarCilkListener {

		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {

		}

	}

	private class KhItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// position counts the XListView header row first, so position 1 maps to arr index 0.
			// If a field is missing, the JSON error is logged and the intent is still returned
			// without that extra.
			if (arr != null) {
				Intent intent = new Intent();
				try {
					intent.putExtra("name", arr.get(position - 1).getString(
							"name"));
					intent.putExtra("id", arr.get(position - 1).getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setResult(4, intent);
				finish();
			}

		}

	}

	/**
	 * Enters search mode: it hides the bar, topbar and list, shows the input bar and the covering
	 * view, focuses the field and toggles the soft keyboard.
	 */
	private class SearchListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			llKhSearch.setVisibility(View.GONE);
			viewSearchTouming.setVisibility(View.GONE);
			topbarKhlist.setVisibility(View.GONE);
			llKhSearch1.setVisibility(View.VISIBLE);
			etkhSearch.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
			viewKhBig.setVisibility(View.VISIBLE);
			mlistkh.setVisibility(View.GONE);
		}

	}

	private class CancelListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			llKhSearch.setVisibility(View.VISIBLE);
			viewSearchTouming.setVisibility(View.VISIBLE);
			topbarKhlist.setVisibility(View.VISIBLE);
			llKhSearch1.setVisibility(View.GONE);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					etkhSearch.getWindowToken(), 0);
			viewKhBig.setVisibility(View.GONE);
			etkhSearch.setText("");
			mlistkh.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Tapping the covering view shown during search mode leaves search mode the same way Cancel
	 * does.
	 */
	private class BigViewListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			llKhSearch.setVisibility(View.VISIBLE);
			viewSearchTouming.setVisibility(View.VISIBLE);
			topbarKhlist.setVisibility(View.VISIBLE);
			llKhSearch1.setVisibility(View.GONE);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					etkhSearch.getWindowToken(), 0);
			viewKhBig.setVisibility(View.GONE);
			etkhSearch.setText("");
			mlistkh.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Binds arr to kh_item rows. getItem returns the position itself rather than the JSON object,
	 * so callers read arr directly.
	 */
	private class KhAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
			ViewHolder holder = null;
			// Only a fresh row is inflated; a recycled row carries its ViewHolder in the view tag.
			if (convertView == null) {
				convertView = View.inflate(KhListActivity.this,
						R.layout.kh_item, null);
				holder = new ViewHolder();
				holder.circleKhitem = (CircleImageView) convertView
						.findViewById(R.id.circle_khitem);
				holder.textKhitemName = (TextView) convertView
						.findViewById(R.id.text_khitem_name);
				holder.viewKhBottom = convertView
						.findViewById(R.id.view_kh_bottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				bitmapUtils.display(
						holder.circleKhitem,
						arr.get(position).getString("logo"),
						R.drawable.project_logo
				          );
				holder.textKhitemName.setText(arr.get(position).getString(
						"name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the last row shows viewKhBottom. The visibility is set in both branches because
			// a recycled row may have been the last row before.
			if (position == arr.size() - 1) {
				holder.viewKhBottom.setVisibility(View.VISIBLE);
			} else {
				holder.viewKhBottom.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			private CircleImageView circleKhitem;
			private TextView textKhitemName;
			private View viewKhBottom;

		}

	}
}
