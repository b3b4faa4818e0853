/*
 * Holds one message group's summary from getGroupStatus: id, title, icon, unread count and the
 * date and text of its last message. Fields are read once from JSON, with 0 for absent numbers and
 * null for absent text.
 */
package com.welvidex.appclient.message;

import com.welvidex.appclient.AppClient;

import org.json.JSONObject;

/** 消息分组及其未读数、最后一条消息 */
public class GroupStatus {
	/**
	 * This id is what getGroupMessage, clearUnreadCount and deleteMessage take to address the
	 * group.
	 */
	private long groupId;
	private String groupTitle;
	private String groupIcon;
	/**
	 * Kept as a long and read with optLong, so an absent value reads as 0 unread.
	 */
	private long unreadCount;
	private String lastDate;
	private String lastContent;

	public GroupStatus(JSONObject json) {
		groupId = json.optLong("groupId");
		groupTitle = AppClient.optString(json, "groupTitle");
		groupIcon = AppClient.optString(json, "groupIcon");
		unreadCount = json.optLong("unreadCount");
		lastDate = AppClient.optString(json, "lastDate");
		lastContent = AppClient.optString(json, "lastContent");
	}

	public long getGroupId() {
		return groupId;
	}

	public String getGroupTitle() {
		return groupTitle;
	}

	public String getGroupIcon() {
		return groupIcon;
	}

	public long getUnreadCount() {
		return unreadCount;
	}

	/** 毫秒数的字符串 */
	public String getLastDate() {
		return lastDate;
	}

	public String getLastContent() {
		return lastContent;
	}
}
