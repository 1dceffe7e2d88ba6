/*
 * Keeps one engine that owns the location manager and the client listener list, with the filter
 * state in static fields read and written by EngineLocationListener. startGPSEngine requests GPS
 * and network updates into that listener, which uses calculateLength, calculateAngle,
 * calculateSpeed and fixLocation to decide on and build the fix it passes on; stopGPSLocate
 * removes the updates. The static filter state, including lastLocation and the high-speed counter,
 * survives stop and restart, as only the constructor resets posNum and the reference slots.
 */
package com.zenbetia.mobile.android.library.gpsengine;

import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;

import com.zenbetia.mobile.android.library.gpsengine.location.GpsLocationManager;
import com.zenbetia.mobile.android.library.gpsengine.location.LocationProviderType;

import java.util.ArrayList;
import java.util.List;

public class GPSEngine {
	/** 定位引擎客户端 */
	private GpsLocationManager mGpsLocationManager;
	/** Entitys used to filter location */
	static double[][] referenceLocations;
	/**
	 * Time in milliseconds of the fix that timeoffset is measured from.
	 */
	static long referenceTime = 0;
	/** Number of points used to filter location */
	volatile static int posNum = 0;

	private static GPSEngine instance = null;
	private boolean isRuning = false;// 定位引擎是否正在运行

	/** 异常锚点规则:判断返回的前后两点之间的距离 */
	static int careDistance = 20;

	/** 异常锚点规则:判断返回的前后两点之间的时间间隔 */
	static int careTimeOffset = 5;

	/** 异常锚点规则:判断返回的3点组成的洲的角度 */
	static int careAngle = 160;

	/** 上一次获取准确的位置 */
	static Location lastLocation = null;

	/** 连续的高速位置次数 */
	private static long highSpeedContinuous = 0;

	// 注册到定位管理器的locationlistener
	private LocationListener mLocationListener = new EngineLocationListener(
			this);

	List<ILocationChangedListener> listeners = new ArrayList<>();

	private GPSEngine() {
		posNum = 0;
		referenceLocations = new double[3][2];
	}

	/**
	 * The first call sleeps 300 ms, then creates the instance inside the class lock after a second
	 * null check; if the sleep is interrupted, nothing is created and this call returns null.
	 */
	public static GPSEngine getInstance() {
		if (instance == null) {
			// 先等待300ms，再同步创建实例
			try {
				Thread.sleep(300);
				synchronized (GPSEngine.class) {
					if (instance == null)
						instance = new GPSEngine();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/** 设置监测锚点的最小距离 */
	public static void setCareDistance(int careDistance) {
		// Values below 2 are raised to 2, e.g. 0 becomes 2.
		if (careDistance < 2)
			careDistance = 2;
		GPSEngine.careDistance = careDistance;
	}

	/** 设置监测锚点的时间间隔 */
	public static void setCareTimeOffset(int careTimeOffset) {
		if (careTimeOffset <= 0)
			careTimeOffset = 1;
		GPSEngine.careTimeOffset = careTimeOffset;
	}

	public synchronized void startGPSEngine(Application context, boolean useFilter) {

		if (context == null) {// context为空时不启动
			return;
		}
		// When useFilter is true, the running check is skipped, so each call replaces
		// mGpsLocationManager with a new manager that has its own listener registration; the
		// replaced manager's registration is removed first.
		if (!useFilter && isRuning)// 当引擎正在运行时，不能重复启动
			return;
		isRuning = true;

		if (mGpsLocationManager != null)// 取消被替换的定位管理器的监听
			mGpsLocationManager.removeUpdates(mLocationListener);
		mGpsLocationManager = new GpsLocationManager(context);

		// 以GPS和网络方式请求定位更新
		mGpsLocationManager.requestLocationUpdates(LocationProviderType.GPS_AND_NET,
				Constants.FILTER_TIME, Constants.GPS_TIME,
				Constants.NET_TIME, mLocationListener);
	}
	
	public Location getLastLocation() {
		return lastLocation;
	}

	/** 注册监听器 */
	public synchronized void registerLocationChangedListener(
			ILocationChangedListener listener) {
		if (listener == null)
			return;
		if (listeners == null)
			listeners = new ArrayList<>();
		// A listener already in the list, judged by equals, is not added again, so each listener
		// gets each event once.
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}

	/** 取消监听器 */
	public synchronized void unRegisterLocationChangedListener(
			ILocationChangedListener listener) {
		if (listener == null)
			return;
		if (listeners == null)
			return;
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	public synchronized void unRegisterAllLocationChangedListener() {
		if (listeners != null)
			listeners.clear();
	}

	/** 停止GPS引擎，取消定位监听 */
	public void stopGPSLocate() {

		isRuning = false;

		// If the engine was never started, mGpsLocationManager is null. The catch absorbs the
		// resulting NullPointerException.
		try {
			mGpsLocationManager.removeUpdates(mLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过原定位location和速度，生成一个近似原edLocation新的Location
	 * */
	final Location fixLocation(Location edLocation, float speed) {
		if (edLocation == null) {
			return null;
		}
		Location location = null;
		try {
			
			// Copies provider, accuracy, altitude, bearing, extras and coordinates into a new
			// Location and replaces its speed; fields not copied keep the new Location's defaults.
			location = new Location(edLocation.getProvider());

			
			location.setAccuracy(edLocation.getAccuracy());
			location.setAltitude(edLocation.getAltitude());
			location.setBearing(edLocation.getBearing());
			
			
			location.setExtras(edLocation.getExtras());

			
			location.setLatitude(edLocation.getLatitude());

		
			location.setLongitude(edLocation.getLongitude());

			location.setProvider(edLocation.getProvider());
			location.setSpeed(speed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			location.setTime(edLocation.getTime());

			// SDK == android 4.2
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					// Copying elapsed realtime gives the copy the same age as the original fix on
					// API 17 and above.
					location.setElapsedRealtimeNanos(edLocation
							.getElapsedRealtimeNanos());
				} catch (NoSuchMethodError e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return location;
	}

	/**
	 * 计算3个锚点的角度
	 */
	final double calculateAngle() {
		/**
		 * 角点1
		 */
		double[] point1 = lonLat2Mercator(referenceLocations[0][0],
				referenceLocations[0][1]);
		/**
		 * 角点2
		 */
		double[] point2 = lonLat2Mercator(referenceLocations[1][0],
				referenceLocations[1][1]);
		/**
		 * 角点3
		 */
		double[] point3 = lonLat2Mercator(referenceLocations[2][0],
				referenceLocations[2][1]);

		// a joins slots 1 and 2, b joins slots 0 and 2, c joins slots 0 and 1, so the law of
		// cosines gives the angle at slot 1: 180° for three points in a line, near 0° when the
		// path doubles back.
		double a = Math.sqrt(Math.pow(point2[0] - point3[0], 2)
				+ Math.pow((point2[1] - point3[1]), 2));
		double b = Math.sqrt(Math.pow(point1[0] - point3[0], 2)
				+ Math.pow((point1[1] - point3[1]), 2));
		double c = Math.sqrt(Math.pow(point1[0] - point2[0], 2)
				+ Math.pow((point1[1] - point2[1]), 2));
		double cos = (Math.pow(a, 2) + Math.pow(c, 2) - Math.pow(b, 2))
				/ (2.0 * a * c);
		// If slot 1 equals slot 0 or slot 2, a or c is 0, the cosine is 0/0 and the result is NaN,
		// which is never greater than careAngle.
		return Math.toDegrees(Math.acos(cos));
	}

	/**
	 * 以距离和时间间隔作为计算依据，计算相邻两个位置信息之间的速度
	 */
	final float calculateSpeed(Location currentLocation, double distance,
			long seconds) {
		if (currentLocation == null)
			return 0.0f;
		float speed = 0;
		// 如果gps信息包含速度值，直接采用
		if (currentLocation.hasSpeed()) {
			// A reported speed is used as is and ends any high-speed run.
			speed = currentLocation.getSpeed();
			highSpeedContinuous = 0;// 复位高速标记
			return speed;
		}
		// 再去计算速度
		if (seconds > 0) {
			// m/s
			speed = (float) (distance / (1.0f * seconds));
		}

		// 经过速度过滤：连续多次高速 才认为是正常
		if (speed > 1.4) {// 速度过高
			// The counter is static and counts consecutive fixes above 1.4 m/s; the first nine
			// report 0 and the tenth onward keep their computed speed, e.g. 30 m in 2 s gives 15
			// m/s.
			highSpeedContinuous++;
			if (highSpeedContinuous < 10) {// 连续的高速值不足10次就认为是跳点
				speed = 0;
			}
		} else {
			// Speeds at or below 1.4 m/s, including the 0 left by a zero-second offset, are
			// reported as 0 and end the run.
			speed = 0;
			highSpeedContinuous = 0; // 复位
		}
		return speed;
	}

	private static final double EARTH_RADIUS = 6378137;

	/*** 转化为弧度(rad) */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/** 计算两点之间的距离 */
	public static double calculateLength(double x1, double y1, double x2,
			double y2) {
		// Haversine distance: x is longitude and y latitude in degrees, and the result is in
		// metres on a sphere of EARTH_RADIUS.
		double radlat1 = rad(y1);
		double radlat2 = rad(y2);
		double a = radlat1 - radlat2;
		double b = rad(x1) - rad(x2);

		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radlat1) * Math.cos(radlat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimals, e.g. 12.345678 becomes 12.3457.
		s = Math.round(s * 10000) / 10000.0;
		return s;

	}

	/**
	 * 将经纬度坐标转换为高斯墨卡托投影坐标
	 * 
	 * @param longitude
	 *            经度
	 * @param latitude
	 *            纬度
	 */
	public static double[] lonLat2Mercator(double longitude, double latitude) {
		// Out-of-range coordinates throw NullPointerException, which propagates through
		// calculateAngle out of onLocationChanged.
		if (Math.abs(longitude) > 180 || Math.abs(latitude) > 90)
			throw new NullPointerException();
		double[] xy = new double[2];
		double x = longitude * 20037508.342789 / 180;
		// At latitude 0, tan(45°) is 1 so y is 0; y grows without bound toward ±90.
		double y = Math.log(Math.tan((90 + latitude) * Math.PI / 360))
				/ (Math.PI / 180);
		y = y * 20037508.34789 / 180;
		xy[0] = x;
		xy[1] = y;
		return xy;
	}
}
