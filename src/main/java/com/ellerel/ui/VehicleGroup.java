package com.ellerel.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Vehicle group data object.
 */
public class VehicleGroup {

	/** Group id */
	private int id;
	/** Group name */
	private String name;
	/** Cars assigned to this group */
	private List<Integer> cars;
	
	/**
	 * Constructor with group id and name.
	 * @param id the id
	 * @param name the name
	 */
	public VehicleGroup(int id, String name) {
		this.id = id;
		this.name = name;
		// Car ids are stored as given; duplicates are not rejected.
		this.cars = new ArrayList<Integer>();
	}
	
	/**
	 * Get group id.
	 * @return integer the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Get group name.
	 * @return String the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get assigned cars list.
	 * @return the cars list
	 */
	public List<Integer> getCars() {
		// Returns the live list, so changes made through it alter this group.
		return cars;
	}
	
	/**
	 * Empty car list.
	 */
	public void emptyCarList() {
		cars.clear();
	}
	
	/**
	 * Add car to the list.
	 * @param carID the car id to add
	 */
	public void addCar( int carID ) {
		cars.add(carID);
	}
	
	/**
	 * Create a copy of the group.
	 * @return VehicleGroup the object copy
	 */
	@Override
	public VehicleGroup clone() {
		VehicleGroup cg = new VehicleGroup(this.id, this.name);
		// The copy gets its own list, so adding or clearing cars on one group leaves the other
		// untouched.
		cg.cars = new ArrayList<Integer>();
		
		Iterator<Integer> iter = this.cars.iterator();
		while (iter.hasNext()) {
			cg.cars.add(iter.next());
		}
		return cg;
	}
}
