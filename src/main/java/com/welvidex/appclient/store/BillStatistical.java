/*
 * Holds account totals from getBillStatistical: the amount and order count for settled (yjs) and
 * for pending (djs) bills. All four values read as 0 when absent.
 */
package com.welvidex.appclient.store;

import org.json.JSONObject;

/** 账户统计：yjs 已结算，djs 待结算 */
public class BillStatistical {
	private double yjsAmount;
	private double djsAmount;
	private int yjsOrderCount;
	private int djsOrderCount;

	public BillStatistical(JSONObject json) {
		// The 0 fallback also covers a value present but not a number.
		yjsAmount = json.optDouble("yjsAmount", 0);
		djsAmount = json.optDouble("djsAmount", 0);
		yjsOrderCount = json.optInt("yjsOrderCount");
		djsOrderCount = json.optInt("djsOrderCount");
	}

	public double getYjsAmount() {
		return yjsAmount;
	}

	public double getDjsAmount() {
		return djsAmount;
	}

	public int getYjsOrderCount() {
		return yjsOrderCount;
	}

	public int getDjsOrderCount() {
		return djsOrderCount;
	}
}
