/*
 * Starts a Vert.x instance and passes MainVerticle's class name to
 * VerticleDeployHelper.deployHelper, which deploys the service's verticles.
 */
package com.ellazo.locationservice;

import com.hazelcast.config.Config;
import com.ellazo.ms.vertx.util.VerticleDeployHelper;

import io.vertx.core.Vertx;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

public class Application {

	public static void main(String[] args) {
		Vertx vertx = Vertx.vertx();

		Config hazelcastConfig = new Config();
		new HazelcastClusterManager(hazelcastConfig);
		VerticleDeployHelper.deployHelper(vertx, MainVerticle.class.getName());
	}
}
