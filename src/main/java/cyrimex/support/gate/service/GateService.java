/*
 * Calls the gate API in two ways. hola runs on the calling thread and hands any shared app names
 * to ShareService. report runs on TaskExecutor, posts device details, and answers its callback
 * with an upgrade config from the server or, failing that, from the copy cached in the dict table
 * under key upgrade_config. Each config the server sends overwrites that cache.
 */
package cyrimex.support.gate.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import cyrimex.core.constant.ResponseCode;
import cyrimex.core.constant.Url;
import cyrimex.core.callback.RequestSuccessCallback;
import cyrimex.core.service.DBService;
import cyrimex.core.service.MainApplication;
import cyrimex.core.service.TaskExecutor;
import cyrimex.support.gate.dto.HolaResponse;
import cyrimex.support.gate.dto.ReportResponse;
import cyrimex.support.gate.dto.UpgradeConfig;
import cyrimex.support.share.service.ShareService;
import cyrimex.util.ApiReq;
import cyrimex.util.ApiResponse;
import cyrimex.util.Logger;
import cyrimex.util.PhoneHelper;
import cyrimex.util.Status;

public class GateService {

	/**
	 * 打招呼
	 */
	public static void hola() {
		ApiReq req = new ApiReq();
		req.addData("ts", 0);

		try {
			Status status = req
					.doGet(Url.API_HOLA);

			ApiResponse resp = ApiResponse.obtain(status);
			// A null response or any code other than SUCCESS is ignored, and request errors are
			// only logged.
			if (resp != null && resp.code() == ResponseCode.SUCCESS) {
				// 分享的应用
				HolaResponse holaResp = HolaResponse.fromJSON(resp.data());
				if (holaResp != null && !holaResp.sharedApps.isEmpty()) {
					ShareService.addSharedApp(holaResp.sharedApps);
				}
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 晒晒我吧
	 * 
	 * @param callback
	 */
	public static void report(
			final RequestSuccessCallback<Object, ReportResponse> callback) {
		// The callback is invoked from inside this Runnable, on whatever thread TaskExecutor runs
		// it.
		Runnable worker = new Runnable() {

			@Override
			public void run() {
				Context ctx = MainApplication.getContext();

				// 获取IMEI
				String imei = ((TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				// 获取分辨率
				DisplayMetrics metric = ctx.getResources().getDisplayMetrics();
				// 获取运营商
				TelephonyManager telephonyManager = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				String isp = telephonyManager.getSimOperator();

				ApiReq req = new ApiReq();
				req.addData("deviceId", PhoneHelper.getDeviceId());
				// imei and isp are sent only when non-null; dm is width x height x density, e.g.
				// 1080x1920x3.0.
				if (imei != null) {
					req.addData("imei", imei);
				}
				if (isp != null) {
					req.addData("isp", isp);
				}
				req.addData("dm", metric.widthPixels + "x" + metric.heightPixels
						+ "x" + metric.density);
				req.addData("brand", Build.BRAND);
				req.addData("model", Build.MODEL);

				ReportResponse result = null;

				// 更新信息
				UpgradeConfig existingUpgradeConfig = getExistingUpgradeConfig();
				// A cached config is reported by id and preloaded into the result, so the callback
				// still gets it when the request fails or the server sends no upgrade.
				if (existingUpgradeConfig != null) {
					req.addData("existingUpgradeConfigId",
							existingUpgradeConfig.id);
					
					result = new ReportResponse();
					result.upgrade = existingUpgradeConfig;
				}

				try {
					Status status = req
							.doPost(Url.API_REPORT);
					ApiResponse resp = ApiResponse.obtain(status);
					if (resp != null && resp.code() == ResponseCode.SUCCESS) {
						// On success a result exists even without a cached config, so the callback
						// can fire with upgrade null.
						if (result == null) {
							result = new ReportResponse();
						}

						if (resp.data().has("upgrade")) {
							JSONObject upgradeConfigJson = resp.data()
									.getJSONObject("upgrade");
							result.upgrade = UpgradeConfig
									.fromJSON(upgradeConfigJson);

							// The raw JSON is cached so the next report can parse it again through
							// getExistingUpgradeConfig.
							saveUpgradeConfig(upgradeConfigJson.toString());
						}
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
				}

				// With no cached config and a failed request, no callback is made.
				if (result != null) {
					callback.onResponse(null, result);
				}
			}
		};

		TaskExecutor.submit(worker);
	}

	/**
	 * replace on dict keeps one upgrade_config row, overwritten on each save; the connection is
	 * closed even if the write fails.
	 */
	private static void saveUpgradeConfig(String json) {
		DBService dbHelper = new DBService();
		dbHelper.open();

		try {
			ContentValues value = new ContentValues();
			value.put("key", "upgrade_config");
			value.put("value", json);

			dbHelper.replace("dict", null, value);
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Returns null when no row exists, when the stored JSON can't be parsed or lacks a field, or
	 * when the query fails.
	 */
	public static UpgradeConfig getExistingUpgradeConfig() {
		UpgradeConfig updateConfig = null;

		DBService dbHelper = new DBService();
		dbHelper.open();

		try {
			Cursor c = dbHelper.query(
					"select key,value from dict where key = ?",
					new String[] { "upgrade_config" });
			if (c.moveToNext()) {
				updateConfig = UpgradeConfig.fromJSON(new JSONObject(DBService
						.getString(c, "value")));
			}
			c.close();
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		} finally {
			dbHelper.close();
		}

		return updateConfig;
	}
}
