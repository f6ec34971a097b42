/*
 * Holds one store app read from a JSON object: copyFrom fills the fields in a fixed order and the
 * getters only read them. Parsing stops at the first missing or mistyped key, and every field
 * after it keeps its default (0, null or an empty snapshot list).
 */
package cyrimex.support.app.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.util.Logger;

/**
 * 应用商店中的应用
 * 
 */
public class App implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private String name;

	private String icon;

	/**
	 * 评分，0到10
	 */
	private int score;

	private int amountOfDownloads;

	private long size;

	/**
	 * 下载地址
	 */
	private String link;

	private String introduction;

	/**
	 * 截图地址
	 */
	private List<String> snapshots = new ArrayList<String>();

	/**
	 * 解析JSON，解析失败时返回已读到的部分
	 */
	public static App copyFrom(JSONObject json) {
		App app = new App();
		// Order matters: if "downloads" is missing, id, name, icon and score are set, while size
		// stays 0, link and introduction stay null and snapshots stays empty.
		try {
			app.id = json.getInt("id");
			app.name = json.getString("name");
			app.icon = json.getString("icon");
			app.score = json.getInt("score");
			app.amountOfDownloads = json.getInt("downloads");
			app.size = json.getLong("size");
			app.link = json.getString("link");
			app.introduction = json.getString("introduction");
			JSONArray array = json.getJSONArray("snapshots");
			for (int i = 0; i < array.length(); i++) {
				app.snapshots.add(array.getString(i));
			}
		} catch (JSONException e) {
			Logger.error(e.getMessage(), e);
		}
		return app;
	}

	public int getId() {
		return id;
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

	public int getAmountOfDownloads() {
		return amountOfDownloads;
	}

	public long getSize() {
		return size;
	}

	public String getLink() {
		return link;
	}

	public String getIntroduction() {
		return introduction;
	}

	/**
	 * Returns the list itself, so changes made by the caller show in this App.
	 */
	public List<String> getSnapshots() {
		return snapshots;
	}

}
