/*
 * Fetches app data from the server API in the background. Each static method builds an ApiReq,
 * runs it inside a Runnable submitted to TaskExecutor, and reports through the given FetchCallback
 * from that Runnable. The list or data object of a successful response is turned into App objects
 * with App.copyFrom. Any exception is logged and sent to onException, and nothing else is reported
 * after that. A response whose code is not a success is not treated as an error: the list calls
 * report an empty list and getById reports null.
 */
package cyrimex.support.app.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrimex.core.constant.Constants;
import cyrimex.core.constant.ResponseCode;
import cyrimex.core.constant.Url;
import cyrimex.core.callback.FetchCallback;
import cyrimex.core.service.TaskExecutor;
import cyrimex.support.app.dto.App;
import cyrimex.util.ApiReq;
import cyrimex.util.ApiResponse;
import cyrimex.util.Logger;
import cyrimex.util.Status;

public class AppService {

	/**
	 * Sends size, and sends packageName only when it is non-null; the callback tag is always null.
	 */
	public static void getRecommends(final String packageName, final int size, final FetchCallback<Object, List<App>> listener) {

		// Created outside the worker and filled inside it. If parsing fails partway through, the
		// partly filled list is dropped and onException is called instead.
		final List<App> list = new ArrayList<App>();

		Runnable worker = new Runnable() {

			@Override
			public void run() {
				try {

					ApiReq req = new ApiReq();

					req.addData("size", size);

					if (packageName != null) {
						req.addData("packageName", packageName);
					}

					Status status = req.doGet(Url.API_APP_RECOMMEND);

					ApiResponse resp = ApiResponse.obtain(status);

					if (null != resp && resp.code() == ResponseCode.SUCCESS) {

						JSONArray array = resp.list();

						for (int i = 0; i < array.length(); i++) {
							// An element that is not a JSON object fails this cast, and control
							// passes to the catch block.
							JSONObject json = (JSONObject) array.get(i);
							list.add(App.copyFrom(json));
						}
					}

				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					listener.onException(null, e);
					return;
				}

				listener.onReceive(null, list);
			}
		};

		TaskExecutor.submit(worker);
	}

	/**
	 * Follows the same flow as getRecommends against the similar-apps endpoint, but sends no size.
	 */
	public static void getSimilar(final String packageName, final FetchCallback<Object, List<App>> listener) {

		final List<App> list = new ArrayList<App>();

		Runnable worker = new Runnable() {
			@Override
			public void run() {
				try {

					ApiReq req = new ApiReq();

					if (packageName != null) {
						req.addData("packageName", packageName);
					}

					Status status = req.doGet(Url.API_APP_SIMILAR);

					ApiResponse resp = ApiResponse.obtain(status);

					if (null != resp && resp.code() == ResponseCode.SUCCESS) {

						JSONArray array = resp.list();

						for (int i = 0; i < array.length(); i++) {
							JSONObject json = (JSONObject) array.get(i);
							list.add(App.copyFrom(json));
						}
					}

				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					listener.onException(null, e);
					return;
				}

				listener.onReceive(null, list);
			}
		};

		TaskExecutor.submit(worker);
	}

	/**
	 * Follows the other list calls, but the callback tag is type. An HTTP unauthorized status is
	 * checked before the body is parsed, and in that case only unauthorized is reported, with a
	 * null tag.
	 */
	public static void getList(final int type, final FetchCallback<Integer, List<App>> listener) {

		final List<App> list = new ArrayList<App>();

		Runnable worker = new Runnable() {
			@Override
			public void run() {
				try {

					ApiReq req = new ApiReq();

					req.addData("type", type);

					Status status = req.doGet(Url.API_APP_LIST);

					if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
						listener.unauthorized(null);
						return;
					}

					ApiResponse resp = ApiResponse.obtain(status);

					if (null != resp && resp.code() == ResponseCode.SUCCESS) {

						JSONArray array = resp.list();

						for (int i = 0; i < array.length(); i++) {
							JSONObject json = (JSONObject) array.get(i);
							list.add(App.copyFrom(json));
						}
					}

				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					listener.onException(type, e);
					return;
				}

				listener.onReceive(type, list);
			}
		};

		TaskExecutor.submit(worker);
	}

	/**
	 * Loads the detail of one app. Here the response is obtained before the unauthorized check, so
	 * an exception thrown inside ApiResponse.obtain reaches onException even when the status is
	 * unauthorized.
	 */
	public static void getById(final int id, final FetchCallback<Integer, App> listener) {

		Runnable worker = new Runnable() {
			@Override
			public void run() {
				try {

					ApiReq req = new ApiReq();

					req.addData("id", id);

					Status status = req.doGet(Url.API_APP_DETAIL);

					ApiResponse resp = ApiResponse.obtain(status);

					if (status.code() == Constants.HTTP_STATUS_UNAUTHORIZED) {
						listener.unauthorized(null);
						return;
					}

					// On success the parsed App is reported and the method returns. Any other code
					// falls through to the onReceive call with null below.
					if (null != resp && resp.code() == ResponseCode.SUCCESS) {
						listener.onReceive(id, App.copyFrom(resp.data()));
						return;
					}

				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
					listener.onException(id, e);
					return;
				}

				listener.onReceive(id, null);
			}
		};

		TaskExecutor.submit(worker);
	}
}
