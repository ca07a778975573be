package com.obnomex.sparks.models;

import org.json.JSONArray;

/**
 * The fifth argument is passed to Place as distance.
 */
public class JsonPlace extends Place {
	private JSONArray jsonArray;

	public JsonPlace(int rank, String name, double latitude, double longtude,
			int id) {
		super(rank, name, latitude, longtude, id);
	}

	public JSONArray getJsonArray() {
		return jsonArray;
	}

	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}
	

}
