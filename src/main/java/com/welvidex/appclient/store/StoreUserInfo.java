/*
 * Holds the logged-in store user returned by storeLogin: token id, store name and user name.
 * deserialize reads the three keys, and serialize writes the same three keys back, so a serialized
 * object can be read again with deserialize.
 */
package com.welvidex.appclient.store;

import com.welvidex.appclient.AppClient;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录的药店用户 */
public class StoreUserInfo {
	private String tokenId;
	private String storeName;
	private String userName;

	public StoreUserInfo() {
	}

	public String getTokenId() {
		return tokenId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getUserName() {
		return userName;
	}

	/** 把各字段写入 json */
	public void serialize(JSONObject json) {
		try {
			// Writing a null field into JSONObject removes its key, so the deserialize reading it
			// back sees it absent and gets null again.
			json.put("tokenId", tokenId);
			json.put("storeName", storeName);
			json.put("userName", userName);
		} catch (JSONException e) {
			// A JSONException is only printed, and the method returns with whatever keys were
			// already written.
			e.printStackTrace();
		}
	}

	/** 从 json 读出各字段 */
	public void deserialize(JSONObject json) {
		tokenId = AppClient.optString(json, "tokenId");
		storeName = AppClient.optString(json, "storeName");
		userName = AppClient.optString(json, "userName");
	}
}
