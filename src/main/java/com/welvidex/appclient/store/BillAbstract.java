/*
 * Holds one bill summary from getBillAbstract: id, status text, amount, order count, time and the
 * numeric state. Fields are read once from JSON, with 0 for absent numbers and null for absent
 * text.
 */
package com.welvidex.appclient.store;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

/** 账单概要，state：1待结算 2已结算 */
public class BillAbstract {
	private long id;
	private String statuStr;
	private double amount;
	private int orderCount;
	private String time;
	/**
	 * Uses the state codes in the class comment; statuStr holds the matching text from the server.
	 */
	private int state;

	public BillAbstract(JSONObject json) {
		id = json.optLong("id");
		statuStr = AppClient.optString(json, "statuStr");
		amount = json.optDouble("amount", 0);
		orderCount = json.optInt("orderCount");
		time = AppClient.optString(json, "time");
		state = json.optInt("state");
	}

	public long getId() {
		return id;
	}

	public String getStatuStr() {
		return statuStr;
	}

	public double getAmount() {
		return amount;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public String getTime() {
		return time;
	}

	public int getState() {
		return state;
	}
}
