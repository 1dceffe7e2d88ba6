package com.zenbetia.mobile.android.library.gpsengine;

import android.location.Location;
import android.os.Bundle;

/**
 * 定位监听器接口 供使用
 * <p>
 * 提供与 {@link android.location.LocationListener LocationListener}一样的监听器接口
 * 
 */
public interface ILocationChangedListener {

	/**
	 * 当GPS定位返回的当前的位置发生变化时
	 * 
	 * @param location
	 *            当前的位置
	 */
	void onLocationChanged(Location location);

	/**
	 * 定位状态发生变化，如提供定位信号的provider的服务器出现问题等（使用参看 {@link android.location.LocationListener LocationListener}）
	 * 
	 * @param provider
	 *            当前的provider
	 * @param status
	 *            当前的状态
	 * @param extras
	 *            额外信息
	 */
	void onStatusChanged(String provider, int status, Bundle extras);

	/**
	 * 当GPS可用
	 * 
	 * @param provider
	 *            当前的provider
	 */
	void onProviderEnabled(String provider);

	/**
	 * 当GPS不可用
	 * 
	 * @param provider
	 *            当前的provider
	 */
	void onProviderDisabled(String provider);
}
