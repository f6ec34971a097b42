/*
 * Carries the image payload of a timeline wallpaper share: id, MD5, addresses of four image
 * variants, dimensions and size. SharedWallpaper.fromTimeline copies these fields and adds sharer
 * data taken from the timeline author.
 */
package cyrimex.support.share.dto;

import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.util.Logger;

public class TimelineSharedWallpaper {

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
     * Reads the keys in declaration order. On the first missing or mistyped key the exception is
     * logged and the partly filled object is still returned, so callers never see a JSONException.
     */
    public static TimelineSharedWallpaper fromJSON(JSONObject json) {
        TimelineSharedWallpaper vo = new TimelineSharedWallpaper();
        try {
            vo.id = json.getLong("id");
            vo.md5 = json.getString("md5");
            vo.original = json.getString("original");
            vo.large = json.getString("large");
            vo.small = json.getString("small");
            vo.thumbnail = json.getString("thumbnail");
            vo.width = json.getInt("width");
            vo.height = json.getInt("height");
            vo.size = json.getInt("size");
        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
        }
        return vo;
    }

    /**
     * Lists every field except the original image address.
     */
    @Override
    public String toString() {
        return "TimelineSharedWallpaper [id=" + id + ", md5=" + md5 + ", large=" + large + ", small=" + small
                + ", thumbnail=" + thumbnail + ", width=" + width + ", height=" + height + ", size=" + size + "]";
    }

}
