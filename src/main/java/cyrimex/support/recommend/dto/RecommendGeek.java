/*
 * Builds a geek recommendation from a JSON object with an app-geek array and a wallpaper-geek
 * array, parsing each entry with ShareGeek.fromJSON; RecommendService.getShareGeek hands it the
 * response data.
 */
package cyrimex.support.recommend.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrimex.util.Logger;

/**
 * 推荐的geek大神
 * 
 *	appGeek / wallpaperGeek
 * 	
 */
public class RecommendGeek {
	/**
	 * 应用达人
	 */
	public List<ShareGeek> appGeeks = new ArrayList<ShareGeek>();
	/**
	 * 壁纸达人
	 */
	public List<ShareGeek> wallpaperGeeks = new ArrayList<ShareGeek>();
	
	/**
	 * JSON
	 * @param obj
	 * @return
	 */
	public static RecommendGeek fromJSON(JSONObject obj) {
		RecommendGeek rec = new RecommendGeek();
		// One try covers both arrays, so a missing or bad appGeeks array also leaves
		// wallpaperGeeks unread; rec is still returned and is never null.
		try {
				JSONArray geeks = obj.getJSONArray("appGeeks");
				for (int i = 0, len = geeks.length(); i < len; i++) {
					ShareGeek shareGeek = ShareGeek.fromJSON(geeks.getJSONObject(i));
					if(shareGeek != null) rec.appGeeks.add(shareGeek);
				}
				
				geeks = obj.getJSONArray("wallpaperGeeks");
				for (int i = 0, len = geeks.length(); i < len; i++) {
					ShareGeek shareGeek = ShareGeek.fromJSON(geeks.getJSONObject(i));
					if(shareGeek != null) rec.wallpaperGeeks.add(shareGeek);
				}
			
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		return rec;
	}
}
