/*
 * Draws a route on a Google map for DirectionActivity. onActivityCreated obtains the map, centres
 * it on a fixed coordinate and registers with the activity as a directions listener.
 * onDirectionsReady decodes the route's overview polyline into points, draws it segment by segment
 * and fits the camera to all points. It then places start and end markers at the activity's origin
 * and destination, titled with the first leg's addresses. onCreateView lays a transparent
 * FrameLayout over the map view.
 */
package com.obnomex.sparks.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.DirectionActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectionMapFragment extends SupportMapFragment implements
        DirectionActivity.DirectionsListener {
    private static final LatLng SINGAPORE_CENTER = new LatLng(1.352083, 103.819836);
    private GoogleMap map;
    private DirectionActivity activity;
    /**
     * Holds the most recently decoded route; each onDirectionsReady call replaces it.
     */
    private ArrayList<LatLng> routePoints;
    private Polyline routePolyline;

    @Override
    public void onDirectionsReady(JSONObject data) {
        try {
            routePoints = JsonParser.decodePolyline(data
                    .getJSONObject("overview_polyline").getString("points"));

            // Nothing is drawn when the map is unavailable or the decoded route is empty; with no
            // points included, the bounds builder would have nothing to build from.
            if (map != null && routePoints.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng origin = routePoints.get(0);

                // Each pass draws one segment from the previous point to the current one, and the
                // first pass joins point 0 to itself. For points A, B, C the segments are A-A, A-B
                // and B-C, and all three points enter the bounds.
                for(LatLng point:routePoints){
                    routePolyline = map.addPolyline(new PolylineOptions()
                            .add(new LatLng(origin.latitude, origin.longitude),
                                    new LatLng(point.latitude, point.longitude)).width(7.4f)
                            .color(getResources().getColor(R.color.transparent_Aquamarine))
                            .geodesic(true));
                    builder.include(point);
                    origin = point;
                }

                // Fits every route point into view with 50 pixels of padding around the bounds.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                        50));

                JSONObject lastPoint = data.getJSONArray("legs").getJSONObject(0);
                String startAddress = lastPoint.getString("start_address");
                String endAddress = lastPoint.getString("end_address");

                // Hue 210 colours the start marker differently from the destination marker, which
                // keeps the default hue.
                map.addMarker(new MarkerOptions().position(activity.getOrigin())
                        .title(startAddress).icon(BitmapDescriptorFactory.defaultMarker(210)));

                map.addMarker(new MarkerOptions().position(activity.getDestination())
                        .title(endAddress));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        map = getMap();

        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(SINGAPORE_CENTER, 10f));
            map.setMyLocationEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }

        //setup direction activity
        if (getActivity() instanceof DirectionActivity) {
            activity = (DirectionActivity) getActivity();
            activity.addDirectionsListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Adds a transparent FrameLayout that fills the map view returned by SupportMapFragment;
        // the cast requires that view to be a ViewGroup.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout
                .setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
        ((ViewGroup) v).addView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }
}
