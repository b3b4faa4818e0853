/*
 * Holds the promotion counts from getBindStatistics, the store's bound users and the current
 * user's bound users, each read as 0 when absent.
 */
package com.welvidex.appclient.store;

import org.json.JSONObject;

/** 推广统计：药店绑定的用户数，本人绑定的用户数 */
public class BindStatistics {
	private int storeCount;
	private int myCount;

	public BindStatistics(JSONObject json) {
		storeCount = json.optInt("storeCount");
		myCount = json.optInt("myCount");
	}

	public int getStoreCount() {
		return storeCount;
	}

	public int getMyCount() {
		return myCount;
	}
}
