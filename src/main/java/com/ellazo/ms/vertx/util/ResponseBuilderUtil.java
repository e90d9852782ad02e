package com.ellazo.ms.vertx.util;

import io.vertx.core.json.JsonObject;

public class ResponseBuilderUtil {

	/**
	 * The body of a fault reply: success false and the message under "error".
	 */
	public static JsonObject getFaultResponseContent(Exception ex) {
		// A null message still writes the error key, with a null value.
		return new JsonObject().put("success", false).put("error", ex.getMessage());
	}
}
