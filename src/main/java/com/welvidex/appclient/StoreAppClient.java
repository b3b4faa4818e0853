/*
 * Maps each store-server operation to a POST at {serviceBaseUrl}/store/{method} through the shared
 * post, sending the arguments as name/value pairs. Each call then casts "data" to a JSONObject, a
 * JSONArray or a String, and wraps it in a data class or a list built by toList. Methods that
 * return void only check that the server answered code 0. The token used by every call is whatever
 * setToken last stored.
 */
package com.welvidex.appclient;

import com.welvidex.appclient.app.ClientVersion;
import com.welvidex.appclient.app.DrugOrder;
import com.welvidex.appclient.app.DrugOrderAbstract;
import com.welvidex.appclient.app.ServerAddress;
import com.welvidex.appclient.store.BillAbstract;
import com.welvidex.appclient.store.BillDetail;
import com.welvidex.appclient.store.BillStatistical;
import com.welvidex.appclient.store.BindStatistics;
import com.welvidex.appclient.store.PostmanInfo;
import com.welvidex.appclient.store.StoreUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 药店服务器的访问，接口地址为 {serviceBaseUrl}/store/{method}
 */
public class StoreAppClient extends AppClient {
	/**
	 * Prefix for every request and for relative addresses; it is used exactly as given to the
	 * constructor.
	 */
	private String serviceBaseUrl;

	public StoreAppClient(String serviceBaseUrl) {
		this.serviceBaseUrl = serviceBaseUrl;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * A relative url ("/x" or "x") becomes serviceBaseUrl + "/x"; an http(s) url, null or "" is
	 * returned as it is.
	 */
	public String getHttpAbsoluteUrl(String url) {
		if (url == null || url.length() == 0 || url.startsWith("http://")
				|| url.startsWith("https://")) {
			return url;
		}
		// With base B, "img/a.png" and "/img/a.png" both become B + "/img/a.png"; the slash is
		// added only when the url lacks one.
		return serviceBaseUrl + (url.startsWith("/") ? "" : "/") + url;
	}

	private Object call(String method, Object... params) throws Exception {
		// All store calls go through here, so a change to the path pattern affects every method
		// below.
		return post(serviceBaseUrl + "/store/" + method, params);
	}

	public StoreUserInfo storeLogin(String account, String password, String version)
			throws Exception {
		StoreUserInfo userInfo = new StoreUserInfo();
		// The returned tokenId is not stored on this client; later calls send a token only after
		// setToken is called with it.
		userInfo.deserialize((JSONObject) call("storeLogin", "account", account,
				"password", password, "version", version));
		return userInfo;
	}

	public void loginOut() throws Exception {
		call("loginOut");
	}

	/** 心跳 */
	public void storeHeart() throws Exception {
		call("storeHeart");
	}

	public ClientVersion getClientVersion(int type) throws Exception {
		// type is sent as its decimal text, as every non-string value is by post.
		return new ClientVersion((JSONObject) call("getClientVersion", "type", type));
	}

	public List<ServerAddress> getServerAddress() throws Exception {
		// Returns every server entry; StoreMessageClient.setServiceInfo takes the one whose type
		// is 3.
		return toList((JSONArray) call("getServerAddress"), ServerAddress.class);
	}

	/** 待处理订单(状态1~3) */
	public List<DrugOrder> getWaitForDealOrders() throws Exception {
		return toList((JSONArray) call("getWaitForDealOrders"), DrugOrder.class);
	}

	public DrugOrder getOrderDetail(long orderId) throws Exception {
		return new DrugOrder((JSONObject) call("getOrderDetail", "orderId", orderId));
	}

	/** 派送订单，订单变为配送中 */
	public void dispatchOrder(long orderId, int type, String name, long phone)
			throws Exception {
		// orderId and phone are longs and go into the form as plain decimal digits.
		call("dispatchOrder", "orderId", orderId, "type", type, "name", name, "phone", phone);
	}

	public List<PostmanInfo> getAllPostman() throws Exception {
		return toList((JSONArray) call("getAllPostman"), PostmanInfo.class);
	}

	public void addPostman(PostmanInfo postmanInfo) throws Exception {
		// Sends only name and phone; the id of postmanInfo is not sent.
		call("addPostman", "name", postmanInfo.getName(), "phone", postmanInfo.getPhone());
	}

	public void upDataPostman(PostmanInfo postmanInfo) throws Exception {
		call("upDataPostman", "id", postmanInfo.getId(), "name", postmanInfo.getName(),
				"phone", postmanInfo.getPhone());
	}

	public void delPostman(long id) throws Exception {
		// PostmanInfo keeps its id as a decimal string, so callers convert it to a long before
		// passing it here.
		call("delPostman", "id", id);
	}

	/**
	 * @param page 从1开始
	 * @param status 0为全部(4~7)
	 */
	public List<DrugOrderAbstract> getHistoryOrder(int rows, int page, int status)
			throws Exception {
		// rows is the page size, and page counts from 1 as documented above.
		return toList((JSONArray) call("getHistoryOrder", "rows", rows, "page", page,
				"status", status), DrugOrderAbstract.class);
	}

	public BillStatistical getBillStatistical() throws Exception {
		return new BillStatistical((JSONObject) call("getBillStatistical"));
	}

	public List<BillAbstract> getBillAbstract(int rows, int page) throws Exception {
		return toList((JSONArray) call("getBillAbstract", "rows", rows, "page", page),
				BillAbstract.class);
	}

	public BillDetail getBillDetail(long billId) throws Exception {
		return new BillDetail((JSONObject) call("getBillDetail", "billId", billId));
	}

	public void changePassword(String oldPassword, String newPassword) throws Exception {
		call("changePassword", "oldPassword", oldPassword, "newPassword", newPassword);
	}

	public void appFeedback(String resolution, String dpi, String advice, String contact,
			String version, int type) throws Exception {
		call("appFeedback", "resolution", resolution, "dpi", dpi, "advice", advice,
				"contact", contact, "version", version, "type", type);
	}

	/** 通过手机号绑定用户 */
	public void bindUser(String phone, String storeName) throws Exception {
		call("bindUser", "phone", phone, "storeName", storeName);
	}

	/** 通过推广卡(flegId)绑定用户 */
	public void appStoreSavePromotionByFleg(String flegId, String storeName)
			throws Exception {
		call("appStoreSavePromotionByFleg", "flegId", flegId, "storeName", storeName);
	}

	/** 绑定该手机号的药店名 */
	public String getBindStoreName(String phone) throws Exception {
		// A JSON null data gives null; data that is not a string throws ClassCastException at this
		// cast.
		return (String) call("getBindStoreName", "phone", phone);
	}

	public BindStatistics getBindStatistics() throws Exception {
		return new BindStatistics((JSONObject) call("getBindStatistics"));
	}
}
