/*
 * A shared app read from JSON: fromJSON sets appId, name, icon and score in that order, and the
 * getters return them.
 */
package cyrimex.support.share.dto;

import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.util.Logger;

/**
 * 分享的应用
 */
public class SharedApp {

    /**
     * 应用ID
     */
    private int appId;

    /**
     * 应用名
     */
    private String name;

    /**
     * 应用图标
     */
    private String icon;

    /**
     * 应用评分
     */
    private int score;

    public static SharedApp fromJSON(JSONObject json) {
        SharedApp vo = new SharedApp();
        // A missing or mistyped key stops parsing at that point: the error is logged, and the
        // object is returned with the later fields left at 0 or null.
        try {
            vo.appId = json.getInt("appId");
            vo.name = json.getString("name");
            vo.icon = json.getString("icon");
            vo.score = json.getInt("score");
        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
        }
        return vo;
    }

    public int getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getScore() {
        return score;
    }

}
