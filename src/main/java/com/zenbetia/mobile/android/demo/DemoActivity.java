/*
 * Shows the engine's callbacks on screen: onCreate makes a TextView the whole content and
 * registers the listener, onStart starts the engine, and onDestroy unregisters the listener and
 * stops locating.
 */
package com.zenbetia.mobile.android.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenbetia.mobile.android.library.gpsengine.GPSEngine;
import com.zenbetia.mobile.android.library.gpsengine.ILocationChangedListener;

/**
 * 一个简单的定位引擎API的使用例子
 */
public class DemoActivity extends Activity {
	// 构造一个location监听器
	private ILocationChangedListener locationListener = new DemoLocationListener(
			this);

	/** 显示监听器收到的信息 */
	TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// textView is assigned before the listener is registered because every listener callback
		// writes into it.
		textView = new TextView(this);
		setContentView(textView);
		// 注册location监听器
		GPSEngine.getInstance().registerLocationChangedListener(locationListener);
	}

	@Override
	protected void onStart() {
		// 启动定位引擎
		GPSEngine.getInstance().startGPSEngine(getApplication(), true);

		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// 当引擎不再使用时，需要取消监听器并停止
		GPSEngine.getInstance().unRegisterLocationChangedListener(locationListener);
		GPSEngine.getInstance().stopGPSLocate();
		super.onDestroy();
	}
}
