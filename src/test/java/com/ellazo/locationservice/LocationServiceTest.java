/*
 * Runs MainVerticle end to end. It starts DistanceMatrixServer, deploys the verticle once on port
 * 8083 and queries the service discovery registry on the shared Vertx instance. Tests call the
 * HTTP routes with HttpURLConnection, check the JSON replies and status codes, and check the
 * records published for the HTTP endpoint and the event-bus service. A second deployment with its
 * own port and service name checks that undeploying removes its record. Callback APIs are turned
 * into blocking calls through await.
 */
package com.ellazo.locationservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellazo.ms.vertx.util.VerticleDeployHelper;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.servicediscovery.Record;
import io.vertx.servicediscovery.ServiceDiscovery;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LocationServiceTest {

	/**
	 * Fixed mode and arrival time; each test appends the four coordinates.
	 */
	static final String TRAVEL = "/get_estimated_travel_time?travel_mode=driving&arrival_time=1595768400";
	/**
	 * One Vertx instance for every test, so the 8083 deployment from start stays up for all of
	 * them.
	 */
	static Vertx vertx = Vertx.vertx();
	static ServiceDiscovery discovery;

	@BeforeAll
	static void start() throws Exception {
		String stubPort = String.valueOf(URI.create(System.getProperty("google.maps.url")).getPort());
		Class.forName("DistanceMatrixServer").getMethod("main", String[].class).invoke(null, (Object) new String[] { stubPort });
		// The method reference binds to the future returned by deployHelper, so deployment starts
		// before await attaches its handler.
		await(VerticleDeployHelper.deployHelper(vertx, MainVerticle.class.getName())::setHandler);
		discovery = ServiceDiscovery.create(vertx);
	}

	/**
	 * Turns a callback-style call into a blocking one: a failed result is rethrown by get as an
	 * ExecutionException, and no answer within 20 seconds throws a TimeoutException.
	 */
	static <T> T await(Consumer<Handler<AsyncResult<T>>> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		call.accept(ar -> {
			if (ar.succeeded()) {
				result.complete(ar.result());
			} else {
				result.completeExceptionally(ar.cause());
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	static JsonObject get(int port, String path, int status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Asserting the status first gives a clear failure before the body is parsed.
		assertEquals(status, connection.getResponseCode());
		// HttpURLConnection throws on getInputStream for 4xx and 5xx replies, so error bodies are
		// read from the error stream.
		try (Scanner body = new Scanner(status < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8")) {
			// The \A delimiter makes the whole body one token; an empty body makes next throw
			// NoSuchElementException.
			return new JsonObject(body.useDelimiter("\\A").next());
		}
	}

	static JsonObject travel(int port, double startLat, double startLon, double endLat, double endLon) throws Exception {
		JsonObject reply = get(port, TRAVEL + "&start_location_lat=" + startLat + "&start_location_lon=" + startLon
				+ "&end_location_lat=" + endLat + "&end_location_lon=" + endLon, 200);
		assertEquals(true, reply.getBoolean("success"));
		assertTrue(reply.getLong("time_stamp") > 0);
		return reply;
	}

	static List<Record> records(String name) throws Exception {
		return await(h -> discovery.getRecords(r -> name.equals(r.getName()), h));
	}

	static Record record(String name) throws Exception {
		List<Record> records = records(name);
		// Exactly one record is expected, and the name becomes the failure message.
		assertEquals(1, records.size(), name);
		return records.get(0);
	}

	@Test
	void startAnswersHealthAndAnnouncesBothVerticles() throws Exception {
		assertTrue(get(8083, "/health", 200).getLong("time_stamp") > 1500000000L);
		Record http = record("locations");
		assertEquals("http-endpoint", http.getType());
		assertEquals(8083, http.getLocation().getInteger("port"));
		Record service = record("location_service");
		assertEquals("eventbus-service-proxy", service.getType());
		assertEquals("location_service", service.getLocation().getString("endpoint"));
	}

	@Test
	void travelTimeIsComputedForEachPairLatitudeFirst() throws Exception {
		// Coordinates go in latitude first, the order the route reads them; 25236 metres reads as
		// "25.2 km".
		JsonObject colombo = travel(8083, 6.907682, 79.850637, 6.690434, 79.916763);
		assertEquals(25236, colombo.getLong("estimated_travel_distance"));
		assertEquals("25.2 km", colombo.getString("estimated_travel_distance_readable"));
		assertTrue(colombo.getLong("estimated_travel_time") > 0);
		assertFalse(colombo.getString("estimated_travel_time_readable").isEmpty());
		assertEquals(343556, travel(8083, 51.5074, -0.1278, 48.8566, 2.3522).getLong("estimated_travel_distance"));
	}

	@Test
	void badParameterAnswers400WithFault() throws Exception {
		// "north" cannot parse as a number, so the reply is a 400 fault whose error text quotes
		// it.
		JsonObject fault = get(8083, TRAVEL + "&start_location_lat=north&start_location_lon=1&end_location_lat=1&end_location_lon=1", 400);
		assertEquals(false, fault.getBoolean("success"));
		assertTrue(fault.getString("error").contains("north"));
	}

	@Test
	void configuredServiceNameIsWhereTheServiceBindsAndStopUnpublishes() throws Exception {
		// Port 8084 avoids the default deployment's 8083, and the service name sets both the
		// record name and the bus endpoint.
		JsonObject config = new JsonObject().put("http.port", 8084).put("service.name", "eta_service");
		String id = await(VerticleDeployHelper.deployHelper(vertx, new DeploymentOptions().setConfig(config),
				MainVerticle.class.getName())::setHandler);
		assertEquals(25236, travel(8084, 6.907682, 79.850637, 6.690434, 79.916763).getLong("estimated_travel_distance"));
		assertEquals("eta_service", record("eta_service").getLocation().getString("endpoint"));

		// The explicit Void witness is needed because T cannot be inferred from the untyped
		// lambda, so undeploy's handler would not match.
		LocationServiceTest.<Void>await(h -> vertx.undeploy(id, h));
		// Stopping the verticle must unpublish its record, leaving no eta_service entries.
		assertTrue(records("eta_service").isEmpty());
	}
}
