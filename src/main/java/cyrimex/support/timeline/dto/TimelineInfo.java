/*
 * Holds one timeline entry parsed from a server JSON object: id, creation time, author profile and
 * an event whose concrete type depends on eventType, which FeedsAdapter later casts back using the
 * same constants.
 */
package cyrimex.support.timeline.dto;

import org.json.JSONObject;

import cyrimex.support.share.dto.TimelineSharedApp;
import cyrimex.support.share.dto.TimelineSharedWallpaper;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.util.Logger;

/**
 * 时间线条目
 *    ID
 *    事件类型：应用、壁纸
 *    创建时间
 *    事件 
 */
public class TimelineInfo {
	/**
	 * These must match the eventType numbers the server sends; both fromJSON and FeedsAdapter
	 * switch on them.
	 */
	public static final int EVENT_APP = 1;//应用
	public static final int EVENT_WALLPAPER = 2;//壁纸
	
	public UserProfile author;//人物
	public long id;//ID
	public int eventType;//应用、壁纸
	/**
	 * A TimelineSharedApp for EVENT_APP, a TimelineSharedWallpaper for EVENT_WALLPAPER, and null
	 * for any other type.
	 */
	public Object event;//事件 
	public long createTime;//创建时间
	
	/**
	 * 从JSON解析，解析失败返回null
	 */
	public static TimelineInfo fromJSON(JSONObject json){
		TimelineInfo timelineInfo = null;
		try{
			timelineInfo = new TimelineInfo();
			timelineInfo.id = json.getLong("id");
			timelineInfo.eventType = json.getInt("eventType");
			timelineInfo.createTime = json.getLong("createTime");
			timelineInfo.author = UserProfile.fromJSON(json.getJSONObject("author"));
			//事件 
			switch(timelineInfo.eventType){
			case EVENT_APP:
				timelineInfo.event = TimelineSharedApp.fromJSON(json.getJSONObject("event"));
				break;
			case EVENT_WALLPAPER:
				timelineInfo.event = TimelineSharedWallpaper.fromJSON(json.getJSONObject("event"));
				break;
			}
		}catch(Exception e){
			Logger.error(e.getMessage() + ", json: " + json.toString(), e);
			timelineInfo = null;
		}
		return timelineInfo;
	}

	@Override
	public String toString() {
		return "TimelineInfo [author=" + author + ", id=" + id + ", eventType="
				+ eventType + ", event=" + event + ", createTime="
				+ createTime + "]";
	}
}
