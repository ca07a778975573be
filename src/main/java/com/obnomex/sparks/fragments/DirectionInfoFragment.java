/*
 * Shows a route summary and a step-by-step list in a fragment hosted by DirectionActivity.
 * onActivityCreated registers the fragment as a directions listener. onViewCreated binds the
 * shared steps list to an HtmlStringAdapter and wires the tap that shows or hides the info
 * container. When onDirectionsReady receives the route JSON, it fills the from and to labels and
 * the distance-duration line from the first leg. It also appends each step's HTML instruction to
 * the list the adapter reads, so notifying the adapter redraws the list.
 */
package com.obnomex.sparks.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.HtmlStringAdapter;
import com.obnomex.sparks.activities.DirectionActivity;
import com.obnomex.sparks.generics.BaseFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class DirectionInfoFragment extends BaseFragment implements DirectionActivity.DirectionsListener {
    @InjectView(R.id.listViewDirection)
    private ListView directionList;

    @InjectView(R.id.navigationInfoContainer)
    private LinearLayout infoContainer;

    @InjectView(R.id.textViewFrom)
    private TextView fromText;

    @InjectView(R.id.textViewTo)
    private TextView toText;

    @InjectView(R.id.textViewPullInfo)
    private TextView pullInfoText;

    @InjectView(R.id.textViewExtraInfo)
    private TextView extraInfoText;

    private DirectionActivity activity;
    private HtmlStringAdapter stepsAdapter;
    /**
     * Backing list shared by reference with stepsAdapter; onDirectionsReady appends to it and the
     * adapter reads it directly.
     */
    private ArrayList<String> steps = new ArrayList<String>();

    /**
     * Setup the show/hide info container
     * */
    private void setupInfoToggle(){
        pullInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The container's current visibility decides which way the toggle goes, and the
                // arrow drawable is swapped to match: down when hidden, up when shown.
                if (infoContainer.getVisibility() == View.VISIBLE) {
                    AppUtils.hideView(infoContainer);
                    pullInfoText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_down,0);
                } else {
                    AppUtils.showView(infoContainer);
                    pullInfoText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_up,0);
                }
            }
        });
    }

    @Override
    public void onDirectionsReady(JSONObject data) {
        try {
            // Only the first element of "legs" is read; a missing "legs" array or address key
            // throws JSONException, which is caught below and leaves the later labels unset.
            JSONObject lastPoint = data.getJSONArray("legs").getJSONObject(0);
            String startAddress = lastPoint.getString("start_address");
            fromText.setText(startAddress);

            String endAddress = lastPoint.getString("end_address");
            toText.setText(endAddress);

            JSONObject distance = lastPoint.optJSONObject("distance");
            JSONObject duration = lastPoint.optJSONObject("duration");

            String distanceText = distance.optString("text");
            String durationText = duration.optString("text");

            // Builds text such as "12 km (20 mins)" from the two "text" fields; optString yields
            // an empty string when a field is absent.
            extraInfoText.setText(distanceText + " (" + durationText + ")");

            //parse the directions
            JSONArray intructions = lastPoint.getJSONArray("steps");
            for (int i=0;i<intructions.length();i++) {
                JSONObject instruction = intructions.optJSONObject(i);

                // Entries that are not objects, or whose "html_instructions" is JSON null, are
                // skipped, so the list can be shorter than the steps array.
                if ((instruction != null) && !instruction.isNull("html_instructions")) {
                    steps.add(instruction.optString("html_instructions"));
                }
            }

            // Needed because the list was changed in place; without it the adapter keeps showing
            // its old contents.
            stepsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setup directions listener
        if (getActivity() instanceof DirectionActivity) {
            activity = (DirectionActivity) getActivity();
            activity.addDirectionsListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direction, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created here because directionList must already be injected; HTML
        // rendering is enabled so instruction markup shows formatted.
        stepsAdapter = new HtmlStringAdapter(getActivity(), R.id.textViewCell, steps);
        stepsAdapter.setHtmlEnabled(true);
        directionList.setAdapter(stepsAdapter);
        setupInfoToggle();
    }
}
