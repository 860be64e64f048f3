// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry here
// serves: it lets map/MapLocationPicker run without the real map renderer.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The fragment a layout declares for the map. Its view is a plain View standing where the map
 * would be drawn; getMap() gives the map that keeps the camera position.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    public final GoogleMap getMap() {
        // This is never null, unlike the real getMap, which can return null before the map is
        // ready.
        return map;
    }
}
