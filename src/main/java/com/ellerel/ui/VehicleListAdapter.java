/*
 * Shows vehicles as list rows and filters them by name or plate number. The adapter keeps two
 * private copies: vehicles, the full set that filtering starts from, and filteredVehicles, the set
 * that getView reads by position. A filter run builds a subset from vehicles, stores it in
 * filteredVehicles and refills the base adapter's items with it. setVehicles replaces only the two
 * copies, so the row count the base adapter reports changes only when a filter publishes results.
 */
package com.ellerel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class extends array adapter for setting custom vehicles list.
 * 
 */
@SuppressLint("DefaultLocale")
public class VehicleListAdapter extends ArrayAdapter<Vehicle> {
	
	/**
	 * Tag for the warning logged when a row position is past the filtered list.
	 */
	private static final String TAG = VehicleListAdapter.class.getSimpleName();
	/** Context */
	private Context context;
	/** Row file resource */
	private int layoutResourceId;
	/** All vehicles */
	private List<Vehicle> vehicles;
	/** Filtered vehicles */
	private List<Vehicle> filteredVehicles;
	/** Custom array filter */
	private Filter filter;

	/**
	 * Constructor.
	 * @param context the application context
	 * @param layoutResourceId row resource file
	 * @param data list with items
	 */
	public VehicleListAdapter(Context context, int layoutResourceId, List<Vehicle> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		// Separate copies are needed because publishResults clears the base adapter's list;
		// without them, filtering would start from an emptied list.
		this.vehicles = new ArrayList<Vehicle>(data);
		this.filteredVehicles = new ArrayList<Vehicle>(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Recycled rows are reused as they are; inflating needs the context to be an Activity, or
		// the cast throws.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}

		// The row count comes from the base adapter's items, which can be out of step with
		// filteredVehicles, for example after setVehicles.
		if ( position < filteredVehicles.size() ) {
			Vehicle vehicle = filteredVehicles.get(position);
			int vehicleStatus = vehicle.getStatus();

			ImageView imgView = (ImageView) row.findViewById(R.id.imageView1);
			// Ignition on and idle both show green; any other status leaves the recycled row's
			// previous image.
			if (vehicleStatus == Vehicle.VEHICLE_IGNITION_OFF) {
				imgView.setImageResource(R.drawable.marker_blue);
			} else if (vehicleStatus == Vehicle.VEHICLE_IGNITION_ON) {
				imgView.setImageResource(R.drawable.marker_green);
			} else if (vehicleStatus == Vehicle.VEHICLE_IDLE) {
				imgView.setImageResource(R.drawable.marker_green);
			} else if (vehicleStatus == Vehicle.VEHICLE_GPS_NO_SIGNAL) {
				imgView.setImageResource(R.drawable.marker_gray);
			} else if (vehicleStatus == Vehicle.VEHICLE_NO_CONNECTION) {
				imgView.setImageResource(R.drawable.marker_red);
			}

			TextView tvName = (TextView) row.findViewById(R.id.tvName);
			tvName.setText(vehicle.getName());

			TextView tvDriver = (TextView) row.findViewById(R.id.tvDriver);
			// An empty plate clears the text so a recycled row does not keep another vehicle's
			// plate.
			if ( vehicle.getPlateNumber().compareTo("") != 0 ) {
				tvDriver.setText("(" + vehicle.getPlateNumber() + ")");
			} else {
				tvDriver.setText("");
			}

			TextView tvSpeed = (TextView) row.findViewById(R.id.tvSpeed);
			tvSpeed.setText(context.getResources().getString(R.string.speed)
					+ ": " + vehicle.getSpeed() + context.getResources().getString(R.string.speed_unit));

			TextView tvIgnition = (TextView) row
					.findViewById(R.id.tvIgnition);
			// Ignition shows on only when the IGN input (key matched ignoring case) has the exact
			// value "1"; a missing input or a null value shows off.
			String ignition = context.getResources().getString(R.string.off);
			VehicleInput input = vehicle.getInputByKey("IGN");
			if ( input != null && input.getValue() != null && input.getValue().compareTo("1") == 0 ) {
				ignition = context.getResources().getString(R.string.on);
			}
			tvIgnition.setText(context.getResources()
					.getString(R.string.ignition) + ": " + ignition);
			
			// Vehicles without a known position cannot be selected
			if ( vehicle.getLatitude() == 0 && vehicle.getLongitude() == 0 ) {
				row.setEnabled(false);
			} else {
				row.setEnabled(true);
			}
		} else {
			// The row is returned without being filled, keeping whatever a recycled view showed.
			Log.w(TAG, "filteredVehicles index out of bounds!");
		}

		return row;
	}

	/**
	 * Set all vehicles list.
	 * @param data the list of vehicles to set
	 */
	public void setVehicles(List<Vehicle> data) {
		this.vehicles = new ArrayList<Vehicle>(data);
		this.filteredVehicles = new ArrayList<Vehicle>(data);
	}

	@Override
	public Filter getFilter() {
		// Created once and reused on later calls.
		if (filter == null) {
			filter = new VehicleFilter();
		}
		return filter;
	}

	/**
	 * Filter for list, matching name or plate number.
	 * 
	 */
	private class VehicleFilter extends Filter {
		/** {@inheritDoc} */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Matching ignores case; a null or empty constraint returns every vehicle.
			String filterSeq = constraint != null ? constraint.toString().toLowerCase() : null;
			if (filterSeq != null && filterSeq.length() != 0) {
				List<Vehicle> list = new ArrayList<Vehicle>(vehicles);
				List<Vehicle> nlist = new ArrayList<Vehicle>();
				int count = list.size();
				for (int i = 0; i < count; i++) {
					Vehicle vehicle = list.get(i);
					String name = vehicle.getName().toLowerCase();
					String driver = vehicle.getPlateNumber().toLowerCase();
					// Substring match, so "ab" keeps a vehicle named "Cab 1" or one with plate
					// "AB-123".
					if (name.contains(filterSeq) || driver.contains(filterSeq)) {
						nlist.add(vehicle);
					}
				}
				results.values = nlist;
				results.count = nlist.size();
			} else {
				List<Vehicle> list = new ArrayList<Vehicle>(vehicles);
				results.values = list;
				results.count = list.size();
			}
			return results;
		}

		/** {@inheritDoc} */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The result list becomes filteredVehicles, then clear and add rebuild the base
			// adapter's items in the same order, so positions in getView match.
			filteredVehicles = (List<Vehicle>) results.values;
			VehicleListAdapter.this.clear();
			int count = filteredVehicles.size();
			for (int i = 0; i < count; i++) {
				Vehicle vehicle = filteredVehicles.get(i);
				VehicleListAdapter.this.add(vehicle);
			}
		}
	}
}
