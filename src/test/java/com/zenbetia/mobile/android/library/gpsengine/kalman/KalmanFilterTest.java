/*
 * Walks the filter through reset, predict and update, checking each estimate against the matrices
 * worked by hand in the comments.
 */
package com.zenbetia.mobile.android.library.gpsengine.kalman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KalmanFilterTest {
	@Test
	public void predictAndUpdateFollowTheModel() {
		KalmanFilter filter = new KalmanFilter(2);
		filter.reset(10, 2);
		assertEquals(2, filter.getUncertainty(), 1e-12);
		// P = [1, 2; 2, 4]: after predict, F P Fᵀ + Q = [10, 8; 8, 8]
		filter.predict();
		assertEquals(10, filter.getDistance(), 1e-12);
		// s = 10 + 10, so the distance moves halfway; the velocity takes 8 / 20 of the innovation
		filter.update(20, Math.sqrt(10));
		assertEquals(15, filter.getDistance(), 1e-12);
		assertEquals(Math.sqrt(8 - 0.4 * 8), filter.getUncertainty(), 1e-12);
		filter.predict();
		// The update left a velocity of 0.4 × (20 − 10) = 4, so one predict moves the distance
		// from 15 to 19.
		assertEquals(15 + 4, filter.getDistance(), 1e-12);

		// an exact measurement is taken as it is
		filter.update(30, 0);
		assertEquals(30, filter.getDistance(), 1e-12);
	}
}
