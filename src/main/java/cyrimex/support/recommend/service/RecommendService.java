/*
 * Fetches three kinds of recommendation from the server: share geeks, novelties and friends'
 * shared apps and wallpapers. Each method builds an ApiReq with fixed or given parameters, submits
 * a Runnable to TaskExecutor and returns at once. The worker does the GET, wraps the status in
 * ApiResponse and calls the callback with a parsed DTO or an exception. The callback's first
 * argument is always null.
 */
package cyrimex.support.recommend.service;

import cyrimex.core.constant.Constants;
import cyrimex.core.constant.ResponseCode;
import cyrimex.core.constant.Url;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.service.TaskExecutor;
import cyrimex.support.recommend.dto.RecommendGeek;
import cyrimex.support.recommend.dto.RecommendNovelty;
import cyrimex.support.recommend.dto.RecommendShared;
import cyrimex.util.ApiReq;
import cyrimex.util.ApiResponse;
import cyrimex.util.Logger;
import cyrimex.util.Status;

/**
 * API -------------------------------- Recommend Service ----------- 【推荐】
 * 
 */
public class RecommendService {

	/**
	 * 推荐分享{达人:-- 用户 | -- 应用/壁纸列表}
	 */
	public static void getShareGeek(final FetchCallback<Integer, RecommendGeek> callback) {

		Runnable worker = new Runnable() {
			public void run() {
				try {
					ApiReq req = new ApiReq();
					
					// Asks for one app geek and one wallpaper geek with six items each;
					// RecommendGeek parses the returned appGeeks and wallpaperGeeks arrays.
					req.addData("appGeekSize", 1);
					req.addData("apps", 6);
					req.addData("wallpaperGeekSize", 1);
					req.addData("wallpapers", 6);

					Status http = req.doGet(Url.API_RECOMMEND_GEEKS);

					ApiResponse response = ApiResponse.obtain(http);

					// Any code other than ResponseCode.SUCCESS or a null response is reported through onException.
					if (response != null && response.code() == ResponseCode.SUCCESS) {
						callback.onReceive(null, RecommendGeek.fromJSON(response.data()));
					} else {
						callback.onException(null, new Exception("http " + http.code() + ", " + response));
					}

				} catch (Exception e) {
					// Network and parsing errors are logged and also passed to the callback, so
					// the caller hears of them too.
					Logger.error(e.getMessage(), e);
					callback.onException(null, e);
				}
			}
		};
		// submit returns immediately; results arrive only through the callback.
		TaskExecutor.submit(worker);

	}

	/**
	 * 新鲜事 type: 0：明星新闻 1：游戏公告 2：官方动态 3：手册攻略
	 */
	public static void getNovelty(final int type, final FetchCallback<Integer, RecommendNovelty> callback) {
		Runnable worker = new Runnable() {

			public void run() {
				try {
					ApiReq req = new ApiReq();
					// The caller's type is sent unchanged, with no range check made here.
					req.addData("type", type);
					Status http = req.doGet(Url.API_RECOMMEND_NOVELTY);
					ApiResponse response = ApiResponse.obtain(http);
					if (response != null && response.code() == ResponseCode.SUCCESS) {
						RecommendNovelty recommendNovelty = RecommendNovelty.fromJSON(response.data());
						// A novelty that fails to parse is reported through onException.
						if (recommendNovelty != null)
							callback.onReceive(null, recommendNovelty);
						else
							callback.onException(null, new Exception("http " + http.code() + ", " + response));
					} else {
						callback.onException(null, new Exception("http " + http.code() + ", " + response));
					}

				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					callback.onException(null, e);
				}

			}
		};
		TaskExecutor.submit(worker);

	}

	/**
	 * 获取推荐的应用/壁纸列表
	 * 
	 * @param callback
	 */
	public static void getRecommendShared(final FetchCallback<Object, RecommendShared> callback) {

		Runnable work = new Runnable() {

			public void run() {
				ApiReq req = new ApiReq();
				// Six apps and six wallpapers are requested.
				req.addData("appsSize", 6);
				req.addData("wallpapersSize", 6);
				try {
					Status stat = req.doGet(Url.API_RECOMMEND_SHARED);
					// Only this method checks for an unauthorized status, doing so before reading
					// the body, and then calls unauthorized instead of onException.
					if (stat.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
						callback.unauthorized(null);
					} else {
						ApiResponse res = ApiResponse.obtain(stat);
						if (res != null && res.code() == ResponseCode.SUCCESS) {
							// RecommendShared.fromJSON either returns an object or throws, which
							// the catch below reports.
							callback.onReceive(null, RecommendShared.fromJSON(res.data()));
						} else {
							callback.onException(null, new Exception("http " + stat.code() + ", " + res));
						}
					}

				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					callback.onException(null, e);
				}
			}

		};

		TaskExecutor.submit(work);
	}
}
