/*
 * Holds one message of a group as returned by getGroupMessage, read once from JSON with null for
 * absent text fields. The msgId, together with the group id, is what
 * StoreMessageClient.deleteMessage takes.
 */
package com.welvidex.appclient.message;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

/** 一条消息 */
public class AppMessege {
	private long msgId;
	private String title;
	private String content;
	private String time;
	private String pic;
	private String action;

	public AppMessege(JSONObject json) {
		// A missing msgId reads as 0.
		msgId = json.optLong("msgId");
		title = AppClient.optString(json, "title");
		content = AppClient.optString(json, "content");
		time = AppClient.optString(json, "time");
		pic = AppClient.optString(json, "pic");
		action = AppClient.optString(json, "action");
	}

	public long getMsgId() {
		return msgId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** 毫秒数的字符串 */
	public String getTime() {
		return time;
	}

	public String getPic() {
		return pic;
	}

	/** "action://order_info/订单号" 或网页地址 */
	public String getAction() {
		return action;
	}
}
