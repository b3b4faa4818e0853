/*
 * Builds the service base URL from a stored address and port, falling back to the default
 * constants when none are saved. The URL is computed once in load, so it reflects only what was
 * stored when the object was constructed.
 */
package com.welvidex.gopharstore.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class NetConfig {
	public static final String DEFAULT_SERVICE_ADDR = "service.example";// 远程
	public static final Integer DEFAULT_SERVICE_PORT = 8088;
	public static final String DEBUG_SERVICE_ADDR = "172.20.2.221";// 调试服务器
	public static final Integer DEBUG_SERVICE_PORT = 8080;

	private Context context;

	private String serviceAddr;
	private Integer servicePort;
	private String serviceBaseUrl;

	public NetConfig(Context context) {
		super();
		this.context = context;

		load();
	}

	private void load() {
		SharedPreferences preferences = context.getSharedPreferences(
				getClass().toString(), Context.MODE_PRIVATE);
		Uri.Builder builder = new Uri.Builder();
		serviceAddr = preferences.getString("serviceAddr", DEFAULT_SERVICE_ADDR);
		servicePort = preferences.getInt("servicePort", DEFAULT_SERVICE_PORT);
		serviceBaseUrl = builder.scheme("http")
				.encodedAuthority(serviceAddr + ":" + servicePort).toString();
	}

	public void save() {
		SharedPreferences preferences = context.getSharedPreferences(
				getClass().toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("serviceAddr", serviceAddr);
		// putInt unboxes the Integer, so a null port throws here.
		edit.putInt("servicePort", servicePort);
		edit.commit();
	}

	public String getServiceAddr() {
		return serviceAddr;
	}

	public void setServiceAddr(String serviceAddr) {
		// Setters change only the fields; serviceBaseUrl is not rebuilt until a new instance loads
		// the values after save().
		this.serviceAddr = serviceAddr;
	}

	public Integer getServicePort() {
		return servicePort;
	}

	public void setServicePort(Integer servicePort) {
		this.servicePort = servicePort;
	}

	public String getServiceBaseUrl() {
		return serviceBaseUrl;
	}

}
