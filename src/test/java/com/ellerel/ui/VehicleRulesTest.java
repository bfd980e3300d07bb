/*
 * Plain JUnit tests, with no Android runner, of how Vehicles parses vehicles and states, derives
 * each status, matches inputs and positions, and locks during a reload. They also check the order
 * VehicleComparator gives. Helpers write JSON with single quotes and swap them for double quotes.
 */
package com.ellerel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VehicleRulesTest {
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty list of
	 * listener messages.
	 */
	private final List<String> errors = new ArrayList<String>();

	private Vehicles load(String vehicles) {
		Vehicles result = new Vehicles();
		result.setVehiclesListener(errors::add);
		// Only the array is given by each test. It is wrapped in the vehicles object and its
		// single quotes become double quotes.
		result.loadVehiclesContent("{\"vehicles\":[" + vehicles.replace('\'', '"') + "]}", 0);
		return result;
	}

	private static String vehicle(int id, String interpretations) {
		return "{'vehicleId':" + id + ",'name':'v" + id + "','interpretations':" + interpretations + "}";
	}

	private static String ign(int id) {
		return "{'key':'IGN','maxValue':1,'type':'digital','vehicleId':" + id + "}";
	}

	private static String state(int id, double speed, boolean valid, String inputValue) {
		// Every state is at 59.4, 24.7. inputValue is raw JSON, either one object or an array, and
		// null leaves out inputValues altogether.
		return ("{'vehicleId':" + id + ",'acquired':1,'latitude':59.4,'longitude':24.7,'speed':" + speed
				+ ",'odometer':5,'currentDistance':1.5,'valid':" + valid
				+ (inputValue == null ? "" : ",'inputValues':{'inputValue':" + inputValue + "}") + "}").replace('\'', '"');
	}

	private static void update(Vehicles vehicles, String... states) {
		vehicles.updateLocations("{\"states\":[" + String.join(",", states) + "]}");
	}

	@Test
	public void statusComesFromIgnitionSpeedAndValidity() {
		Vehicles vehicles = load(vehicle(1, ign(1)) + "," + vehicle(2, ign(2)) + "," + vehicle(3, ign(3)) + ","
				+ vehicle(4, ign(4)) + "," + vehicle(5, "[]"));
		String on = "{\"key\":\"IGN\",\"value\":\"1\"}";
		// Vehicle 1 has ignition on at speed 12.5 and is ignition-on. Vehicle 2 has ignition on at
		// speed 0 and is idle. Vehicle 3 reports IGN 0 at speed 30 and is ignition-off. Vehicle 4
		// has an invalid fix and is GPS-no-signal despite ignition on. Vehicle 5 has no
		// interpretations or inputs and counts as no connection.
		update(vehicles, state(1, 12.5, true, on), state(2, 0, true, on),
				state(3, 30, true, "{\"key\":\"IGN\",\"value\":\"0\"}"), state(4, 12, false, on), state(5, 40, true, null));
		int[] expected = { Vehicle.VEHICLE_IGNITION_ON, Vehicle.VEHICLE_IDLE, Vehicle.VEHICLE_IGNITION_OFF,
				Vehicle.VEHICLE_GPS_NO_SIGNAL, Vehicle.VEHICLE_NO_CONNECTION };
		for (int id = 1; id <= 5; id++) {
			assertEquals("vehicle " + id, expected[id - 1], vehicles.getVehicleById(id).getStatus());
		}
		// The speed 12.5 is reported as 13.
		assertEquals(13, vehicles.getVehicleById(1).getSpeed());
	}

	@Test
	public void interpretationsAndInputValuesAsObjectOrArray() {
		String din = "{'key':'DIN1','maxValue':1,'type':'digital','vehicleId':1}";
		Vehicles vehicles = load(vehicle(1, "[" + ign(1) + "," + din + "]") + "," + vehicle(2, ign(2)));
		update(vehicles,
				state(1, 5, true, "[{\"key\":\"ign\",\"value\":\"1\"},{\"key\":\"DIN1\",\"value\":\"0\"},{\"key\":\"X\",\"value\":\"7\"}]"),
				state(2, 5, true, "{\"key\":\"IGN\",\"value\":\"1\"}"));
		Vehicle first = vehicles.getVehicleById(1);
		assertEquals(2, first.getInputs().size());
		assertEquals("1", first.getInputByKey("IGN").getValue());
		assertEquals("0", first.getInputByKey("din1").getValue());
		assertNull(first.getInputByKey("X"));
		assertEquals("1", vehicles.getVehicleById(2).getInputByKey("IGN").getValue());
	}

	@Test
	public void unknownStatesIgnoredAndBrokenVehiclesSkipped() {
		// Entry two has no vehicleId, and entry three's IGN lacks maxValue and type. Both are
		// skipped with one error each, while entry four's empty interpretations are accepted.
		Vehicles vehicles = load(vehicle(1, ign(1)) + ",{'name':'no id'}," + vehicle(3, "{'key':'IGN','vehicleId':3}")
				+ "," + vehicle(4, "[]"));
		assertEquals(2, vehicles.getVehicleObjects().size());
		assertEquals(Arrays.asList("unable to parse vehicle", "unable to parse vehicle"), errors);
		// The state for unknown vehicle 99 is skipped without an error, and vehicle 4 still gets
		// its position.
		update(vehicles, state(99, 5, true, null), state(4, 5, true, null));
		assertEquals(59.4, vehicles.getVehicleById(4).getLatitude(), 0);
		assertEquals(2, errors.size());
	}

	@Test
	public void positionMatchesToSixDecimals() {
		Vehicles vehicles = load(vehicle(1, "[]"));
		vehicles.updateLocations("{\"states\":[{\"vehicleId\":1,\"acquired\":1,\"latitude\":54.6872341,"
				+ "\"longitude\":25.2797,\"speed\":0,\"odometer\":0,\"currentDistance\":0,\"valid\":true}]}");
		// 54.6872341 and 54.6872338 both round to 54.687234 at six decimals, so they match.
		// 54.687235 does not.
		assertEquals(1, vehicles.getVehicleByPosition(54.6872338, 25.2797).getId());
		assertNull(vehicles.getVehicleByPosition(54.687235, 25.2797));
	}

	@Test
	public void comparatorPutsIdleFirstThenByStatus() {
		List<Vehicle> list = new ArrayList<Vehicle>();
		for (int status : new int[] { 4, 0, 3, 1, 2 }) {
			Vehicle vehicle = new Vehicle();
			vehicle.setStatus(status);
			list.add(vehicle);
		}
		Collections.sort(list, new VehicleComparator());
		int[] order = new int[5];
		for (int i = 0; i < 5; i++) {
			order[i] = list.get(i).getStatus();
		}
		// Status 1 sorts ahead of 0, and the rest follow in ascending order.
		assertEquals(Arrays.toString(new int[] { 1, 0, 2, 3, 4 }), Arrays.toString(order));
	}

	@Test
	public void reloadWaitsForReadersHoldingTheLock() throws Exception {
		final Vehicles vehicles = load(vehicle(1, "[]"));
		Thread reload = new Thread(() -> vehicles.loadVehiclesContent("{\"vehicles\":[]}", 0));
		// The test holds the Vehicles monitor, so the reload blocks. The loop also ends if the
		// thread dies early, in which case the assertions fail.
		synchronized (vehicles) {
			reload.start();
			while (reload.isAlive() && reload.getState() != Thread.State.BLOCKED) {
				Thread.sleep(5);
			}
			// The owning thread can re-enter the monitor, and it still sees the old single-vehicle
			// list while the reload waits.
			assertEquals(1, vehicles.getVehicleObjects().size());
		}
		reload.join();
		// Once the lock is released, the reload runs and replaces the list with the empty one.
		assertEquals(0, vehicles.getVehicleObjects().size());
	}
}
