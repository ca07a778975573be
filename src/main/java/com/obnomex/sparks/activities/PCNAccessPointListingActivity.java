/*
 * Lists nearby access points by reusing the park listing screen's paging and list. It changes how
 * each entry is parsed, how the page request is built and where taps lead. Each parsed park point
 * gets the ic_access image and the website "dummy". A tap opens MapActivity for that one point,
 * and the map menu item opens it with every loaded point, each sent as a Store named "name -
 * email" with the value 6.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;

import org.json.JSONObject;

public class PCNAccessPointListingActivity extends ParkListingActivity {

    @Override
    protected Place parseItem(JSONObject object) {
        Place place = JsonParser.parseParkPoint(object);
        place.setWebsite("dummy");
        place.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_access));
        return place;
    }

    @Override
    protected void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PCNAccessPointListingActivity.this, MapActivity.class);
                // position indexes the loaded parks list directly.
                Place place = parks.get(position);
                intent.putExtra("single", new Store(place.getId(),
                        place.getName() + " - " + place.getEmail(),
                        6, place.getLatitude(), place.getLongitude()));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void loadPage() {
        listingTask = new ParkListingTask();
        listingTask.setUrl(appHelper.nearbyParks());
        listingTask.addQueryParam("page", String.valueOf(pageNumber));
        listingTask.addQueryParam("limit", String.valueOf(pageSize));

        AppUtils.prepareRequest(listingTask, self(), appInfo);
        // near is added after prepareRequest and carries the value of getCoordinates alongside the
        // page and limit parameters.
        listingTask.addQueryParam("near", getCoordinates());
        listingTask.start2();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_map_view:
                // With no points loaded, the menu item opens nothing but still reports the event
                // as handled.
                if (parks != null && parks.size() > 0) {
                    Intent intent = new Intent(this, MapActivity.class);
                    ArrayList<Store> groupList = new ArrayList<Store>();
                    for (Place park : parks) {

                        groupList.add(new Store(park.getId(), park.getName() + " - " + park.getEmail(),
                                6, park.getLatitude(), park.getLongitude()));
                    }
                    intent.putParcelableArrayListExtra("multi", groupList);
                    startActivity(intent);
                }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
