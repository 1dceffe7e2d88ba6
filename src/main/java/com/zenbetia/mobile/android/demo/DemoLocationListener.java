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
	 * All callbacks are empty. They are reached only through EngineLocationListener, and only
	 * after this listener is registered with GPSEngine.
	 */
	@Override
	public final void onLocationChanged(Location location) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public final void onProviderEnabled(String provider) {
		
	}

	@Override
	public final void onProviderDisabled(String provider) {
		
	}
	
}
