/*
 * Lets the user pick a field-work location, either from the device position reported by Baidu's
 * LocationClient or by geocoding typed text, and returns it to the caller. Both sources write
 * city, which holds an address, and position, which holds "longitude,latitude", then display them
 * through showPosition. After a successful search, isSearch stays true, so later periodic fixes no
 * longer overwrite the chosen place. The finish button returns the pair with result code 1, and
 * only once a position exists.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.util.ToastUtils;

import java.io.IOException;
import java.util.List;

/**
 * 外勤选点:定位当前位置,或搜索地点,返回坐标和地址
 */
public class MyMapActivity extends BaseActivity {
	private ImageView imageMainFinish;// 完成
	private EditText etMainMap;// 搜索内容
	private Button btnMainMap;// 搜索
	private TextView bmapView;// 显示地址和坐标
	private LocationClient locationClient = null;
	/**
	 * Milliseconds between location fixes, so the listener fires about every 5 seconds while the
	 * client runs.
	 */
	private static final int UPDATE_TIME = 5000;
	// 位置
	private String city;
	private String position;
	/** 搜索过地点后不再用定位结果覆盖 */
	private boolean isSearch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_map);
		initView();
		initLocation();
	}

	private void initView() {
		imageMainFinish = (ImageView) findViewById(R.id.image_main_finish);
		etMainMap = (EditText) findViewById(R.id.et_main_map);
		btnMainMap = (Button) findViewById(R.id.btn_main_map);
		bmapView = (TextView) findViewById(R.id.bmapView);
		imageMainFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is still null until the first fix or a successful search, so the page
				// cannot return an empty result.
				if (position == null) {
					ToastUtils.show(MyMapActivity.this, "正在定位,请稍候");
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("position", position);
				intent.putExtra("city", city);
				// Result code 1, not RESULT_OK, so the calling screen has to check for 1.
				setResult(1, intent);
				finish();
			}
		});
		btnMainMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(etMainMap.getText())) {
					ToastUtils.show(MyMapActivity.this, "请输入要搜索的地点");
				} else {
					searchPlace(etMainMap.getText().toString());
				}
			}
		});
	}

	/**
	 * 定位当前位置
	 */
	private void initLocation() {
		locationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Coordinates come in Baidu's bd09ll system, so the returned position uses that datum.
		option.setCoorType("bd09ll");
		option.setPriority(LocationClientOption.NetWorkFirst);
		option.setProdName("LocationDemo");
		option.setScanSpan(UPDATE_TIME);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// LocationClient在主线程回调
				if (location != null && !isSearch) {
					// city actually receives the full address string of the fix.
					city = location.getAddrStr();
					// Longitude comes first: for example, longitude 116.4 and latitude 39.9 give
					// "116.4,39.9".
					position = location.getLongitude() + "," + location.getLatitude();
					showPosition();
				}
			}
		});
		locationClient.start();
		// Asks for a fix right after starting, so the first result does not wait for the scan
		// interval.
		locationClient.requestLocation();
	}

	/**
	 * 搜索地点
	 */
	private void searchPlace(final String text) {
		showDialog();
		// Geocoder lookups block, so the search runs on a new thread and posts its result back
		// with runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				List<Address> list = null;
				try {
					// Asks for at most one match; an IOException leaves list null, which is then
					// reported as not found.
					list = new Geocoder(MyMapActivity.this).getFromLocationName(text, 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final List<Address> addresses = list;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeDialog();
						if (addresses == null || addresses.size() == 0) {
							ToastUtils.show(MyMapActivity.this, "没有找到该地点");
						} else {
							Address address = addresses.get(0);
							// Set before the fields are written, and never reset on this page, so
							// every later location fix is ignored.
							isSearch = true;
							// Falls back to the typed text when the match has no first address
							// line.
							city = address.getAddressLine(0) == null ? text : address.getAddressLine(0);
							position = address.getLongitude() + "," + address.getLatitude();
							showPosition();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 显示地址和坐标
	 */
	private void showPosition() {
		bmapView.setText("地址：" + city + "\n坐标：" + position);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the client only if it was started, ending the periodic fixes along with the page.
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
			locationClient = null;
		}
	}
}
