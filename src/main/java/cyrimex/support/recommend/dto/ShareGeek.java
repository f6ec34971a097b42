/*
 * Parses one share geek: a user profile, a type code and a stuff array whose items are read as
 * SharedApp or SharedWallpaper depending on the type, all kept in the one untyped stuff list.
 * RecommendGeek calls it for each array entry and drops the null it returns on any exception.
 */
package cyrimex.support.recommend.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrimex.support.share.dto.SharedApp;
import cyrimex.support.share.dto.SharedWallpaper;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.util.Logger;

/**
 * 分享达人
 * 
 *  user 
 *  type 
 *  stuff[]
 * 
 */
public class ShareGeek {
	/**
	 * 应用类型
	 */
	public static final int TYPE_APP = 0x01;
	/**
	 * 壁纸类型
	 */
	public static final int TYPE_WALLPAPER = 0x02;
	
	/**
	 * 用户信息
	 */
	public UserProfile user;
	/**
	 * 类型
	 */
	public int type;
	/**
	 * SharedApp/SharedWallpaper
	 */
	public List<Object> stuff;
	
	/**
	 * JSON
	 */
	public static ShareGeek fromJSON(JSONObject data) {
		try {
			ShareGeek geek = new ShareGeek();
			geek.user = UserProfile.fromJSON(data.getJSONObject("user"));
			geek.type = data.getInt("type");
			JSONArray stuffs = data.getJSONArray("stuff");
			List<Object> stuff = new ArrayList<Object>();
			
			// Type 1 (TYPE_APP) reads apps and 2 (TYPE_WALLPAPER) reads wallpapers; any other code
			// still returns the geek with an empty stuff list, but the stuff array must exist even
			// then.
			switch (geek.type) {
			case TYPE_APP:
				for (int i = 0, len = stuffs.length(); i < len; i++) {
					SharedApp app = SharedApp.fromJSON(stuffs.getJSONObject(i));
					stuff.add(app);
				}
				break;
			case TYPE_WALLPAPER:
				for (int i = 0, len = stuffs.length(); i < len; i++) {
					SharedWallpaper wallpaper = SharedWallpaper.fromJSON(stuffs.getJSONObject(i));
					stuff.add(wallpaper);	
				}
				break;
			default:
				break;
			}
			geek.stuff = stuff;
			return geek;
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
			try {
				return null;
			} catch (Exception e1) {
				Logger.error(e.getMessage(), e);
			}
		}
		return null;
	}

}
