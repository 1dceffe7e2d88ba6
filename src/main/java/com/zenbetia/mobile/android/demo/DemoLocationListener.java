package com.zenbetia.mobile.android.demo;

import android.location.Location;
import android.os.Bundle;

import com.zenbetia.mobile.android.library.gpsengine.ILocationChangedListener;

/**
 * 实现了 ILocationChangedListener接口的 定位监听器
 */
final class DemoLocationListener implements ILocationChangedListener{
	/**
	 * Holds the activity so callbacks can reach it. The activity in turn holds this listener.
	 */
	final DemoActivity activity;
	
	DemoLocationListener(DemoActivity activity){
		this.activity = activity;
	}
	/**
	 * Each callback shows what it receives on the activity's TextView. They are reached only
	 * through EngineLocationListener, and only after this listener is registered with GPSEngine.
	 */
	@Override
	public final void onLocationChanged(Location location) {
		activity.textView.setText("latitude: " + location.getLatitude()
				+ "\nlongitude: " + location.getLongitude() + "\nspeed: "
				+ location.getSpeed() + "\nprovider: " + location.getProvider());
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		activity.textView.setText(provider + ": status " + status);
	}

	@Override
	public final void onProviderEnabled(String provider) {
		activity.textView.setText(provider + ": enabled");
	}

	@Override
	public final void onProviderDisabled(String provider) {
		activity.textView.setText(provider + ": disabled");
	}
	
}
