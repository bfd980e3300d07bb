// Stand-in for Google Maps' CameraUpdate, which no registry here serves: a camera target with a
// zoom, NaN where the zoom stays as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
