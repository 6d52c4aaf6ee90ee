/*
 * Form message built from a JSON form string. id, tag, label and fields are read independently, so
 * a missing key leaves only that field null, while unparseable text leaves all four null. dbid is
 * set when Messages stores it.
 */
package com.telnoro.model;

import com.telnoro.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	public String id = null;
	public String tag = null;
	public String label = null;
	public String fields = null;
	public long dbid = 0;
	public long timestamp = 0;
	public boolean visited = false;

	public Message() {
	}

	public Message(String form) {
		JSONObject json = null;
		try {
			json = new JSONObject(form);
		} catch (JSONException e) {
			Debug.out("Message", "error parsing form");
			return;
		}
		try {
			id = json.getString("id");
		} catch (JSONException e) {
		}
		try {
			tag = json.getString("tag");
		} catch (JSONException e) {
		}
		try {
			label = json.getString("label");
		} catch (JSONException e) {
		}
		try {
			fields = json.getString("fields");
		} catch (JSONException e) {
		}
	}

	/**
	 * Sets visited and persists it through Messages, keyed by dbid.
	 */
	public void markVisited() {
		Messages.getInstance().markVisited(this);
	}

}
