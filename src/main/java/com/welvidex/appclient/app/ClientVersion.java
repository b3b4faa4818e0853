/*
 * Holds the latest client version, the oldest version that may still run, a download address and a
 * change log, read once from the JSON object returned by getClientVersion. Each field is null when
 * its key is absent or JSON null, and the class offers no setters.
 */
package com.welvidex.appclient.app;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

/** 客户端最新版本信息 */
public class ClientVersion {
	private String version;
	private String compatibleVersion;
	private String downloadAddress;
	private String changeLog;

	public ClientVersion(JSONObject json) {
		version = AppClient.optString(json, "version");
		compatibleVersion = AppClient.optString(json, "compatibleVersion");
		downloadAddress = AppClient.optString(json, "downloadAddress");
		changeLog = AppClient.optString(json, "changeLog");
	}

	public String getVersion() {
		return version;
	}

	/** 可兼容的最低版本，低于它须强制更新 */
	public String getCompatibleVersion() {
		return compatibleVersion;
	}

	/** 下载地址，可为相对地址 */
	public String getDownloadAddress() {
		return downloadAddress;
	}

	public String getChangeLog() {
		return changeLog;
	}
}
