/*
 * Holds one drug line of a bill order, just its name and count, read once from JSON (null name and
 * 0 count when absent).
 */
package com.welvidex.appclient.store;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

/** 账单订单中的一种药品 */
public class BillOrderDrug {
	private String cnName;
	private int count;

	public BillOrderDrug(JSONObject json) {
		cnName = AppClient.optString(json, "cnName");
		count = json.optInt("count");
	}

	public String getCnName() {
		return cnName;
	}

	public int getCount() {
		return count;
	}
}
