/*
 * Tests LocationServiceUtil's three travel-time calls against the local DistanceMatrixServer,
 * started once on the port taken from the google.maps.url system property. One test checks that
 * the string, model and JSON forms give the same trip. It then switches to a refused key, expects
 * failures, and expects no leftover client threads. The other test captures what the manual Test
 * program prints.
 */
package com.ellazo.google.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.maps.model.DistanceMatrixElement;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LocationServiceUtilTest {

	@BeforeAll
	static void startStandIn() throws Exception {
		String stubPort = String.valueOf(URI.create(System.getProperty("google.maps.url")).getPort());
		Class.forName("DistanceMatrixServer").getMethod("main", String[].class).invoke(null, (Object) new String[] { stubPort });
	}

	@Test
	void callsAnswerTheMatrixAndFailAfterARefusedKeyLeavingNoClientThreads() throws Exception {
		JsonObject matrix = new JsonObject(LocationServiceUtil.getTravelTimeString(6.907682, 79.850637, 6.690434, 79.916763, 1595768400));
		// The raw string keeps the client model's field names, so the distance sits under
		// distance.inMeters.
		assertEquals(25236, matrix.getJsonArray("rows").getJsonObject(0).getJsonArray("elements").getJsonObject(0)
				.getJsonObject("distance").getLong("inMeters"));
		DistanceMatrixElement element = LocationServiceUtil.getTravelTime(51.5074, -0.1278, 48.8566, 2.3522, 1595768400).rows[0].elements[0];
		assertEquals(343556, element.distance.inMeters);
		JsonObject estimate = LocationServiceUtil.getTravelTimeJsonObject(51.5074, -0.1278, 48.8566, 2.3522, 1595768400);
		assertEquals(true, estimate.getBoolean("success"));
		assertEquals(element.duration.inSeconds, estimate.getLong("estimated_travel_time"));
		assertEquals(element.duration.humanReadable, estimate.getString("estimated_travel_time_readable"));
		assertEquals(343556, estimate.getLong("estimated_travel_distance"));
		// 343556 metres is shown as "343.6 km": divided by 1000 and rounded to one decimal.
		assertEquals("343.6 km", estimate.getString("estimated_travel_distance_readable"));

		// The finally restores the key from the google.api.key property, so a failed assertion
		// does not leave later calls on the refused key.
		LocationServiceUtil.loadConfig("refused-key");
		try {
			// With a refused key only the string form reports the error text; the model and JSON
			// forms return null.
			assertTrue(new JsonObject(LocationServiceUtil.getTravelTimeString(1, 2, 3, 4, 5)).getString("error").contains("API key"));
			assertNull(LocationServiceUtil.getTravelTime(1, 2, 3, 4, 5));
			assertNull(LocationServiceUtil.getTravelTimeJsonObject(1, 2, 3, 4, 5));
		} finally {
			LocationServiceUtil.loadConfig(System.getProperty("google.api.key"));
		}
		// Polls every 50 ms for up to 5000 ms, at most about 100 checks, so threads that end
		// shortly after the calls do not fail the count.
		long deadline = System.currentTimeMillis() + 5000;
		while (clientThreads() > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(0, clientThreads());
	}

	private static long clientThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("RateLimitExecutorDelayThread")).count();
	}

	@Test
	void manualCheckPrintsTheMatrixAndTheTravelSeconds() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is restored in finally even if main throws, so later output is not lost.
		System.setOut(new PrintStream(printed, true));
		try {
			com.ellazo.google.services.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break; the first line must be the matrix string and the second the
		// travel seconds.
		String[] lines = printed.toString().trim().split("\\R");
		long seconds = LocationServiceUtil.getTravelTime(6.907682, 79.850637, 6.690434, 79.916763, 1595768400).rows[0].elements[0].duration.inSeconds;
		assertEquals(LocationServiceUtil.getTravelTimeString(6.907682, 79.850637, 6.690434, 79.916763, 1595768400), lines[0]);
		assertEquals(String.valueOf(seconds), lines[1]);
	}
}
