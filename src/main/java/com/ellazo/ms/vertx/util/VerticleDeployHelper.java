package com.ellazo.ms.vertx.util;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

public class VerticleDeployHelper {

	public static Future<String> deployHelper(Vertx vertx, String name) {
		return deployHelper(vertx, new DeploymentOptions(), name);
	}

	/**
	 * Deploys the named verticle and prints why when it fails; the returned future fails then too.
	 */
	public static Future<String> deployHelper(Vertx vertx, DeploymentOptions options, String name) {
		Promise<String> promise = Promise.promise();
		// The promise serves as the completion handler, so its future resolves with the deployment
		// id.
		vertx.deployVerticle(name, options, promise);
		// onFailure gives back the same future, so callers still see the failure after the trace
		// prints.
		return promise.future().onFailure(Throwable::printStackTrace);
	}
}
