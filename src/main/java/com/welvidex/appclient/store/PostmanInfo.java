/*
 * Holds one delivery person (id, name, phone) as text. It is built either from a getAllPostman
 * entry or empty and filled through setters before addPostman or upDataPostman. All fields are
 * strings, so the id must be converted to a long for delPostman.
 */
package com.welvidex.appclient.store;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

import java.io.Serializable;

/** 配送人，id 为十进制数字的字符串 */
public class PostmanInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String phone;

	/**
	 * Leaves all fields null for the caller to fill; addPostman reads only name and phone.
	 */
	public PostmanInfo() {
	}

	public PostmanInfo(JSONObject json) {
		id = AppClient.optString(json, "id");
		name = AppClient.optString(json, "name");
		phone = AppClient.optString(json, "phone");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
