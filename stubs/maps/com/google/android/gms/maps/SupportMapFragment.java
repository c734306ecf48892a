// Stand-in for the Google Maps Android API (plain, no renderer).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support fragment whose view is an empty frame. Its one GoogleMap lives as long as the fragment
 * and takes the size of the current view.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		if (map == null)
			map = new GoogleMap();
		map.attach(view);
		return view;
	}

	/** The map, or null before the view exists. */
	public final GoogleMap getMap() {
		// Never null once onCreateView has run; the real getMap also gives null when Google Play
		// services are unavailable.
		return map;
	}
}
