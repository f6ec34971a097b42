/*
 * Holds the shared app names from a greeting reply: fromJSON fills the list from the optional
 * "sharedApps" array, and on a JSONException it logs and returns the object with whatever was read
 * so far.
 */
package cyrimex.support.gate.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.util.Logger;

public class HolaResponse {
	
	/**
	 * 官方分享的应用
	 */
	public List<String> sharedApps;
	{
		// Each instance starts with an empty list, so callers can test isEmpty without a null
		// check.
		sharedApps = new ArrayList<String>();
	}

	/**
	 * 解析JSON
	 * 
	 * @param json
	 * @return
	 */
	public static HolaResponse fromJSON(JSONObject json) {
		HolaResponse resp = new HolaResponse();

		try {
			if (json.has("sharedApps")) {
				JSONArray apps = json.getJSONArray("sharedApps");
				for (int i = 0; i < apps.length(); i++) {
					resp.sharedApps.add(apps.getString(i));
				}
			}
		} catch (JSONException e) {
			Logger.error(e.getMessage(), e);
		}

		return resp;
	}
	
}
