/*
 * Receives raw fixes from the platform location manager, filters them against the static reference
 * state held in GPSEngine, and hands the result to every registered ILocationChangedListener. The
 * first three fixes only fill the three reference slots; each later fix is judged by its distance
 * from slot 1 and by the angle at slot 1 between slot 0 and itself, and may be dropped. Accepted
 * fixes get a speed from calculateSpeed, are copied by fixLocation and shift the slots forward.
 * Status and provider events are forwarded unfiltered.
 */
package com.zenbetia.mobile.android.library.gpsengine;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * 自定义EngineLocationListener.
 * <p>
 * 自定义一个内部回调的监听器（用于处理从定位提供程序返回的定位location对象）, 返回的Location最终返回给客户。
 * 
 */

final class EngineLocationListener implements LocationListener {
	
	final GPSEngine engine;
	
	EngineLocationListener(GPSEngine engine){
		this.engine = engine;
	}
	/** 当GPS定位返回的当前的位置发生变化时 */
	@Override
	public final void onLocationChanged(Location currentLocation) {

		// Fix time in milliseconds; timeoffset divides its distance from referenceTime by 1000 and
		// truncates, so 3900 ms gives 3 s.
		long currentTime = currentLocation.getTime();

		// lastLocation is the fix passed on: raw during the warm-up, with its speed after it. A
		// rejected fix leaves it unchanged.
		// The first three fixes fill slots 0, 1 and 2 and are always passed on. referenceTime is
		// taken from the second fix, then from each fix passed on after the warm-up.
		if (GPSEngine.posNum < 3) {// 只有当得到3个以上的有效点时，距离和角度才被用来当做滤波的判断标准
			GPSEngine.lastLocation = currentLocation;// 最新的位置（可能是精纠偏后的位置，也可能是原始的位置）,提交给所有第三方监听器
			if (GPSEngine.posNum == 0) {// 第一次应该发回的点
				GPSEngine.referenceLocations[0][0] = currentLocation
						.getLongitude();
				GPSEngine.referenceLocations[0][1] = currentLocation
						.getLatitude();
			} else if (GPSEngine.posNum == 1) {
				GPSEngine.referenceLocations[1][0] = currentLocation
						.getLongitude();
				GPSEngine.referenceLocations[1][1] = currentLocation
						.getLatitude();
				GPSEngine.referenceTime = currentLocation.getTime();
			} else if (GPSEngine.posNum == 2) {
				GPSEngine.referenceLocations[2][0] = currentLocation
						.getLongitude();
				GPSEngine.referenceLocations[2][1] = currentLocation
						.getLatitude();
			}
			// posNum is only reset in the GPSEngine constructor, so after the warm-up every later
			// fix takes the filtering branch.
			GPSEngine.posNum += 1;
		} else {// 如超过3个以上，结合多元分析，分析回传点是否是可信的。如果可信，就应回传到目标
			/** 计算两次location返回的时间偏移 */
			int timeoffset = (int) (Math.abs(currentTime
					- GPSEngine.referenceTime) / 1000);
			/** 计算两次location返回的距离偏移 */
			double distance = GPSEngine.calculateLength(
					currentLocation.getLongitude(),
					currentLocation.getLatitude(),
					GPSEngine.referenceLocations[1][0],
					GPSEngine.referenceLocations[1][1]);

			/** 三锚点的转折点 */
			GPSEngine.referenceLocations[2][0] = currentLocation
					.getLongitude();
			// A dropped fix still leaves its coordinates in slot 2 until the next fix overwrites
			// them.
			GPSEngine.referenceLocations[2][1] = currentLocation
					.getLatitude();
			/** 计算3锚点的角点 */
			double angle = engine.calculateAngle();

			/** performance of timeoffset and distance */
			if (timeoffset < GPSEngine.careTimeOffset) {
				// 当距离小于设置的距离，角度大于给定的角度，那么就是会认为时一个差的点，不需要回传
				if (distance < GPSEngine.careDistance
						&& angle > GPSEngine.careAngle) {
					// Both branches drop a fix under careDistance metres from slot 1 whose angle
					// at slot 1 exceeds careAngle degrees: with defaults 20 and 160, a fix 12 m
					// away at 170° is dropped, while one 25 m away is kept. No listener is
					// notified and referenceTime does not move.
					return;
				}
			} else {
				// 当距离小于设置的距离，角度大于给定的角度，那么就是会认为时一个差的点，不需要回传
				if (distance < GPSEngine.careDistance
						&& angle > GPSEngine.careAngle) {
					return;
				}
			}

			/**
			 * 设置速度值
			 */
			float speed = engine.calculateSpeed(currentLocation, distance,
					timeoffset);
			/**
			 * 如果gps信息没有速度值，则重新设置
			 */
			GPSEngine.lastLocation = engine.fixLocation(currentLocation,
					speed);

			/** 更新参考点集合和上次位置时间 */
			GPSEngine.referenceLocations[0][0] = GPSEngine.referenceLocations[1][0];
			GPSEngine.referenceLocations[0][1] = GPSEngine.referenceLocations[1][1];

			// Slot 0 takes the old slot 1 and slot 1 takes the accepted fix, so the next fix is
			// measured from this one.
			GPSEngine.referenceLocations[1][0] = GPSEngine.lastLocation
					.getLongitude();
			GPSEngine.referenceLocations[1][1] = GPSEngine.lastLocation.getLatitude();
			// Only accepted fixes move referenceTime, so after a run of dropped fixes the next
			// timeoffset spans all of them.
			GPSEngine.referenceTime = currentTime;
		}
		
		// 通知已注册的ILocationChangedListener对象
		if (engine.listeners != null) {
			// Listeners are called in registration order, each with the same lastLocation object.
			for (int i = 0; i < engine.listeners.size(); i++) {
				engine.listeners.get(i).onLocationChanged(GPSEngine.lastLocation);
			}
		}
	}

	/** 定位状态发生变化，如提供定位信号的provider的服务器出现问题等（使用参看 {@link android.location.LocationListener LocationListener}） */
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {

		// 通知已注册的ILocationChangedListener对象
		if (engine.listeners != null) {
			for (int i = 0; i < engine.listeners.size(); i++) {
				engine.listeners.get(i).onStatusChanged(provider, status, extras);
			}
		}
	}

	/** 当GPS可用 */
	@Override
	public final void onProviderEnabled(String provider) {
		// 通知已注册的ILocationChangedListener对象
		if (engine.listeners != null) {
			for (int i = 0; i < engine.listeners.size(); i++) {
				engine.listeners.get(i).onProviderEnabled(provider);
			}
		}
	}

	/** 当GPS不可用 */
	@Override
	public final void onProviderDisabled(String provider) {
		// 通知已注册的ILocationChangedListener对象
		if (engine.listeners != null) {
			for (int i = 0; i < engine.listeners.size(); i++) {
				engine.listeners.get(i).onProviderDisabled(provider);
			}
		}
	}
}
