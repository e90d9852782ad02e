/*
 * Holds one error message, serialized by Gson as an error field.
 */
package com.ellazo.google.services;

public class LocationErrorDO {

	String error;
}
