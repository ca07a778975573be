// Stand-in for Google Maps (Play services): a framework fragment showing an empty view and holding one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This view is empty, whereas the Google Maps fragment shows the map, and its getMap may
        // return null until that view is ready.
        return new FrameLayout(getActivity());
    }

    public final GoogleMap getMap() {
        return map;
    }
}
