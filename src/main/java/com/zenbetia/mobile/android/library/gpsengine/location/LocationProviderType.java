package com.zenbetia.mobile.android.library.gpsengine.location;

/**
 * 定位方式
 */
public enum LocationProviderType {
	/** GPS和网络同时定位 */
	GPS_AND_NET
}
