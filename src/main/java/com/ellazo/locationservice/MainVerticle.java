/*
 * Deploys the HTTP verticle and the event-bus service verticle with this verticle's own config. It
 * completes start only when both deployments succeed, and otherwise fails with the cause that
 * CompositeFuture.all reports.
 */
package com.ellazo.locationservice;

import com.ellazo.ms.vertx.util.VerticleDeployHelper;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Promise;

public class MainVerticle extends AbstractVerticle {

	@Override
	public void start(Promise<Void> promise) {
		System.out.println(config());
		DeploymentOptions options = new DeploymentOptions().setConfig(config());
		CompositeFuture.all(
				VerticleDeployHelper.deployHelper(vertx, options, LocationHttpServiceVerticle.class.getName()),
				VerticleDeployHelper.deployHelper(vertx, options, LocationServiceVerticle.class.getName())
				)
				.setHandler(ar -> {
					if (ar.succeeded()) {
						promise.complete();
					} else {
						promise.fail(ar.cause());
					}
				});
	}
}
