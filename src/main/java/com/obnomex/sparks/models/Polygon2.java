/*
 * Polygon parsed from a string of points like "x,y|x,y", kept as string pairs that getPoint turns
 * into Esri Points on request. The raw string is what gets parcelled, and the Parcel constructor
 * passes it back to the string constructor, which rebuilds the pairs. Only the raw points,
 * description and color cross a Parcel; title and type do not. getColor parses the color text and
 * falls back to green.
 */
package com.obnomex.sparks.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.esri.core.geometry.Point;

public class Polygon2 implements Parcelable {
	public String title;
	private String[][] pairs;
	private String rawPoints, description, color, type;
	
	public Polygon2(String points){
		this.rawPoints = points;
		if(points != null){
			// The pipe is escaped because split takes a regex; "1.5,2|3,4" gives the pairs
			// ["1.5","2"] and ["3","4"], and a segment without exactly one comma leaves that
			// pair's entries null.
			String[] paintPolygons = points.split("\\|");
			pairs = new String[paintPolygons.length][2];

			for(int j = 0; j < paintPolygons.length; j++){
				String[] coord = paintPolygons[j].split(",");
				if(coord.length == 2){
					pairs[j][0] = coord[0];
					pairs[j][1] = coord[1];
				}
			}
		}
	}

	/**
	 * pos at or past the count returns null; the first string becomes the Point's x and the second
	 * its y, so a pair left null throws on parsing.
	 */
	public Point getPoint(int pos){
		Point point = null;
		if(pairs.length <= pos){
			//NOT ENOUGH INDEX
		}
		else {
			String[] pair = pairs[pos];
			String s1 = pair[0];
			String s2 = pair[1];
			
            point = new Point(Double.parseDouble(s1), Double.parseDouble(s2));
		}
		return point;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Color.parseColor accepts forms such as "#FF0000" or "#80FF0000"; null or unrecognised text
	 * is logged and gives Color.GREEN.
	 */
	public int getColor(){
		int parsedColor = Color.GREEN;
        try {
        	parsedColor = Color.parseColor(color);
        } catch (Exception e) {
        	e.printStackTrace();
        	parsedColor = Color.GREEN;
        }
        return parsedColor;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * pairs is only created when the points string was non-null, so this and getPoint need a
	 * non-null string at construction.
	 */
	public int getPointCount(){
		return pairs.length;
	}
	
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rawPoints);
		dest.writeString(description);
		dest.writeString(color);
	}
	
	public static final Parcelable.Creator<Polygon2> CREATOR = new Parcelable.Creator<Polygon2>() {
        public Polygon2 createFromParcel(Parcel in) {
            return new Polygon2(in); 
        }

        public Polygon2[] newArray(int size) {
            return new Polygon2[size];
        }
    };
    
    /**
     * Delegating to the string constructor rebuilds pairs from the parcelled raw points before the
     * other fields are read in their written order.
     */
    public Polygon2(Parcel in) {
        this(in.readString());
        this.description = in.readString();
        this.color = in.readString();
    }
}
