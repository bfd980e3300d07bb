// Stand-in for Google Maps' SupportMapFragment, which no registry here serves: a support-library
// fragment with a plain view in place of the rendered map, holding the GoogleMap stand-in.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(0xE0, 0xE8, 0xD8));
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
