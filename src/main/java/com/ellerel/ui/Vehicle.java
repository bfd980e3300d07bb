package com.ellerel.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Vehicle data object.
 */
public class Vehicle {

	/** Ignition ON status. */
	public static final int VEHICLE_IGNITION_ON = 0;
	/** Idle status. */
	public static final int VEHICLE_IDLE = 1;
	/** Ignition OFF status. */
	public static final int VEHICLE_IGNITION_OFF = 2;
	/** GPS signal lost status. */
	public static final int VEHICLE_GPS_NO_SIGNAL = 3;
	/** Lost connection status. */
	public static final int VEHICLE_NO_CONNECTION = 4;

	/** Vehicle id */
	private int id;
	/** Vehicle name */
	private String name;
	/** Vehicle plate number */
	private String plateNumber;
	/** Location aquired */
	private long acquired;
	/** Current distance covered */
	private double currentDistance;
	/** Odometer */
	private int odometer;
	/** Location is valid? */
	private boolean valid;
	/** Vehicle status from enum values */
	private int status;
	/** Last received vehicle speed */
	private int speed;
	/** Last received vehicle latitude */
	private double latitude;
	/** Last received vehicle longitude */
	private double longitude;
	/** Vehicle inputs */
	private List<VehicleInput> inputs;

	/**
	 * Constructor.
	 */
	public Vehicle() {
		id = 0;
		name = "";
		plateNumber = "";
		acquired = 0;
		currentDistance = 0.0;
		odometer = 0;
		// A new vehicle counts as valid until a location update reports otherwise.
		valid = true;
		// Status stays at no connection until a location update sets it.
		status = VEHICLE_NO_CONNECTION;
		speed = 0;
		// A 0,0 position is treated as unknown, so the list row stays disabled until a location
		// arrives.
		latitude = 0.0;
		longitude = 0.0;
		inputs = new ArrayList<VehicleInput>();
	}

	/**
	 * Get id.
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set id.
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Get name.
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set name.
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get plate number.
	 * @return the plateNumber
	 */
	public String getPlateNumber() {
		return plateNumber;
	}

	/**
	 * Set plate number.
	 * @param plateNumber the plateNumber to set
	 */
	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}

	/**
	 * Get aquired time.
	 * @return the acquired
	 */
	public long getAcquired() {
		return acquired;
	}

	/**
	 * Set aquired time.
	 * @param acquired the acquired to set
	 */
	public void setAcquired(long acquired) {
		this.acquired = acquired;
	}

	/**
	 * Get current distance.
	 * @return the currentDistance
	 */
	public double getCurrentDistance() {
		return currentDistance;
	}

	/**
	 * Set current distance.
	 * @param currentDistance the currentDistance to set
	 */
	public void setCurrentDistance(double currentDistance) {
		this.currentDistance = currentDistance;
	}

	/**
	 * Get odometer.
	 * @return the odometer
	 */
	public int getOdometer() {
		return odometer;
	}

	/**
	 * Set odometer.
	 * @param odometer the odometer to set
	 */
	public void setOdometer(int odometer) {
		this.odometer = odometer;
	}

	/**
	 * Returns true if vehicle is valid.
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Set validity.
	 * @param valid the valid to set
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Get vehicle status.
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Set vehicle status.
	 * @param status the status to set, must be from static values.
	 */
	public void setStatus(int status) {
		// No range check is made; getView leaves the marker image unchanged for values outside the
		// five constants.
		this.status = status;
	}

	/**
	 * Get vehicle speed.
	 * @return the speed
	 */
	public int getSpeed() {
		return speed;
	}

	/**
	 * Set vehicle speed.
	 * @param speed the speed to set
	 */
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * Get vehicle latitude.
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Set vehicle latitude.
	 * @param lat the latitude to set
	 */
	public void setLatitude(double lat) {
		this.latitude = lat;
	}

	/**
	 * Get vehicle longitude.
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Set vehicle longitude.
	 * @param lon the longitude to set
	 */
	public void setLongitude(double lon) {
		this.longitude = lon;
	}

	/**
	 * Get vehicle input by key, ignoring case.
	 * 
	 * @param key the key of the input to get.
	 * @return the input, or null if not found
	 */
	public VehicleInput getInputByKey(String key) {
		// Returns the first input whose key matches, so later duplicates are never found. Case is
		// ignored, so "ign" also finds "IGN".
		VehicleInput result = null;
		Iterator<VehicleInput> iter = inputs.iterator();
		while (iter.hasNext()) {
			VehicleInput input = iter.next();
			if (input.getKey().compareToIgnoreCase(key) == 0) {
				result = input;
				break;
			}
		}
		return result;
	}

	/**
	 * Add vehicle input.
	 * 
	 * @param input the input to add
	 */
	public void addInput(VehicleInput input) {
		// Duplicate keys are kept; getInputByKey only ever returns the first.
		inputs.add(input);
	}

	/**
	 * Get vehicle's inputs.
	 * 
	 * @return the inputs
	 */
	public List<VehicleInput> getInputs() {
		// Returns the live list, so changes made through it alter this vehicle.
		return inputs;
	}

	/**
	 * Creates and returns a new object with the same values.
	 * Inputs are not copied.
	 * 
	 * @return the new vehicle object
	 */
	@Override
	public Vehicle clone() {
		// The copy gets its own empty input list from the constructor, so getInputByKey on it
		// returns null until inputs are added.
		Vehicle vehicle = new Vehicle();
		vehicle.setId(this.id);
		vehicle.setName(this.name);
		vehicle.setPlateNumber(this.plateNumber);
		vehicle.setAcquired(this.acquired);
		vehicle.setCurrentDistance(this.currentDistance);
		vehicle.setOdometer(this.odometer);
		vehicle.setValid(this.valid);
		vehicle.setStatus(this.status);
		vehicle.setSpeed(this.speed);
		vehicle.setLatitude(this.latitude);
		vehicle.setLongitude(this.longitude);
		return vehicle;
	}
	
	/**
	 * Returns a string representing vehicles inputs
	 * @return a logging string
	 */
	public String getInputsAsString() {
		// Returns an empty string when the vehicle has no inputs.
		String result = "";
		Iterator<VehicleInput> iter = inputs.iterator();
		while ( iter.hasNext() ) {
			VehicleInput vi = iter.next();
			result += vi.toString(); 
		}
		return result;
	}

	/**
	 * Creates and returns a string representation of the object.
	 * 
	 * @return a string describing the object
	 */
	@Override
	public String toString() {
		// Multi-line output; each input is appended with its own indented lines.
		String result = "id: " + this.id +
		"\nname: " + this.name +
		"\nplateNumber: " + this.plateNumber +
		"\nacquired: " + this.acquired +
		"\ncurrentDistance: " + this.currentDistance +
		"\nodometer: " + this.odometer +
		"\nvalid: " + this.valid +
		"\nstatus: " + this.status +
		"\nspeed: " + this.speed +
		"\nlat: " + this.latitude +
		"\nlon: " + this.longitude +
		"\ninputs: \n" + this.getInputsAsString();
		return result;
	}
}
