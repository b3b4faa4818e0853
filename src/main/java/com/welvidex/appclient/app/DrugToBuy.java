/*
 * Holds one drug line of an order (name, specification, company, count, price), built by
 * AppClient.toList through the public JSONObject constructor. It is Serializable so that it can
 * travel inside a serialized DrugOrder.
 */
package com.welvidex.appclient.app;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

import java.io.Serializable;

/** 订单中的一种药品 */
public class DrugToBuy implements Serializable {
	private static final long serialVersionUID = 1L;
	private String cnName;
	private String specification;
	private String company;
	private int count;
	private double price;

	public DrugToBuy(JSONObject json) {
		cnName = AppClient.optString(json, "cnName");
		specification = AppClient.optString(json, "specification");
		company = AppClient.optString(json, "company");
		// Absent or non-numeric count and price both read as 0.
		count = json.optInt("count");
		price = json.optDouble("price", 0);
	}

	public String getCnName() {
		return cnName;
	}

	public String getSpecification() {
		return specification;
	}

	public String getCompany() {
		return company;
	}

	public int getCount() {
		return count;
	}

	public double getPrice() {
		return price;
	}
}
