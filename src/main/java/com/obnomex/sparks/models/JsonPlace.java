/*
 * Place that also carries a JSONArray set after construction; parcelling is inherited unchanged,
 * so the array is not sent through a Parcel.
 */
package com.obnomex.sparks.models;

import org.json.JSONArray;

public class JsonPlace extends Place {
	private JSONArray jsonArray;

	public JsonPlace(int id, String name, double latitude, double longtude,
			int distance) {
		super(id, name, latitude, longtude, distance);
	}

	public JSONArray getJsonArray() {
		return jsonArray;
	}

	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}
	

}
