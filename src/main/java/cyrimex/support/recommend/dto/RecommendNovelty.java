/*
 * Parses a novelty item, an integer type and a content array of strings, and stores the strings as
 * a List<String> in the untyped content field; RecommendService.getNovelty reports a null result
 * as an error.
 */
package cyrimex.support.recommend.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrimex.util.Logger;

/**
 * 
 * 推荐新鲜事
 * 
 */
public class RecommendNovelty {
	/**
	 * 0：明星新闻,1:游戏公告 2：官方动态,3：手册攻略
	 */
	public int type;
	/**
	 * content
	 */
	public Object content;
	
	public static RecommendNovelty fromJSON(JSONObject obj) {
		try {
			RecommendNovelty novelty = new RecommendNovelty();
			// Any JSON error, such as a missing type or content key, makes the method return null
			// instead of a partly filled object.
			novelty.type = obj.getInt("type");
			JSONArray contentArray = obj.getJSONArray("content");
			List<String> contents = new ArrayList<String>(contentArray.length());
			for (int i = 0, len = contentArray.length(); i < len; i++) {
				contents.add(contentArray.getString(i));
			}
			novelty.content = contents;
			return novelty;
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
