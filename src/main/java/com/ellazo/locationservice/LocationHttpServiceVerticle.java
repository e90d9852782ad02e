/*
 * Serves an HTTP API for travel-time estimates and a health check, and advertises itself through
 * Vert.x service discovery. start reads config, creates the discovery client, and builds a router
 * with logging, CORS and body handling. Only after the server is listening does it publish an HTTP
 * endpoint record and complete the start promise. Travel-time requests are parsed from query
 * parameters and sent over the event bus through an ILocationService proxy at the service.name
 * address. The async reply gets a time_stamp before it is written out. stop unpublishes the record
 * that publishHttpEndpoint stored.
 */
package com.ellazo.locationservice;

import com.ellazo.exceptions.ServerFailedException;
import com.ellazo.ms.vertx.util.ResponseBuilderUtil;
import com.ellazo.services.locationservice.ILocationService;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.LoggerHandler;
import io.vertx.servicediscovery.Record;
import io.vertx.servicediscovery.ServiceDiscovery;
import io.vertx.servicediscovery.ServiceDiscoveryOptions;
import io.vertx.servicediscovery.docker.DockerLinksServiceImporter;
import io.vertx.servicediscovery.types.HttpEndpoint;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

public class LocationHttpServiceVerticle extends AbstractVerticle {
	Logger logger = LoggerFactory.getLogger(LocationHttpServiceVerticle.class.getName());
	ServiceDiscovery discovery;
	Record record;
	ILocationService lService;

	@Override
	public void start(Promise<Void> startPromise) throws Exception {
		
		try {
			
			// The server listens on http.port, while the published record advertises service.host
			// and service.port, so the listen port and the advertised port are set separately.
			int port = config().getInteger("http.port", 8083);
			config().getString("app.version", "v1.0");

			


				String discoveryAnounceAddress = config().getString("discovery.address", "cueme-services");
				String discoveryName = config().getString("discovery.name", "cueme");
				config().getString("service.host", "localhost");
				config().getInteger("service.port", 8083).intValue();
				logger.info("######################## " + config());

				// The discovery client announces on discovery.address, passes the whole verticle
				// config as backend configuration, and registers the Docker links importer.
				discovery = ServiceDiscovery.create(vertx,
						new ServiceDiscoveryOptions().setAnnounceAddress(discoveryAnounceAddress).setName(discoveryName)
								.setBackendConfiguration(config()))
						.registerServiceImporter(new DockerLinksServiceImporter(), new JsonObject());
			

			

			Router router = Router.router(vertx);

			// Registered first so that every request is logged, including CORS preflights and
			// failed requests.
			router.route().handler(LoggerHandler.create());

			Set<String> allowedHeaders = new HashSet<>();
			allowedHeaders.add("x-requested-with");
			allowedHeaders.add("Access-Control-Allow-Origin");
			allowedHeaders.add("origin");
			allowedHeaders.add("Content-Type");
			allowedHeaders.add("accept");
			allowedHeaders.add("X-PINGARUNER");
			allowedHeaders.add("Authorization");

			Set<HttpMethod> allowedMethods = new HashSet<>();
			allowedMethods.add(HttpMethod.GET);
			allowedMethods.add(HttpMethod.POST);
			allowedMethods.add(HttpMethod.OPTIONS);
			allowedMethods.add(HttpMethod.DELETE);
			allowedMethods.add(HttpMethod.PATCH);
			allowedMethods.add(HttpMethod.PUT);

			// Allows any origin with the listed headers and methods; because it runs before the
			// GET routes, preflight OPTIONS requests are answered here.
			router.route().handler(CorsHandler.create("*").allowedHeaders(allowedHeaders).allowedMethods(allowedMethods));
			router.route().handler(BodyHandler.create());

			router.get("/health").handler(ctx -> handleHealth(ctx));
			router.get("/get_estimated_travel_time").handler(ctx -> handleEstimatedTravelTime(ctx));

			// Publishing waits for a successful listen, so the service is not advertised at an
			// address where nothing is listening.
			vertx.createHttpServer().requestHandler(router).listen(port, http -> {
				if (http.succeeded()) {
					logger.info("HTTP server started on  port:" + port);
					String sHost = config().getString("service.host", "localhost");
					int sPort = config().getInteger("service.port", 8083);
					String serviceName = "locations";
					String serviceRoot = "/";
					String apiName = "locations";
					logger.info("Publishing services.." + sHost + " " + sPort);
					publishHttpEndpoint(sHost, sPort, serviceName, serviceRoot, apiName);
					startPromise.complete();
				} else {
					// On failure nothing is published, so record stays null and stop takes the
					// plain close path.
					startPromise.fail(http.cause());
					logger.info("HTTP server failed on port:" + port);
				}
			});

		} catch (Exception ex) {
			// Catches exceptions thrown while setting up; failures from the listen itself arrive
			// in the callback above.
			startPromise.fail(ex);
		}
	}

	@Override
	public void stop(Promise<Void> stopPromise) throws Exception {
		try {
			logger.info("Stopping location_service..");

			// If start failed before discovery was created, a default client is made so that close
			// always has an object to act on.
			if (discovery == null) {
				discovery = ServiceDiscovery.create(vertx);
			}

			if (discovery != null && record != null) {
				// Unpublish is asynchronous, so discovery is closed only once it has finished.
				discovery.unpublish(record.getRegistration(), ar -> {
					if (ar.succeeded()) {
						logger.info("Stopping location_service service done");
					}
					discovery.close();
				});
			} else {
				discovery.close();
			}
			logger.info("Service stopped...bye!");

		} catch (Exception ex) {
			logger.info("HTTP service (location_service) stop error");
		}
		// The promise completes at once and does not wait for the async unpublish and close to
		// finish.
		stopPromise.complete();
	}

	private void publishHttpEndpoint(String serviceHost, int servicePort, String serviceName, String serviceRoot,
			String apiName) {
		// The record is kept in a field because stop needs its registration id to unpublish.
		record = HttpEndpoint.createRecord(serviceName, serviceHost, servicePort, serviceRoot,
				new JsonObject().put("api.name", apiName));
		discovery.publish(record, ar -> {
			if (ar.succeeded()) {
				logger.info("\"" + record.getName() + "\" successfully published!");

			} else {
				logger.error("publishing micro service api failed. name: " + apiName);
			}

		});
	}

	/**
	 * Replies with {"time_stamp": current epoch seconds}; any exception while building the reply
	 * becomes a 400 with a fault body.
	 */
	public void handleHealth(RoutingContext ctx) {
		try {

			JsonObject o = new JsonObject();
			o.put("time_stamp", Instant.now().getEpochSecond());
			HttpServerResponse response = ctx.response();
			response.putHeader("content-type", "application/json").end(o.encodePrettily());
		} catch (Exception e) {
			ServerFailedException ex = new ServerFailedException(e.getMessage());
			ctx.response().setStatusCode(400).putHeader("content-type", "application/json")
					.end(ResponseBuilderUtil.getFaultResponseContent(ex).encode());
		}
	}

	private void apiVersion(RoutingContext context) {
		context.response().end(new JsonObject().put("version", "v1").encodePrettily());
	}

	/**
	 * Parses four coordinates and arrival_time from query parameters; a missing parameter makes
	 * parseDouble throw NullPointerException, and a value such as arrival_time=abc makes parseLong
	 * throw NumberFormatException. Both are caught below and return a 400. travel_mode is
	 * forwarded as given, and may be null.
	 */
	public void handleEstimatedTravelTime(RoutingContext ctx) {
		try {

			String start_location_lon = ctx.request().getParam("start_location_lon");
			String start_location_lat = ctx.request().getParam("start_location_lat");
			String end_location_lon = ctx.request().getParam("end_location_lon");
			String end_location_lat = ctx.request().getParam("end_location_lat");
			String travel_mode = ctx.request().getParam("travel_mode");
			String arrival_time = ctx.request().getParam("arrival_time");

			// A proxy is created on every request and overwrites the lService field; it targets
			// the address that LocationServiceVerticle binds under the same service.name key.
			lService = ILocationService.createProxy(vertx, config().getString("service.name", "location_service"));
			double sLon = Double.parseDouble(start_location_lon);
			double sLat = Double.parseDouble(start_location_lat);
			double eLon = Double.parseDouble(end_location_lon);
			double eLat = Double.parseDouble(end_location_lat);
			long arrivalTime = Long.parseLong(arrival_time);

			// Arguments go in longitude-then-latitude order, matching the parameter order of the
			// service interface.
			lService.getEstimatedTime(sLon, sLat, eLon, eLat, travel_mode, arrivalTime, ar -> {
				if (ar.failed()) {
					System.err.println("Cannot get service result!" + ar.cause());
					ServerFailedException ex = new ServerFailedException(ar.cause().getMessage());
					ctx.response().setStatusCode(400).putHeader("content-type", "application/json")
							.end(ResponseBuilderUtil.getFaultResponseContent(ex).encode());

				} else {
					System.out.println("My first result is a " + ar.result() + " ....");
					// The service's summary object is changed in place by adding time_stamp, so
					// the client receives success, the travel time and distance fields, and the
					// time of the reply.
					JsonObject o = ar.result();

					o.put("time_stamp", Instant.now().getEpochSecond());
					HttpServerResponse response = ctx.response();
					response.putHeader("content-type", "application/json").end(o.encodePrettily());

				}

			});

		} catch (Exception e) {
			ServerFailedException ex = new ServerFailedException(e.getMessage());
			ctx.response().setStatusCode(400).putHeader("content-type", "application/json")
					.end(ResponseBuilderUtil.getFaultResponseContent(ex).encode());
		}
	}

}
