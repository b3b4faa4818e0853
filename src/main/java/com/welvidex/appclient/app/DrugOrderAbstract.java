/*
 * Holds the summary of one order in the list returned by getHistoryOrder: id, date, amount,
 * delivery person, status text and drug lines. Fields are read once in the constructor, with null
 * text, 0 numbers and an empty drug list when keys are absent.
 */
package com.welvidex.appclient.app;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

import java.util.List;

/** 历史订单的概要 */
public class DrugOrderAbstract {
	private long id;
	private String date;
	private double amount;
	private String deliveryName;
	private String deliveryPhone;
	private String statusStr;
	private List<DrugToBuy> drugs;

	public DrugOrderAbstract(JSONObject json) throws Exception {
		id = json.optLong("id");
		date = AppClient.optString(json, "date");
		amount = json.optDouble("amount", 0);
		deliveryName = AppClient.optString(json, "deliveryName");
		deliveryPhone = AppClient.optString(json, "deliveryPhone");
		statusStr = AppClient.optString(json, "statusStr");
		// Uses the same DrugToBuy reader as DrugOrder, so both order views parse drug lines the
		// same way.
		drugs = AppClient.toList(json.optJSONArray("drugs"), DrugToBuy.class);
	}

	public long getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public double getAmount() {
		return amount;
	}

	public String getDeliveryName() {
		return deliveryName;
	}

	public String getDeliveryPhone() {
		return deliveryPhone;
	}

	public String getStatusStr() {
		return statusStr;
	}

	public List<DrugToBuy> getDrugs() {
		return drugs;
	}
}
