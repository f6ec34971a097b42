/*
 * Builds the pair of app and wallpaper counters from a JSON object; a missing or non-numeric key
 * is logged and leaves the remaining counters at zero.
 */
package cyrimex.support.share.dto;

import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.util.Logger;

public class SharedStats {
    public long app;
    public long wallpaper;

    public static SharedStats fromJSON(JSONObject json) {
        SharedStats stats = new SharedStats();
        try {
            stats.app = json.getLong("app");
            stats.wallpaper = json.getLong("wallpaper");
        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
        }
        return stats;
    }
}
