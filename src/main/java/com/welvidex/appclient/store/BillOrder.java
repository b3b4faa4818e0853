/*
 * Holds one order inside a bill detail: id, time, order amount, checkout amount and its drug
 * lines. Fields are read once from JSON, and the drugs come from AppClient.toList, which gives an
 * empty list when the array is absent.
 */
package com.welvidex.appclient.store;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

import java.util.List;

/** 账单中的一个订单 */
public class BillOrder {
	private long id;
	private String time;
	private double orderAmount;
	private double checkOutAmount;
	private List<BillOrderDrug> drugs;

	public BillOrder(JSONObject json) throws Exception {
		id = json.optLong("id");
		time = AppClient.optString(json, "time");
		orderAmount = json.optDouble("orderAmount", 0);
		// Absent or non-numeric amounts read as 0.
		checkOutAmount = json.optDouble("checkOutAmount", 0);
		drugs = AppClient.toList(json.optJSONArray("drugs"), BillOrderDrug.class);
	}

	public long getId() {
		return id;
	}

	public String getTime() {
		return time;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public double getCheckOutAmount() {
		return checkOutAmount;
	}

	public List<BillOrderDrug> getDrugs() {
		return drugs;
	}
}
