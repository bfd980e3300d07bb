package com.ellerel.ui;

/**
 * Vehicle input data object.
 */
public class VehicleInput {

	/** Input key/name */
	private String key;
	/** Maximum value */
	private int maxValue;
	/** Input type */
	private String type;
	/** Vehicle id */
	private int vehicleID;
	/** Last value */
	private String value;
	
	/**
	 * Constructor.
	 * @param key input key
	 * @param maxValue input maximum value
	 * @param type input type
	 * @param vehicleID vehicle id
	 */
	public VehicleInput(String key, int maxValue, String type, int vehicleID) {
		// The value is not set here and stays null until a location update supplies one; toString
		// then prints null.
		this.key = key;
		this.maxValue = maxValue;
		this.type = type;
		this.vehicleID = vehicleID;
	}
	
	/**
	 * Creates and returns a string representation of the object.
	 * 
	 * @return a string describing the object
	 */
	@Override
	public String toString() {
		String result = "  key: " + this.key +
		"\n  maxValue: " + this.maxValue +
		"\n  type: " + this.type +
		"\n  vehicleID: " + this.vehicleID +
		"\n  value: "+ this.value + "\n\n";
		return result;
	}

	/**
	 * Get input key/name.
	 * @return the key
	 */
	public String getKey() {
		// Matched case-insensitively by Vehicle.getInputByKey; the key IGN with value 1 is read as
		// ignition on.
		return key;
	}

	/**
	 * Get input maximum value.
	 * @return the maxValue
	 */
	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * Get input type.
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get vehicle id.
	 * @return the vehicleID
	 */
	public int getVehicleID() {
		return vehicleID;
	}

	/**
	 * Get last input value.
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set input value.
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
