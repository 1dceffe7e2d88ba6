/*
 * Exercises GPSEngine end to end under Robolectric. location builds a fix, and feed advances the
 * main-looper clock, stamps the fix and delivers it, so each fix passes through the engine to a
 * recording listener. That listener appends fixes to received and provider news to news, and the
 * tests compare these lists with the expected counts, values and order. Every test that starts the
 * engine stops it at the end, so no LocationManager registration carries into the next test.
 */
package com.zenbetia.mobile.android.library.gpsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fixes enter through Robolectric's LocationManager. GPSEngine is a singleton with static state:
 * each test starts from an engine made anew (the three-point warm-up not yet run, never started)
 * with the default care distance and time offset; the high-speed count is as earlier tests left it.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSEngineTest {
	/** Metres in one degree of latitude, by calculateLength's own sphere. */
	private static final double METRES = 6378137 * Math.PI / 180;

	private final LocationManager locationManager = (LocationManager) RuntimeEnvironment
			.getApplication().getSystemService(Context.LOCATION_SERVICE);
	private final List<Location> received = new ArrayList<>();
	private final List<String> news = new ArrayList<>();
	private final ILocationChangedListener listener = new ILocationChangedListener() {
		public void onLocationChanged(Location location) {
			received.add(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			news.add(provider + " status " + status);
		}

		public void onProviderEnabled(String provider) {
			news.add(provider + " enabled");
		}

		public void onProviderDisabled(String provider) {
			news.add(provider + " disabled");
		}
	};
	private GPSEngine engine;

	@Before
	public void newEngine() throws Exception {
		// Clearing the private static instance makes getInstance build a fresh engine.
		Field instance = GPSEngine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		engine = GPSEngine.getInstance();
		// The care values are static fields that careValuesAreClamped changes, so they are set
		// back by hand.
		GPSEngine.careDistance = 20;
		GPSEngine.careTimeOffset = 5;
	}

	@Test
	public void startSmoothsFixesForListenersUntilStopped() {
		engine.stopGPSLocate(); // never started: nothing to stop, and nothing thrown
		// A null context registers nothing with LocationManager and throws nothing.
		engine.startGPSEngine(null, false);
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		engine.startGPSEngine(RuntimeEnvironment.getApplication(), false);
		// Starting a second time with the same context still leaves only one GPS request.
		engine.startGPSEngine(RuntimeEnvironment.getApplication(), false);
		List<LocationRequest> gps = shadowOf(locationManager)
				.getLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(1, gps.size());
		assertEquals(Constants.GPS_TIME, gps.get(0).getIntervalMillis());
		assertEquals(Constants.NET_TIME, shadowOf(locationManager)
				.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
		engine.registerLocationChangedListener(listener);

		fix(LocationManager.GPS_PROVIDER, 1000, 30.000, 10);
		fix(LocationManager.GPS_PROVIDER, 1000, 30.001, 10);
		// within FILTER_TIME of the fix before: smoothed, not handed on
		fix(LocationManager.NETWORK_PROVIDER, 100, 30.004, 10);
		fix(LocationManager.GPS_PROVIDER, 1000, 30.002, 10);
		// Of the four fixes, the network fix 100 ms after a hand-on is held back, while the second
		// fix passes after 1000 ms and the last after 1100 ms. The filter interval must therefore
		// be over 100 ms and at most 1000 ms.
		assertEquals(3, received.size());
		// The first fix resets the filters, so its latitude comes back exactly.
		assertEquals(30.000, received.get(0).getLatitude(), 1e-9);
		for (int i = 1; i < 3; i++) {
			assertEquals(Constants.KALMAN_PROVIDER, received.get(i).getProvider());
			double latitude = received.get(i).getLatitude();
			// The first smoothed latitude lies between the previous estimate, 30.000, and the raw
			// value, 30.001.
			assertTrue(latitude > 30.000 && latitude < 30.001 * i);
		}
		assertSame(received.get(2), engine.getLastLocation());

		engine.stopGPSLocate();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// After stopping, a new fix reaches no listener.
		fix(LocationManager.GPS_PROVIDER, 1000, 30.003, 10);
		assertEquals(3, received.size());
	}

	@Test
	public void providerNewsReachRegisteredListenersOnce() {
		engine.startGPSEngine(RuntimeEnvironment.getApplication(), true);
		engine.registerLocationChangedListener(listener);
		engine.registerLocationChangedListener(listener);
		// Duplicate and null registrations are ignored: the news list below holds each event once.
		engine.registerLocationChangedListener(null);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		// From here on the listener is removed, added again and then removed along with all the
		// others, so neither later provider change is recorded.
		engine.unRegisterLocationChangedListener(listener);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		engine.registerLocationChangedListener(listener);
		engine.unRegisterAllLocationChangedListener();
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		// the first: registering with the network provider off, as Robolectric's starts
		assertEquals(List.of("network disabled", "gps disabled", "network enabled"), news);
		engine.stopGPSLocate();
	}

	/** Fixes without accuracy pass the Kalman filter unchanged, so the rule sees them as they are. */
	@Test
	public void threePointRuleDropsJitterAheadButNotATurnBack() {
		engine.startGPSEngine(RuntimeEnvironment.getApplication(), true);
		engine.registerLocationChangedListener(listener);
		// Zero accuracy gives zero measurement error, and an exact measurement is taken as it is.
		// These three fixes, 25 m apart due north, therefore reach the rule unchanged and are all
		// handed on.
		for (int metres : new int[] { 0, 25, 50 })
			fix(LocationManager.GPS_PROVIDER, 1000, 30 + metres / METRES, 0);
		// 10 m past the second point, straight on from the first: jitter
		fix(LocationManager.GPS_PROVIDER, 1000, 30 + 35 / METRES, 0, 30.00002);
		// The jitter fix, offset 0.00002° in longitude (about 1.9 m east at 30° north), is
		// dropped, and the last location still points to the third fix.
		assertEquals(3, received.size());
		assertSame(received.get(2), engine.getLastLocation());
		// 10 m back from the second point, towards the first: a turn
		fix(LocationManager.GPS_PROVIDER, 1000, 30 + 15 / METRES, 0, 30.00002);
		assertEquals(4, received.size());
		engine.stopGPSLocate();
	}

	@Test
	public void fixWithoutSpeedGetsItsOwnSpeedAfterTenHighSpeedFixes() {
		engine.startGPSEngine(RuntimeEnvironment.getApplication(), true);
		engine.registerLocationChangedListener(listener);
		// Each fix lies 25 m north of the one before and comes 1000 ms later, so its own speed is
		// 25 m/s.
		for (int i = 0; i < 17; i++)
			fix(LocationManager.GPS_PROVIDER, 1000, 30 + 25 * i / METRES, 0);
		assertEquals(17, received.size());
		// Only fixes from index 12 on are checked; index 12 is the tenth fix after the three-point
		// warm-up.
		for (int i = 3 + 9; i < 17; i++)
			assertEquals(25, received.get(i).getSpeed(), 0.01);

		Location withSpeed = location(LocationManager.GPS_PROVIDER, 30 + 25 * 17 / METRES, 0, 30);
		// A speed that the fix already carries is kept in place of the derived 25 m/s.
		withSpeed.setSpeed(3);
		feed(1000, withSpeed);
		assertEquals(3, received.get(17).getSpeed(), 0);
		engine.stopGPSLocate();
	}

	@Test
	public void careValuesAreClamped() {
		// The care distance is raised to at least 2 and the care time offset to at least 1; larger
		// values pass as given.
		GPSEngine.setCareDistance(1);
		assertEquals(2, GPSEngine.careDistance);
		GPSEngine.setCareDistance(30);
		assertEquals(30, GPSEngine.careDistance);
		GPSEngine.setCareTimeOffset(0);
		assertEquals(1, GPSEngine.careTimeOffset);
		GPSEngine.setCareTimeOffset(-3);
		assertEquals(1, GPSEngine.careTimeOffset);
	}

	@Test(expected = NullPointerException.class)
	public void lengthsInMetresAndMercator() {
		// One degree along a meridian is METRES, 6378137 · π / 180 ≈ 111319.4908 m.
		assertEquals(111319.4908, GPSEngine.calculateLength(120, 30, 120, 31), 1e-4);
		assertEquals(0, GPSEngine.calculateLength(120, 30, 120, 30), 0);
		double[] xy = GPSEngine.lonLat2Mercator(180, 0);
		// Longitude 180 maps to x = 6378137 · π ≈ 20037508.342789 m.
		assertEquals(20037508.342789, xy[0], 1e-6);
		assertEquals(0, xy[1], 1e-6);
		// This out-of-range longitude must throw NullPointerException for the test to pass; any
		// failed assertion above raises AssertionError and fails the test instead.
		GPSEngine.lonLat2Mercator(181, 0);
	}

	private void fix(String provider, long afterMillis, double latitude, float accuracy) {
		fix(provider, afterMillis, latitude, accuracy, 30);
	}

	private void fix(String provider, long afterMillis, double latitude, float accuracy,
			double longitude) {
		feed(afterMillis, location(provider, latitude, accuracy, longitude));
	}

	private Location location(String provider, double latitude, float accuracy, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		return location;
	}

	/** Advances the clock, stamps the fix with it and lets LocationManager deliver it. */
	private void feed(long afterMillis, Location location) {
		// Idling the main looper for afterMillis also moves SystemClock, so the stamps of
		// consecutive fixes differ by exactly afterMillis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
		location.setTime(SystemClock.elapsedRealtime());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
