/*
 * Holds a player name and height, built directly or from a JSON object, and orders records so that
 * greater heights sort first.
 */
package com.pelledex.throwdroid;

import java.io.Serializable;

import org.json.JSONObject;

public class Record implements Comparable<Record>,Serializable {

	private static final long serialVersionUID = 6372301970347813467L;
	String name;
	float height;
	
	public Record(String name, float height) {
		this.name = name;
		this.height = height;
	}
	
	public Record(JSONObject jsonRecord) {
		name = jsonRecord.optString("name");
		// height must be a numeric string, or parseFloat throws.
		height = Float.parseFloat(jsonRecord.optString("height"));
	}
	
	@Override
	public int compareTo(Record another) {
		// A null record counts as lower, and equal heights return 1.
		if (another == null || height > another.height) return -1;
		return 1;
	}
}
