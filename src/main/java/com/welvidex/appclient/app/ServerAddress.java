/*
 * Holds one entry of getServerAddress: a type code, a host address and a port, read once from
 * JSON.
 */
package com.welvidex.appclient.app;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

/** 服务器地址，type 3 为消息服务器 */
public class ServerAddress {
	private int type;
	private String address;
	private int port;

	public ServerAddress(JSONObject json) {
		type = json.optInt("type");
		address = AppClient.optString(json, "address");
		// A missing port reads as 0.
		port = json.optInt("port");
	}

	public int getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
}
