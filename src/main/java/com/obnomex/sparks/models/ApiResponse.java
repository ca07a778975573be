/*
 * Pairs an HTTP status with a body parsed into a JSONObject. An object body is used as is, a
 * top-level array is wrapped under "results", and any other text becomes an empty object. A
 * "status_code" field in the body overrides the status passed in. For example, (200, "[1,2]")
 * gives {"results":[1,2]} with status 200.
 */
package com.obnomex.sparks.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiResponse {
	private JSONObject body;
	/**
	 * The constructor always assigns this, so the 400 is never what callers see.
	 */
	private int statusCode = 400;
	
	public ApiResponse(int statusCode, String body){
		this.statusCode = statusCode;
		try {
			this.body  = new JSONObject(new JSONTokener(body));
		} catch (JSONException e) {
			e.printStackTrace();
			// A top-level array is wrapped under "results"
			try {
				JSONArray jsonArray = new JSONArray(new JSONTokener(body));
				this.body = new JSONObject();
				this.body.put("results", jsonArray);
			} catch (JSONException e1) {
				this.body = new JSONObject();
				e1.printStackTrace();
			}
		}
		// A missing or JSON-null field keeps the passed status; optInt also accepts a numeric
		// string such as "404", and falls back to the passed status for text that is not numeric.
		if(!this.body.isNull("status_code"))
			this.statusCode = this.body.optInt("status_code", statusCode);
	}
	
	public int getStatusCode(){
		return statusCode;
	}
	
	public JSONObject getBody(){
		return body;
	}
}
