/*
 * Public profile of a user as shown in lists, parsed from server JSON. FeedsAdapter reads its name
 * and avatar, and RelationshipListAdapter also reads the shared counts.
 */
package cyrimex.support.user.dto;

import java.io.Serializable;

import org.json.JSONObject;

import cyrimex.util.Logger;

/**
 * 用户个人
 */
public class UserProfile implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;//ID
	public String name;//名称
	public String avatar;//头像
	public String avatarThumbnail;//头像缩略
	public int sharedWallpapers;//分享的壁纸数
	public int sharedApps;//分享的应用数
	public boolean followed;//是否已关注
	
	/**
	 * 从JSON解析，解析失败返回null
	 */
	public static UserProfile fromJSON(JSONObject json){
		// Unlike Account.fromJSON, every key is required: a single missing or mistyped value, or a
		// null json, makes the result null rather than partly filled.
		UserProfile userInfo = null;
		try{
			userInfo = new UserProfile();
			userInfo.id = json.getLong("id");
			userInfo.name = json.getString("name");
			userInfo.avatar = json.getString("avatar");
			userInfo.avatarThumbnail = json.getString("avatarThumbnail");
			userInfo.sharedApps = json.getInt("sharedApps");
			userInfo.sharedWallpapers = json.getInt("sharedWallpapers");
			userInfo.followed = json.getBoolean("followed");
		}catch(Exception e){
			Logger.error(e.getMessage(), e);
			userInfo = null;
		}
		return userInfo;
	}
	@Override
	public String toString() {
		return "UserInfo [id=" + id + ", name=" + name + ", avatar=" + avatar
				+ ", sharedWallpapers=" + sharedWallpapers + ", sharedApps="
				+ sharedApps + ", followed=" + followed + "]";
	}
}
