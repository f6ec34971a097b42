/*
 * Carries the app payload of a timeline share event: id, type, name, download count, size, score,
 * icon and download link. fromJSON fills it from a JSON object, and toString prints every field.
 */
package cyrimex.support.share.dto;

import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.util.Logger;

public class TimelineSharedApp {

    /**
     * 应用ID
     */
    public int appId;

    /**
     * 应用类型
     */
    public int type;

    /**
     * 应用名
     */
    public String name;

    /**
     * 下载数
     */
    public int downloads;

    /**
     * 应用大小
     */
    public long size;

    /**
     * 应用评分
     */
    public int score;

    /**
     * 应用图标
     */
    public String icon;

    /**
     * 下载地址
     */
    public String link;

    /**
     * All eight keys are required. The first missing or mistyped key ends parsing and is logged,
     * and that field and every later one keep their defaults, while the object is still returned.
     */
    public static TimelineSharedApp fromJSON(JSONObject json) {
        TimelineSharedApp vo = new TimelineSharedApp();
        try {
            vo.appId = json.getInt("appId");
            vo.type = json.getInt("type");
            vo.name = json.getString("name");
            vo.downloads = json.getInt("downloads");
            vo.size = json.getLong("size");
            vo.score = json.getInt("score");
            vo.icon = json.getString("icon");
            vo.link = json.getString("link");
        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
        }
        return vo;
    }

    @Override
    public String toString() {
        return "TimelineSharedApp [appId=" + appId + ", type=" + type + ", name=" + name + ", downloads=" + downloads
                + ", size=" + size + ", score=" + score + ", icon=" + icon + ", link=" + link + "]";
    }

}
