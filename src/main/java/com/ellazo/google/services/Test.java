/*
 * Prints the JSON string result for one fixed route, then prints the typed result's first duration
 * in seconds.
 */
package com.ellazo.google.services;

import com.google.maps.model.DistanceMatrix;

public class Test {

	public static void main(String[] args) {

		System.out.println(LocationServiceUtil.getTravelTimeString(6.907682, 79.850637, 6.690434, 79.916763, 1595768400));
		DistanceMatrix matrix = LocationServiceUtil.getTravelTime(6.907682, 79.850637, 6.690434, 79.916763, 1595768400);
		System.out.println(matrix.rows[0].elements[0].duration.inSeconds);

	}
}
