/*
 * Feeds GPS and network fixes from the system LocationManager through two Kalman filters, one per
 * coordinate, and hands each smoothed fix to one caller listener. requestLocationUpdates must run
 * first, because it sets the listener and the hold-back interval that the callbacks read. Both
 * providers share the same filters, so their fixes blend in the order they arrive.
 */
package com.zenbetia.mobile.android.library.gpsengine.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zenbetia.mobile.android.library.gpsengine.Constants;
import com.zenbetia.mobile.android.library.gpsengine.kalman.KalmanFilter;

/**
 * 定位管理器: 向Android的LocationManager请求GPS和网络定位, 每个位置经过卡尔曼滤波后交给调用者的监听器。
 * <p>
 * The manager registers itself as the LocationListener, so each manager has its own registration.
 */
public class GpsLocationManager implements LocationListener {
	/** 一度纬度的长度(米), 把精度换算成经纬度的单位 */
	private static final double METRES_PER_DEGREE = 111320;

	/** 卡尔曼滤波的加速度噪声(米/秒²) */
	private static final double ACCELERATION_NOISE = 3;

	private final LocationManager mLocationManager;

	/**
	 * The filters work in degrees, so the noise becomes 3 / 111320 ≈ 2.7e-5 degrees per second
	 * squared.
	 */
	private final KalmanFilter mLatitudeFilter = new KalmanFilter(
			ACCELERATION_NOISE / METRES_PER_DEGREE);
	private final KalmanFilter mLongitudeFilter = new KalmanFilter(
			ACCELERATION_NOISE / METRES_PER_DEGREE);

	private LocationListener mListener;
	private long mFilterTime;

	/** 上一次交给监听器的位置的时间, 没有时为null */
	private Long mLastTime = null;

	public GpsLocationManager(Context context) {
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/** 以GPS和网络方式请求定位更新, 滤波后的位置交给listener */
	public void requestLocationUpdates(LocationProviderType type,
			long filterTime, long gpsTime, long netTime,
			LocationListener listener) {
		mListener = listener;
		mFilterTime = filterTime;
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				gpsTime, 0, this);
		mLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, netTime, 0, this);
	}

	/** 取消定位更新 */
	public void removeUpdates(LocationListener listener) {
		mLocationManager.removeUpdates(this);
	}

	/**
	 * 第一个位置重置滤波器, 之后的位置先预测再以其精度更新。离上一次交出的位置不足filterTime毫秒的位置不交出。
	 */
	@Override
	public void onLocationChanged(Location location) {
		double latitudeError = location.getAccuracy() / METRES_PER_DEGREE;
		// A degree of longitude shrinks with cos(latitude), so 10 m accuracy gives about 9.0e-5°
		// of latitude error and, at 60°, about 1.8e-4° of longitude error.
		double longitudeError = latitudeError
				/ Math.cos(Math.toRadians(location.getLatitude()));
		// This is null only before the first fix and is never cleared, so a later request keeps
		// the existing filter state.
		if (mLastTime == null) {
			mLatitudeFilter.reset(location.getLatitude(), latitudeError);
			mLongitudeFilter.reset(location.getLongitude(), longitudeError);
		} else {
			mLatitudeFilter.predict();
			mLatitudeFilter.update(location.getLatitude(), latitudeError);
			mLongitudeFilter.predict();
			mLongitudeFilter.update(location.getLongitude(), longitudeError);
			// The filters advance even for held-back fixes, and the gap counts from the last fix
			// handed on: with filterTime 1000 and a hand-on at 5000, a fix at 5600 is only
			// absorbed, while one at 6200 is handed on.
			if (location.getTime() - mLastTime < mFilterTime)
				return;
		}
		mLastTime = location.getTime();

		// The copy keeps the time, accuracy and other fields; only the provider and coordinates
		// are replaced.
		Location filtered = new Location(location);
		filtered.setProvider(Constants.KALMAN_PROVIDER);
		filtered.setLatitude(mLatitudeFilter.getDistance());
		filtered.setLongitude(mLongitudeFilter.getDistance());
		mListener.onLocationChanged(filtered);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		mListener.onStatusChanged(provider, status, extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
		mListener.onProviderEnabled(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		mListener.onProviderDisabled(provider);
	}
}
