/*
 * Holds one bill with its totals and the orders it covers, as returned by getBillDetail. The JSON
 * constructor reads every field at once and builds the order list through AppClient.toList, while
 * the no-argument constructor leaves an empty list and null or 0 fields.
 */
package com.welvidex.appclient.store;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 账单详情及其订单 */
public class BillDetail {
	private String time;
	private String statuStr;
	private double amount;
	private int orderCount;
	/**
	 * Starts as an empty list, so an instance from the no-argument constructor returns an empty
	 * list rather than null.
	 */
	private List<BillOrder> orders = new ArrayList<BillOrder>();

	public BillDetail() {
	}

	public BillDetail(JSONObject json) throws Exception {
		time = AppClient.optString(json, "time");
		statuStr = AppClient.optString(json, "statuStr");
		amount = json.optDouble("amount", 0);
		orderCount = json.optInt("orderCount");
		// Replaces the initial list; an absent "orders" array still gives an empty list.
		orders = AppClient.toList(json.optJSONArray("orders"), BillOrder.class);
	}

	public String getTime() {
		return time;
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

	public List<BillOrder> getOrders() {
		return orders;
	}
}
