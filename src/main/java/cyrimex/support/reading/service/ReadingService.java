/*
 * Fetches two article feeds over HTTP and turns each JSON array into News objects; on a non-OK
 * status or any error, both methods return an empty list.
 */
package cyrimex.support.reading.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import cyrimex.core.constant.Url;
import cyrimex.core.constant.Constants;
import cyrimex.support.reading.dto.News;
import cyrimex.util.HttpUtil;
import cyrimex.util.Logger;
import cyrimex.util.SP;
import cyrimex.util.Status;

public class ReadingService {
	
	public static List<News> getKnowledgeList(Context ctx) {
		// The knowledge feed pages by id: the saved offset is sent as the start and replaced by
		// the last item's id, e.g. after items with ids 41 to 50 it stores 50 for the next call.
		long offset = SP.getLong(Constants.SP_KEY_KNOWLEDGE_OFFSET, 0L);
		try {
			Status status = HttpUtil
					.get(Url.API_READING_KNOWLEDGE + "?offset="
							+ offset + "&count=" + Constants.SIZE_OF_KNOWLEDGE, null);
			if (status.code() == Constants.HTTP_STATUS_OK) {
				JSONArray array = new JSONArray(status.responseStr());

				List<News> list = new ArrayList<News>();
				for (int i = 0; i < array.length(); i++) {
					News news= News.fromJSON(array.getJSONObject(i));
					list.add(news);
					offset = news.id;
				}
				
				// An empty array leaves the saved offset unchanged.
				SP.saveLong(Constants.SP_KEY_KNOWLEDGE_OFFSET, offset);
				
				return list;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		return Collections.emptyList();
	}
	
	public static List<News> getNews(Context ctx) {
		try {
			// No paging here, so each call asks for the same fixed count.
			Status status = HttpUtil.get(Url.API_NEWS + 
					"?count=" + Constants.SIZE_OF_NEWS, null);
			if (status.code() == Constants.HTTP_STATUS_OK) {
				JSONArray array = new JSONArray(status.responseStr());
				
				List<News> list = new ArrayList<News>();
				for (int i = 0; i < array.length(); i++) {
					News news= News.fromJSON(array.getJSONObject(i));
					list.add(news);
				}
				return list;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		return Collections.emptyList();
	}

}
