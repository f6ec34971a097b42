/*
 * Describes an app upgrade built from a JSON object by fromJSON; GateService caches the raw JSON
 * and rebuilds this object from it on later reports.
 */
package cyrimex.support.gate.dto;

import java.io.Serializable;

import org.json.JSONObject;

import cyrimex.util.Logger;

/**
 * 新版本配置
 * 
 */
public class UpgradeConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Server-side id, sent back by GateService as existingUpgradeConfigId.
	 */
	public int id;

	/**
	 * 标题
	 */
	public String title;

	/**
	 * 新版本号
	 */
	public int versionCode;

	/**
	 * 新版本名称
	 */
	public String versionName;

	/**
	 * 是否强制升级
	 */
	public int forced;

	/**
	 * 校验码
	 */
	public String md5;

	/**
	 * 文件大小
	 */
	public long size;

	/**
	 * 更新日志
	 */
	public String changelog;

	/**
	 * 下载地址
	 */
	public String downloadUrl;

	/**
	 * 解析JSON
	 * 
	 * @param json
	 * @return
	 */
	public static UpgradeConfig fromJSON(JSONObject json) {
		UpgradeConfig updateConfig = null;

		// Every key is required: a missing or mistyped one throws, and the catch returns null
		// instead of a half-filled object.
		try {
			updateConfig = new UpgradeConfig();

			updateConfig.id = json.getInt("id");
			updateConfig.title = json.getString("title");
			updateConfig.versionCode = json.getInt("versionCode");
			updateConfig.versionName = json.getString("versionName");
			updateConfig.forced = json.getInt("forced");
			updateConfig.md5 = json.getString("md5");
			updateConfig.size = json.getLong("size");
			updateConfig.changelog = json.getString("changelog");
			updateConfig.downloadUrl = json.getString("downloadUrl");
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
			updateConfig = null;
		}

		return updateConfig;
	}

}
