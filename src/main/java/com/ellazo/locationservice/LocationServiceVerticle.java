/*
 * Binds LocationServiceImpl to the event bus at the service.name address and publishes an
 * eventbus-service-proxy record so that clients can find it through service discovery. start
 * creates the discovery client, binds the service, publishes, and completes its promise without
 * waiting for the publish result. stop unpublishes through the record that publishService stored,
 * then closes discovery.
 */
package com.ellazo.locationservice;

import com.ellazo.services.locationservice.ILocationService;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.servicediscovery.Record;
import io.vertx.servicediscovery.ServiceDiscovery;
import io.vertx.servicediscovery.ServiceDiscoveryOptions;
import io.vertx.servicediscovery.docker.DockerLinksServiceImporter;
import io.vertx.serviceproxy.ServiceBinder;

public class LocationServiceVerticle extends AbstractVerticle {
	Logger logger = LoggerFactory.getLogger(LocationServiceVerticle.class.getName());
	ServiceDiscovery discovery;
	Record record;

	@Override
	public void start(Promise<Void> startPromise) throws Exception {

		try {
			String adressDefault = "location_service";
			String serviceName = config().getString("service.name", "location_service");
			// The value is read but unused; the service binds at service.name, where the HTTP
			// verticle's proxy sends its requests.
			config().getString("service.address", adressDefault);
			final String discoveryAnounceAddress = config().getString("discovery.address", "cueme-services");
			final String discoveryName = config().getString("discovery.name", "cueme");

			// Uses the same discovery settings as the HTTP verticle, so both records go to the
			// same announce address and discovery name.
			discovery = ServiceDiscovery.create(vertx,
					new ServiceDiscoveryOptions().setAnnounceAddress(discoveryAnounceAddress).setName(discoveryName)
							.setBackendConfiguration(config()))
					.registerServiceImporter(new DockerLinksServiceImporter(), new JsonObject());

			ILocationService service = new LocationServiceImpl(config(), vertx);

			// This binding address must equal the address that the HTTP verticle's proxy uses;
			// both read service.name with the same default.
			new ServiceBinder(vertx).setAddress(serviceName).register(ILocationService.class, service);

			System.out.println("The Prediction service is deployed");
			publishService(serviceName, serviceName);
			// Completes before the publish callback runs, so a failed publish is only logged and
			// does not fail deployment.
			startPromise.complete();
		} catch (Exception ex) {
			startPromise.fail(ex);
		}

	}

	@Override
	public void stop(Promise<Void> stopPromise) throws Exception {

		try {
			logger.info("Stopping prediction engine..");
			// Creates a default client when start failed early, so close below always has an
			// object to act on.
			if (discovery == null) {
				discovery = ServiceDiscovery.create(vertx);
			}

			if (discovery != null && record != null) {
				discovery.unpublish(record.getRegistration(), ar -> {
					if (ar.succeeded()) {
						logger.info("Stopping prediction engine service done");
					}
					discovery.close();
				});
			} else {
				discovery.close();
			}
			logger.info("Service stopped...bye!");

		} catch (Exception ex) {
			logger.info("HTTP service (api-gateway) stop error");
		}
		// Completes immediately, without waiting for the async unpublish and close.
		stopPromise.complete();
	}
	
	
	/**
	 * Builds the record with the event bus address as its endpoint and stores it in record so that
	 * stop can unpublish it.
	 */
	protected void publishService(String address, String name) {
		record = new Record()
				.setType("eventbus-service-proxy")
				.setLocation(new JsonObject().put("endpoint", address))
				.setName(name)
				.setMetadata(new JsonObject().put("service.name", name));
		discovery.publish(record, ar -> {
			if (ar.succeeded()) {
				logger.info("\"" + record.getName() + "\" successfully published!");
			}else {
				logger.info("\"" + record.getName() + "\" publish failed.");
			}
		});
	}
	
}
