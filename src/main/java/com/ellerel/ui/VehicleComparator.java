/*
 * Sorts vehicles by ascending status code, except that idle and ignition-on swap places, which
 * gives the order idle, ignition on, ignition off, no GPS signal, no connection.
 */
package com.ellerel.ui;

import java.util.Comparator;

/**
 * Compare two vehicles by status, ordering moving vehicles before idle ones.
 */
public class VehicleComparator implements Comparator<Vehicle> {

	@Override
	public int compare(Vehicle lhs, Vehicle rhs) {
		int lStatus = lhs.getStatus();
		int rStatus = rhs.getStatus();
		if ( lStatus == Vehicle.VEHICLE_IGNITION_ON && rStatus == Vehicle.VEHICLE_IDLE ) {
			lStatus = Vehicle.VEHICLE_IDLE;
			rStatus = Vehicle.VEHICLE_IGNITION_ON;
		} else if ( lStatus == Vehicle.VEHICLE_IDLE && rStatus == Vehicle.VEHICLE_IGNITION_ON ) {
			lStatus = Vehicle.VEHICLE_IGNITION_ON;
			rStatus = Vehicle.VEHICLE_IDLE;
		}
		// Example: ignition on (0) against idle (1) becomes 1 - 0 = 1, so the idle vehicle sorts
		// first.
		return lStatus - rStatus;
	}
}
