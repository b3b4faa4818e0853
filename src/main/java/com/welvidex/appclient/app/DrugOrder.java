/*
 * Holds one full order as returned by getOrderDetail and as each element of getWaitForDealOrders,
 * read once in the constructor and then exposed through getters only. Text fields are null when
 * absent, numbers default to 0 and payed to false, and the drug lines are built by
 * AppClient.toList as DrugToBuy objects. The class is Serializable, and so is DrugToBuy, so an
 * order can be serialized together with its drug list.
 */
package com.welvidex.appclient.app;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * 订单，status：1新订单 2已接单 3配送中 4已送达 5交易完成 6客户取消 7药店取消
 */
public class DrugOrder implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	/**
	 * Holds one of the codes listed in the class comment; statusStr holds the server's text for
	 * it.
	 */
	private int status;
	private String statusStr;
	private String date;
	private double amount;
	private String receiverName;
	private String receiverPhone;
	private String receiverAddress;
	private String payMethod;
	private boolean payed;
	private String deliveryName;
	private String deliveryPhone;
	private List<DrugToBuy> drugs;

	public DrugOrder(JSONObject json) throws Exception {
		id = json.optLong("id");
		status = json.optInt("status");
		statusStr = AppClient.optString(json, "statusStr");
		date = AppClient.optString(json, "date");
		// The 0 fallback also covers a value that is present but not a number.
		amount = json.optDouble("amount", 0);
		receiverName = AppClient.optString(json, "receiverName");
		receiverPhone = AppClient.optString(json, "receiverPhone");
		receiverAddress = AppClient.optString(json, "receiverAddress");
		payMethod = AppClient.optString(json, "payMethod");
		// optBoolean gives false when the key is absent, so an order without "payed" reads as
		// unpaid.
		payed = json.optBoolean("payed");
		deliveryName = AppClient.optString(json, "deliveryName");
		deliveryPhone = AppClient.optString(json, "deliveryPhone");
		// An absent or null "drugs" gives an empty list, never null; building it by reflection can
		// throw, which is why the constructor declares Exception.
		drugs = AppClient.toList(json.optJSONArray("drugs"), DrugToBuy.class);
	}

	public long getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusStr() {
		return statusStr;
	}

	public String getDate() {
		return date;
	}

	public double getAmount() {
		return amount;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getReceiverPhone() {
		return receiverPhone;
	}

	public String getReceiverAddress() {
		return receiverAddress;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public boolean isPayed() {
		return payed;
	}

	public String getDeliveryName() {
		return deliveryName;
	}

	public String getDeliveryPhone() {
		return deliveryPhone;
	}

	public List<DrugToBuy> getDrugs() {
		return drugs;
	}
}
