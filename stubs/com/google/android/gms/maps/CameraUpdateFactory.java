// Stand-in for Google Maps' CameraUpdateFactory, which no registry here serves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/** Centres on the bounds at the largest whole zoom whose 256-pixel world tile still spans them. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
				bounds.northeast.longitude - bounds.southwest.longitude);
		float zoom = (float) Math.min(21, Math.floor(Math.log(360 / Math.max(span, 1e-9)) / Math.log(2)));
		return new CameraUpdate(bounds.getCenter(), zoom);
	}
}
