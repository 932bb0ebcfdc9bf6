// Plain stand-in for Baidu's location service: start() and requestLocation() report Android's last known location
// (GPS, then network, then passive) with its Geocoder address to the listener on the main thread (null when none).
package com.baidu.location;

import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.PASSIVE_PROVIDER };
	private Context context;
	private BDLocationListener listener;
	private boolean started;
	private Handler handler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Ignored here, while Baidu's client applies these options, such as the scan span and
	 * coordinate type.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports only once; Baidu's client, given a scan span, keeps reporting until stop.
	 */
	public void start() {
		started = true;
		requestLocation();
	}

	public void requestLocation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation bdLocation = getLocation();
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onReceiveLocation(bdLocation);
					}
				});
			}
		}).start();
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
	}

	private BDLocation getLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		for (String provider : PROVIDERS) {
			try {
				location = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// 没有定位权限
			} catch (IllegalArgumentException e) {
				// 没有这个定位方式
			}
			if (location != null) {
				break;
			}
		}
		if (location == null) {
			return null;
		}
		String addrStr = null;
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				addrStr = addresses.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new BDLocation(location.getLatitude(), location.getLongitude(), addrStr);
	}
}
