/*
 * Implements ILocationService by running the blocking Google Distance Matrix call on a Vert.x
 * worker thread and answering with a JsonObject summary. getEstimatedTime wraps getEstimatedTime_
 * in executeBlocking. getEstimatedTime_ does the request synchronously and returns a future that
 * is already complete. That future's result or failure is passed straight to the caller's handler.
 */
package com.ellazo.locationservice;

import com.google.maps.model.DistanceMatrix;
import com.ellazo.google.services.LocationServiceUtil;
import com.ellazo.services.locationservice.ILocationService;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

public class LocationServiceImpl implements ILocationService {


	JsonObject config;
	Vertx vertx;

	
	
	public LocationServiceImpl(JsonObject config, Vertx vertx) {
		this.config = config;
		this.vertx = vertx;
	}
	

	@Override
	public void getEstimatedTime(
			double start_location_lon,
			double start_location_lat, 
			double end_location_lon,
			double end_location_lat,
			String travelMode,
			long arrival_time,
			Handler<AsyncResult<JsonObject>> handler) {
		
		
		// executeBlocking keeps the blocking await inside LocationServiceUtil off the event loop;
		// the worker future is completed only after the caller's handler has been called, and the
		// final callback just logs.
		vertx.<String>executeBlocking(future -> {
			
			Future<JsonObject> req = getEstimatedTime_(start_location_lon, start_location_lat, end_location_lon, end_location_lat, travelMode, arrival_time, config);

			// The returned future is already complete, so this handler runs at once on the worker
			// thread.
			req.setHandler(ar -> {
				if (ar.failed()) {
					// handle the failure
					System.out.println("Something bad happened");
					ar.cause().printStackTrace();
					handler.handle(Future.failedFuture(ar.cause()));
					future.complete();

				} else {
					// ar.succeeded() is true, handle the result
					System.out.println("Result: " + ar.result());
					handler.handle(Future.succeededFuture(ar.result()));
					future.complete();
				}
			});
			
			
			
		}, res -> {
			System.out.println("The location service method executed");
		});
		
		
	}

	private Future<JsonObject> getEstimatedTime_(
			double start_location_lon,
			double start_location_lat,
			double end_location_lon,
			double end_location_lat,
			String travelMode,
			long arrival_time,
			JsonObject config) {

		Promise<JsonObject> promise = Promise.promise();

		try {

			long estimatedTravelTime = 0;
			System.out.println("before google service location Service ..................................");
			System.out.println("sLon ................" + start_location_lon);
			System.out.println("sLat ................" + start_location_lat);
			System.out.println("eLon ................" + end_location_lon);
			System.out.println("eLat ................" + end_location_lat);
			System.out.println("arrivalTime ................" + arrival_time);
			// Latitude is passed before longitude here because LocationServiceUtil takes each
			// point as latitude, then longitude.
			DistanceMatrix matrix = LocationServiceUtil.getTravelTime(start_location_lat, start_location_lon,
					end_location_lat, end_location_lon, arrival_time);
			System.out.println("Result from google service");
			System.out.println(Json.encode(matrix));
			String durationHumanReadable = "";
			long distanceInMeters = 0;
			String distanceHumanReadable = "";

			// If getTravelTime returned null after a failed request, these reads throw and are
			// caught. The reply then still has success true, with -1 for time and distance and
			// empty readable strings.
			try {
				estimatedTravelTime = matrix.rows[0].elements[0].duration.inSeconds;
				durationHumanReadable = matrix.rows[0].elements[0].duration.humanReadable;
				distanceInMeters = matrix.rows[0].elements[0].distance.inMeters;
				distanceHumanReadable = matrix.rows[0].elements[0].distance.humanReadable;
			} catch (Exception e) {
				estimatedTravelTime = -1;
				distanceInMeters = -1;
			}

			JsonObject obj = new JsonObject().put("success", true)
					.put("estimated_travel_time", estimatedTravelTime)
					.put("estimated_travel_time_readable", durationHumanReadable)
					.put("estimated_travel_distance", distanceInMeters)
					.put("estimated_travel_distance_readable", distanceHumanReadable);


			promise.complete(obj);
		} catch (Exception ex) {
			// Reached only by exceptions outside the inner try; the caller then receives a failed
			// result.
			promise.fail(ex);
		}

		return promise.future();
	}

}
