/*
 * Sends form-encoded POST requests and unpacks the server's {"code","msg","data"} answer: post
 * builds the body from name/value pairs, adds the token header when one is set, reads the whole
 * reply as UTF-8 text and returns "data" only when code is 0. Network failures become an Exception
 * with a fixed message, and any nonzero code becomes an Exception carrying msg; code 401 first
 * notifies the registered listener. The static helpers optString and toList are what the data
 * classes use to read fields and to build typed lists from JSON arrays.
 */
package com.welvidex.appclient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器访问的公共部分：表单POST，应答为 {"code", "msg", "data"}，code 0 为成功。
 */
public class AppClient {

	/** 服务器应答未登录(code 401)时的回调 */
	public interface OnNoLoginListenner {
		void onNoLogin();
	}

	private OnNoLoginListenner onNoLoginListenner;
	/**
	 * Set by subclasses and sent as the "token" request header on every later post; null or ""
	 * sends no header.
	 */
	protected String token;

	public void setOnNoLoginListenner(OnNoLoginListenner listenner) {
		this.onNoLoginListenner = listenner;
	}

	/**
	 * POST params (name, value, name, value ...) to url and return the "data" of the answer, null
	 * for a JSON null. A null value is sent as "".
	 * 
	 * @throws Exception with the server's msg when code is not 0 (401 calls the listener first)
	 */
	protected Object post(String url, Object... params) throws Exception {
		StringBuilder body = new StringBuilder();
		// Reads params two at a time, so an odd trailing name is dropped; ("a", 1, "b", null)
		// gives "a=1&b=". Names are appended as given, and only values are URL-encoded.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			Object value = params[i + 1];
			body.append(params[i]).append('=').append(URLEncoder.encode(
					value == null ? "" : value.toString(), "UTF-8"));
		}
		String text;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect timeout is 10 s and read timeout 20 s; passing either limit throws an
			// IOException, which is reported as the network failure below.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			if (token != null && token.length() > 0) {
				conn.setRequestProperty("token", token);
			}
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// For HTTP error statuses getInputStream throws IOException, so such replies also end
			// in the network-failure exception and never reach the code check.
			text = readText(conn.getInputStream());
			conn.disconnect();
		} catch (IOException e) {
			throw new Exception("网络连接失败", e);
		}
		JSONObject json = new JSONObject(text);
		int code = json.getInt("code");
		// The listener runs before the exception below, so a 401 both notifies the listener and
		// still fails the call.
		if (code == 401 && onNoLoginListenner != null) {
			onNoLoginListenner.onNoLogin();
		}
		if (code != 0) {
			throw new Exception(json.optString("msg"));
		}
		// The result is whatever org.json parsed (JSONObject, JSONArray, String, Number or
		// Boolean), and callers cast it to the type they expect.
		return json.isNull("data") ? null : json.get("data");
	}

	/**
	 * Collects every byte before decoding, so a multi-byte UTF-8 character split across two reads
	 * still decodes correctly.
	 */
	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int count;
		while ((count = in.read(bytes)) != -1) {
			buffer.write(bytes, 0, count);
		}
		in.close();
		return buffer.toString("UTF-8");
	}

	/** The string of name, or null when it is absent or JSON null. */
	public static String optString(JSONObject json, String name) {
		// Unlike a plain optString, this gives null rather than text when the key is absent or
		// holds JSON null, which lets data classes tell "no value" from "".
		return json.isNull(name) ? null : json.optString(name);
	}

	/** Each object of array through cls's constructor taking a JSONObject; null gives an empty list. */
	public static <T> List<T> toList(JSONArray array, Class<T> cls) throws Exception {
		List<T> list = new ArrayList<T>();
		for (int i = 0; array != null && i < array.length(); i++) {
			// Looks up a public constructor taking a JSONObject by reflection, so each element
			// class must declare one; a missing constructor or a non-object element throws, and a
			// null array gives an empty list.
			list.add(cls.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
		}
		return list;
	}
}
