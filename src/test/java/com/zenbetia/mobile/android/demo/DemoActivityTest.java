/*
 * Runs DemoActivity under Robolectric through setup, a pause-resume round trip and destroy,
 * injecting fixes through the shadow LocationManager and reading the activity's one TextView. Each
 * fix advances the main-looper clock first, and the assertions check that the screen follows every
 * fix, shows provider news and stops changing after destroy.
 */
package com.zenbetia.mobile.android.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenbetia.mobile.android.library.gpsengine.GPSEngine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The demo as Android runs it: README's command to start it. GPSEngine is a singleton; whatever
 * state earlier tests left it in, these fixes lie 1 km from any of theirs, so each is passed on.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
	private final LocationManager locationManager = (LocationManager) RuntimeEnvironment
			.getApplication().getSystemService(Context.LOCATION_SERVICE);

	@Test
	public void demoShowsWhatTheEngineFinds() {
		ActivityController<DemoActivity> controller = Robolectric
				.buildActivity(DemoActivity.class).setup();
		// the user leaves the demo and comes back to it
		controller.pause().stop().restart().resume();
		assertEquals("com.zenbetia.mobile.android.demo", controller.get().getPackageName());
		// The demo's only view is the first child of the content frame.
		TextView screen = (TextView) ((ViewGroup) controller.get().findViewById(
				android.R.id.content)).getChildAt(0);
		// The mix of providers shows that both reach the screen, and each fix lies 0.01° (about
		// 1.1 km) north of the one before, so the text must change every time.
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		String shown = "";
		for (int i = 0; i < providers.length; i++) {
			fix(providers[i], 39.9 + 0.01 * i);
			System.out.println("after a " + providers[i] + " fix at latitude " + (39.9 + 0.01 * i)
					+ ":\n" + screen.getText());
			assertNotEquals(shown, screen.getText().toString());
			shown = screen.getText().toString();
			// Latitudes 39.90 to 39.93 all begin with 39.9, and every fix shown must carry the
			// Kalman provider.
			assertTrue(shown.startsWith("latitude: 39.9") && shown.endsWith("provider: kalman"));
		}

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Provider changes arrive as main-looper messages, so the looper must be idled before the
		// screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("GPS switched off:\n" + screen.getText());
		// The provider news replaces the whole text, not just one line.
		assertEquals("gps: disabled", screen.getText().toString());

		controller.destroy();
		// Destroying the activity must leave no listener registered with LocationManager.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// the engine outlives the activity: started again, it no longer reaches the demo
		GPSEngine.getInstance().startGPSEngine(RuntimeEnvironment.getApplication(), true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A fix north of every earlier one would change the screen if the demo were still
		// listening.
		fix(LocationManager.NETWORK_PROVIDER, 40.0);
		System.out.println("after destroy and a network fix:\n" + screen.getText());
		assertEquals("gps: disabled", screen.getText().toString());
		// Stopping the engine leaves no registration behind for later tests.
		GPSEngine.getInstance().stopGPSLocate();
	}

	/** A fix 5 s after the last, so that LocationManager holds back none of either provider. */
	private void fix(String provider, double latitude) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(116.4);
		location.setAccuracy(10);
		// idleFor advanced elapsedRealtime, so consecutive fixes are stamped exactly 5000 ms
		// apart.
		location.setTime(SystemClock.elapsedRealtime());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
