/*
 * One article parsed from JSON; ReadingService builds lists of these from both of its feeds.
 */
package cyrimex.support.reading.dto;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.util.Logger;

/**
 * 新闻
 * 
 */
public class News implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;

	/**
	 * 原始URL
	 */
	public String originUrl;

	/**
	 * 来源名称
	 */
	public String originName;

	/**
	 * 标题
	 */
	public String title;

	/**
	 * 正文
	 */
	public String content;

	/**
	 * 封面图
	 */
	public String coverUrl;

	/**
	 * 发布时间
	 */
	public long publishTime;


	public String backLable;
	/**
	 * 解析JSON
	 * 
	 * @param json
	 * @return
	 */
	public static News fromJSON(JSONObject json) {
		// Keys are read in order and a missing one stops parsing: earlier fields keep their
		// values, later ones stay 0 or null, and the partly filled object is still returned.
		News news = new News();

		try {
			news.id = json.getLong("id");
			news.title = json.getString("title");
			news.content = json.getString("content");
			news.coverUrl = json.getString("coverUrl");
			news.originName = json.getString("originName");
			news.originUrl = json.getString("originUrl");
			news.publishTime = json.getLong("publishTime");
		} catch (JSONException e) {
			Logger.error(e.getMessage(), e);
		}

		return news;
	}

}
