package com.ellerel.ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for managing Vehicle objects.
 */
public class Vehicles {
	
	/**
	 * List of Vehicle objects.
	 */
	private List<Vehicle> vehicleObjects;
	
	/**
	 * List of JSONObjects with vehicle content.
	 */
	private List<JSONObject> vehiclesContent;

	/** Listener for vehicle related events */
	private IVehiclesEventsListener vehiclesListener = null;

	/** Logging */
	private static final String TAG = Vehicles.class.getSimpleName();

	/**
	 * Constructor.
	 */
	public Vehicles() {
		this.vehicleObjects = new ArrayList<Vehicle>();
	}

	/**
	 * Loads vehicles content to the list and builds the vehicle objects.
	 * 
	 * @param jsonContent the content to load
	 * @param currentCarGroupID vehiclegroup id, currently not used
	 */
	public void loadVehiclesContent(String jsonContent, int currentCarGroupID) {
		// Content is reset before parsing, so after a parse error the vehicles read so far,
		// possibly none, still replace the previous list.
		vehiclesContent = new ArrayList<JSONObject>();
		try {
			JSONObject jsonObject = new JSONObject(jsonContent);
			JSONArray vehicles = jsonObject.getJSONArray("vehicles");
			for (int i = 0; i < vehicles.length(); i++) {
				vehiclesContent.add(vehicles.getJSONObject(i));
			}
		} catch (JSONException e) {
			if (vehiclesListener != null) {
				vehiclesListener.onError("unable to parse vehicles list");
			}
		}
		loadVehicleObjects();
	}

	/**
	 * Loads vehicle objects from JSON content
	 */
	private synchronized void loadVehicleObjects() {
		// Each call rebuilds the list from scratch; a vehicle missing vehicleId or any required
		// interpretation field is skipped while the rest load.
		vehicleObjects.clear();

		Iterator<JSONObject> iter = vehiclesContent.iterator();
		while (iter.hasNext()) {
			try {
				Vehicle vehicle = new Vehicle();
				JSONObject v = iter.next();
				vehicle.setId(v.getInt("vehicleId"));
				// A missing name becomes unknown and a missing plate becomes empty, which the list
				// filter relies on when lowercasing.
				vehicle.setName(v.optString("name", "unknown"));
				vehicle.setPlateNumber(v.optString("plateNumber", ""));
				
				// "interpretations" may be either a single object or an array
				JSONArray interpretations = v
						.optJSONArray("interpretations");
				if ( interpretations == null ) {
					JSONObject ip = v
									.optJSONObject("interpretations");
					if ( ip != null ) {
						VehicleInput input = new VehicleInput(
								ip.getString("key"),
								ip.getInt("maxValue"),
								ip.getString("type"),
								ip.getInt("vehicleId")
								);
						vehicle.addInput(input);
					}
				} else {
					for ( int i=0 ; i < interpretations.length(); ++i ) {
						JSONObject ip = interpretations.getJSONObject(i);
						if ( ip != null ) {
							VehicleInput input = new VehicleInput(
									ip.getString("key"),
									ip.getInt("maxValue"),
									ip.getString("type"),
									ip.getInt("vehicleId")
									);
							vehicle.addInput(input);
						}
					}
				}
	
				vehicleObjects.add(vehicle);
			} catch (JSONException e) {
				if (vehiclesListener != null) {
					vehiclesListener.onError("unable to parse vehicle");
				}
			}
		}
	}

	/**
	 * Load vehicle locations.
	 * 
	 * @param jsonContent the content with latest locations
	 */
	public void updateLocations(String jsonContent) {
		try {
			JSONObject jsonRootObject = new JSONObject(jsonContent);

			JSONArray states = jsonRootObject.getJSONArray("states");
			
			for (int i = 0; i < states.length(); ++i) {
				JSONObject state = states.optJSONObject(i);
				if (state != null) {
					// Only vehicles already loaded are updated; states for unknown ids are
					// ignored.
					int vehicleId = state.getInt("vehicleId");
					Vehicle vehicle = getVehicleById(vehicleId);

					if (vehicle != null) {
						// A missing required field throws and aborts the remaining states, leaving
						// this vehicle partly updated and earlier ones applied.
						vehicle.setAcquired(state.getLong("acquired"));
						vehicle.setCurrentDistance(state
								.getDouble("currentDistance"));
						vehicle.setLatitude(state
								.getDouble("latitude"));
						vehicle.setLongitude(state
								.getDouble("longitude"));
						vehicle.setOdometer(state
								.getInt("odometer"));
						// Speed is rounded to the nearest integer: 12.5 becomes 13, 12.4 becomes
						// 12.
						vehicle.setSpeed((int) Math.round(state
								.getDouble("speed")));
						vehicle.setValid(state.getBoolean("valid"));

						JSONObject inputJSON = state
								.optJSONObject("inputValues");
						if (inputJSON != null) {

							// "inputValue" may be either a single object or an array
							JSONArray inputValues = inputJSON.optJSONArray("inputValue");
							if ( inputValues == null ) {
								JSONObject ip = inputJSON
										.optJSONObject("inputValue");
								if ( ip != null ) {
									// Values are kept only for keys declared in the vehicle's
									// interpretations; other keys are dropped.
									VehicleInput input = vehicle.getInputByKey(ip.getString("key"));
									if ( input != null ) {
										input.setValue(ip.getString("value"));
									}
								}
							} else {
								for ( int j=0; j < inputValues.length(); j++ ) {
									JSONObject ip = inputValues.getJSONObject(j);
									VehicleInput input = vehicle.getInputByKey(ip.getString("key"));
									if ( ip != null && input != null ) {
										input.setValue(ip.getString("value"));
									}
								}
							}
						}

						// Ignition 1 with speed above 0 means moving, with speed 0 idle; any other
						// value means off. Without an IGN input the previous status is kept.
						if (vehicle.isValid()) {
							VehicleInput input = vehicle.getInputByKey("IGN");
							if( input != null ) {
								if ( input.getValue() != null && input.getValue().compareTo("1") == 0) {
									if (vehicle.getSpeed() > 0) {
										vehicle.setStatus(Vehicle.VEHICLE_IGNITION_ON);
									} else {
										vehicle.setStatus(Vehicle.VEHICLE_IDLE);
									}
								} else {
									vehicle.setStatus(Vehicle.VEHICLE_IGNITION_OFF);
								}
							}							
						} else {
							// An invalid location overrides ignition, marking the vehicle as
							// having no GPS signal.
							vehicle.setStatus(Vehicle.VEHICLE_GPS_NO_SIGNAL);
						}
					}
				}
			}
		} catch (JSONException e) {
			if (vehiclesListener != null) {
				vehiclesListener.onError("unable to parse vehicles list");
			}
		}
	}

	/**
	 * Sets vehicle events listener.
	 * 
	 * @param listener
	 *            to set.
	 */
	public void setVehiclesListener(IVehiclesEventsListener listener) {
		vehiclesListener = listener;
	}

	/**
	 * Return list of Vehicle's objects.
	 * 
	 * @return List<Vehicle>
	 */
	public synchronized List<Vehicle> getVehicleObjects() {
		// Returns a copy of the list so callers can iterate freely; the Vehicle objects themselves
		// are shared.
		return new ArrayList<Vehicle>(this.vehicleObjects);
	}

	/**
	 * Return Vehicle object with specified Id.
	 * 
	 * @param id id of the searched object.
	 * @return the Vehicle or null otherwise.
	 */
	public synchronized Vehicle getVehicleById(int id) {
		Vehicle result = null;
		Iterator<Vehicle> iter = this.vehicleObjects.iterator();
		while (iter.hasNext()) {
			Vehicle vehicle = iter.next();
			if (vehicle.getId() == id) {
				result = vehicle;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns a vehicle from pool by searching for its coordinates.
	 * 
	 * @param latitude
	 *            the latitude of the vehicle to search.
	 * @param longitude
	 *            the longitude of the vehicle to search.
	 * @return the Vehicle or null otherwise.
	 */
	public synchronized Vehicle getVehicleByPosition(double latitude,
			double longitude) {
		Vehicle result = null;
		Iterator<Vehicle> iter = this.vehicleObjects.iterator();
		while (iter.hasNext()) {
			Vehicle vehicle = iter.next();

			// Both positions are rounded half-up to 6 decimals before comparing, so 54.6872341 and
			// 54.6872338 both become 54.687234 and match; the first match wins.
			BigDecimal vLat = new BigDecimal(vehicle.getLatitude()).setScale(6,
					BigDecimal.ROUND_HALF_UP);
			BigDecimal vLon = new BigDecimal(vehicle.getLongitude()).setScale(6,
					BigDecimal.ROUND_HALF_UP);
			BigDecimal mLat = new BigDecimal(latitude).setScale(6,
					BigDecimal.ROUND_HALF_UP);
			BigDecimal mLon = new BigDecimal(longitude).setScale(6,
					BigDecimal.ROUND_HALF_UP);

			if (vLat.doubleValue() == mLat.doubleValue()
					&& vLon.doubleValue() == mLon.doubleValue()) {
				result = vehicle;
				break;
			}
		}
		return result;
	}
}
