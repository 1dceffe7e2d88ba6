package com.zenbetia.mobile.android.library.gpsengine;

/**
 * 常亮 供使用
 */

public class Constants {
	/** GPS定位的最小时间间隔 */
	public static final long GPS_TIME = 1000;

	/** 网络定位的最小时间间隔 */
	public static final long NET_TIME = 5000;

	/** 卡尔曼滤波最小时间间隔 */
	public static final long FILTER_TIME = 200;

	/** provider的名称 */
	public static final String KALMAN_PROVIDER = "kalman";
}
