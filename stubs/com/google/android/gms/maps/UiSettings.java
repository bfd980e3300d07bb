// Stand-in for Google Maps' UiSettings, which no registry here serves: the stand-in map draws no
// zoom controls, so the setting has nothing to change.
package com.google.android.gms.maps;

public class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
