/*
 * Holds one shared wallpaper: who shared it, addresses of its four image variants, MD5, dimensions
 * and size, plus the sharer's display name and avatar. It is filled either from a server JSON
 * object or from a timeline entry, where the event supplies the image fields and the author
 * supplies the sharer fields. It implements Serializable with a fixed serialVersionUID, so an
 * instance can be written to a stream and read back whole.
 */
package cyrimex.support.share.dto;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.support.timeline.dto.TimelineInfo;
import cyrimex.support.user.dto.UserProfile;
import cyrimex.util.Logger;

public class SharedWallpaper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 分享者ID
     */
    public long sharer;

    /**
     * ID
     */
    public long id;

    /**
     * 图片MD5
     */
    public String md5;

    /**
     * 原图地址
     */
    public String original;

    /**
     * 大图地址
     */
    public String large;

    /**
     * 小图地址
     */
    public String small;

    /**
     * 缩略图地址
     */
    public String thumbnail;

    /**
     * 图片宽度
     */
    public int width;

    /**
     * 图片高度
     */
    public int height;

    /**
     * 图片大小
     */
    public int size;

    /**
     * 分享者名字
     */
    public String sharerName;

    /**
     * 分享者头像
     */
    public String sharerAvatar;

    /**
     * Keys are read in order, and parsing stops at the first missing or mistyped one. The
     * exception is only logged, so the caller still gets an object, with that field and all later
     * ones left at zero or null.
     */
    public static SharedWallpaper fromJSON(JSONObject json) {
        SharedWallpaper vo = new SharedWallpaper();
        try {
            vo.sharer = json.getLong("sharer");
            vo.id = json.getLong("id");
            vo.md5 = json.getString("md5");
            vo.original = json.getString("original");
            vo.large = json.getString("large");
            vo.small = json.getString("small");
            vo.thumbnail = json.getString("thumbnail");
            vo.width = json.getInt("width");
            vo.height = json.getInt("height");
            vo.size = json.getInt("size");
            // The sharer name and avatar are optional here, so when they are absent they stay null
            // and parsing is not stopped.
            if (json.has("sharerName")) {
                vo.sharerName = json.getString("sharerName");
            }
            if (json.has("sharerAvatar")) {
                vo.sharerAvatar = json.getString("sharerAvatar");
            }
        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
        }
        return vo;
    }

    /**
     * The image fields come from the timeline event, and the sharer id, name and avatar come from
     * the timeline author.
     */
    public static SharedWallpaper fromTimeline(TimelineInfo timeline) {
        SharedWallpaper vo = new SharedWallpaper();
        // The cast assumes the event is a TimelineSharedWallpaper; any other event type throws
        // ClassCastException here.
        TimelineSharedWallpaper tmp = (TimelineSharedWallpaper) timeline.event;
        UserProfile author = timeline.author;
        vo.sharer = author.id;
        vo.id = tmp.id;
        vo.md5 = tmp.md5;
        vo.original = tmp.original;
        vo.large = tmp.large;
        vo.small = tmp.small;
        vo.thumbnail = tmp.thumbnail;
        vo.width = tmp.width;
        vo.height = tmp.height;
        vo.size = tmp.size;
        vo.sharerName = author.name;
        vo.sharerAvatar = author.avatar;
        return vo;
    }

}
