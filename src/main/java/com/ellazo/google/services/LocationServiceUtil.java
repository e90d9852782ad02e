/*
 * Wraps the Google Maps Distance Matrix API for a single driving route from one origin to one
 * destination with a given arrival time. The three public methods send the same request and differ
 * in what they return and how they fail: a JSON string with an error object on failure, a typed
 * DistanceMatrix with null on failure, or a Vert.x JsonObject summary with null on failure. Each
 * call builds its own GeoApiContext from the static apiKey and baseUrl and shuts it down in
 * finally. loadConfig changes the shared key for every later call.
 */
package com.ellazo.google.services;

import com.google.gson.Gson;
import com.google.maps.DistanceMatrixApi;
import com.google.maps.DistanceMatrixApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocationServiceUtil {

	/**
	 * Used by every request; starts as the google.api.key system property, and loadConfig replaces it.
	 */
	private static String apiKey = System.getProperty("google.api.key", "YOUR_GOOGLE_MAPS_API_KEY");

	/**
	 * Read once from the google.maps.url system property and passed as baseUrlOverride, so every
	 * request can be pointed at another host without changing code.
	 */
	private static String baseUrl = System.getProperty("google.maps.url", "https://maps.googleapis.com");

	/**
	 * Only contexts built after this call use the new key; a request already in flight keeps the
	 * key its context was built with.
	 */
	public static void loadConfig(String key) {
		apiKey = key;
	}

	/**
	 * Returns Gson's JSON of the whole DistanceMatrix, or {"error": message} when the request
	 * throws, so callers always get a string.
	 */
	public static String getTravelTimeString(double OriginLocationLat, double OriginLocationLon, double DestinationLocationLat,
			double DestinationLocationLon, long ArrivalTime) {
		GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
		DistanceMatrixApiRequest request = DistanceMatrixApi.newRequest(context);
		request.origins(new LatLng(OriginLocationLat, OriginLocationLon));
		request.destinations(new LatLng(DestinationLocationLat, DestinationLocationLon));
		request.mode(TravelMode.DRIVING);
		// ArrivalTime is read as whole seconds since the Unix epoch, not milliseconds.
		request.arrivalTime(Instant.ofEpochSecond(ArrivalTime));
		DistanceMatrix matrix;
		try {
			// await blocks the calling thread until the API answers or the call fails.
			matrix = request.await();
			return new Gson().toJson(matrix);
		} catch (Exception e) {
			LocationErrorDO error = new LocationErrorDO();
			error.error = e.getMessage();
			return new Gson().toJson(error);
		} finally {
			// Runs on the success path and the error path, so each call's context is shut down
			// before returning.
			context.shutdown();
		}
	}

	/**
	 * Same request as getTravelTimeString, but it returns the typed result; on any failure it logs
	 * the message at SEVERE and returns null, so callers must check for null.
	 */
	public static DistanceMatrix getTravelTime(double OriginLocationLat, double OriginLocationLon, double DestinationLocationLat,
			double DestinationLocationLon, long ArrivalTime) {
		GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
		DistanceMatrixApiRequest request = DistanceMatrixApi.newRequest(context);
		request.origins(new LatLng(OriginLocationLat, OriginLocationLon));
		request.destinations(new LatLng(DestinationLocationLat, DestinationLocationLon));
		request.mode(TravelMode.DRIVING);
		request.arrivalTime(Instant.ofEpochSecond(ArrivalTime));
		DistanceMatrix matrix;
		try {
			matrix = request.await();

			return matrix;
		} catch (Exception e) {
			Logger.getGlobal().log(Level.SEVERE, e.getMessage());
			return null;
		} finally {
			context.shutdown();
		}
	}

	public static JsonObject getTravelTimeJsonObject(double OriginLocationLat, double OriginLocationLon, double DestinationLocationLat,
			double DestinationLocationLon, long ArrivalTime) {
		GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
		DistanceMatrixApiRequest request = DistanceMatrixApi.newRequest(context);
		request.origins(new LatLng(OriginLocationLat, OriginLocationLon));
		request.destinations(new LatLng(DestinationLocationLat, DestinationLocationLon));
		request.mode(TravelMode.DRIVING);
		request.arrivalTime(Instant.ofEpochSecond(ArrivalTime));
		DistanceMatrix matrix;
		try {
			matrix = request.await();
			long estimatedTravelTime = 0;
			String durationHumanReadable = "";
			long distanceInMeters = 0;
			String distanceHumanReadable = "";
			try {
				// Only the first row and element are read, which is the whole result for one
				// origin and one destination.
				estimatedTravelTime = matrix.rows[0].elements[0].duration.inSeconds;
				durationHumanReadable = matrix.rows[0].elements[0].duration.humanReadable;
				distanceInMeters = matrix.rows[0].elements[0].distance.inMeters;
				distanceHumanReadable = matrix.rows[0].elements[0].distance.humanReadable;
			} catch (Exception e) {
				// -1 marks a time or distance that could not be read, for example when rows is
				// empty and index 0 throws; the readable strings then stay empty.
				estimatedTravelTime = -1;
				distanceInMeters = -1;
			}

			JsonObject obj = new JsonObject()
					.put("success", true)
					.put("estimated_travel_time", estimatedTravelTime)
					.put("estimated_travel_time_readable", durationHumanReadable)
					.put("estimated_travel_distance", distanceInMeters)
					.put("estimated_travel_distance_readable", distanceHumanReadable);
			return obj;
		} catch (Exception e) {

			LocationErrorDO error = new LocationErrorDO();
			error.error = e.getMessage();
			return null;
		} finally {
			context.shutdown();
		}

	}

}
