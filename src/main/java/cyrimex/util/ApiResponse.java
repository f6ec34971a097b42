/*
 * Wraps a reply whose body is a JSON object. obtain returns null unless the status code equals
 * Constants.HTTP_STATUS_OK and the body parses. The accessors return 0 or null when json is null,
 * the field is missing or it has another type.
 */
package cyrimex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.core.constant.Constants;

public class ApiResponse {
	private JSONObject json = null;
    public static ApiResponse obtain(Status status){
    	ApiResponse resp = null;
    	if(status.code() == Constants.HTTP_STATUS_OK){
    		resp = new ApiResponse();
        	try {
    			resp.json = new JSONObject(status.responseStr());
    		} catch (JSONException e) {
    			Logger.error(status.responseStr());
    			Logger.error(e.getMessage(),e);
    			resp = null;
    		}
    	}
    	return resp;
    }
    public int code(){
    	if(json != null && json.has("code")){
    		try {
				return json.getInt("code");
			} catch (JSONException e) {
				Logger.error(e.getMessage(),e);
			}
    	}
    	return 0;
    }
    public JSONObject data(){
    	if(json != null && json.has("data")){
    		try {
				return json.getJSONObject("data");
			} catch (JSONException e) {
				Logger.error(e.getMessage(),e);
			}
    	}
    	return null;
    }
    /**
     * Reads the same "data" key as data(), so for a given reply at most one of the two returns
     * non-null.
     */
    public JSONArray list(){
    	if(json != null && json.has("data")){
    		try {
				return json.getJSONArray("data");
			} catch (JSONException e) {
				Logger.error(e.getMessage(),e);
			}
    	}
    	return null;
    }
	@Override
	public String toString() {
		return "ApiResponse [json=" + json + "]";
	}
    
}
