/*
 * Declares the event-bus service contract for travel-time and distance estimates, with a static
 * factory for a client proxy bound to an address.
 */
package com.ellazo.services.locationservice;

import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.codegen.annotations.VertxGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

/**
 * The event-bus service that estimates travel time and distance between two points.
 */
@ProxyGen
@VertxGen
public interface ILocationService {

	/**
	 * Returns a proxy that sends each call as an event-bus message to address.
	 */
	static ILocationService createProxy(Vertx vertx, String address) {
		return new ILocationServiceVertxEBProxy(vertx, address);
	}

	/**
	 * Each point takes longitude before latitude; the result arrives later through handler.
	 */
	void getEstimatedTime(double start_location_lon, double start_location_lat, double end_location_lon,
			double end_location_lat, String travelMode, long arrival_time, Handler<AsyncResult<JsonObject>> handler);
}
