/*
 * Parses the friends' shared-content recommendation into a list of SharedApp and a list of
 * SharedWallpaper, each item built by that class's fromJSON. The two keys are handled
 * independently, so a failure in one does not stop the other.
 */
package cyrimex.support.recommend.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.util.Logger;

/**
 * 
 * 好友的应用/壁纸分享 推荐
 * 
 */

public class RecommendShared {
	/**
	 * 应用
	 */
	public List<SharedApp> apps;
	/**
	 * 壁纸
	 */
	public List<SharedWallpaper> wallpapers;
	/**
	 * 初始化
	 */
	public static RecommendShared fromJSON(JSONObject data) {
		RecommendShared rs = new RecommendShared();
		if(data.has("apps")){
			try {
				JSONArray apps = data.getJSONArray("apps");
				rs.apps = new ArrayList<SharedApp>();
				for (int i = 0; i < apps.length(); i++) {
					// Items are added as SharedApp.fromJSON returns them, with no null check here.
					rs.apps.add(SharedApp.fromJSON(apps.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Logger.error(e.getMessage(), e);
				
			}
		} else {
			// An absent key yields Collections.emptyList(), which cannot be added to, unlike the
			// ArrayList built when the key exists.
			rs.apps = Collections.emptyList();
		}
		
		if(data.has("wallpapers")){
			try {
				JSONArray wallpapers = data.getJSONArray("wallpapers");
				rs.wallpapers = new ArrayList<SharedWallpaper>();
				for (int i = 0; i < wallpapers.length(); i++) {
					rs.wallpapers.add(SharedWallpaper.fromJSON(wallpapers.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Logger.error(e.getMessage(), e);
				
			}
		} else {
			rs.wallpapers = Collections.emptyList();
		}
		return rs;
	}
}
