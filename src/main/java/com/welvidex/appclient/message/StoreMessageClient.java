package com.welvidex.appclient.message;

import com.welvidex.appclient.AppClient;
import com.welvidex.appclient.app.ServerAddress;

import org.json.JSONArray;

import java.util.List;

/**
 * 消息服务器的访问，接口地址为 http://{address}:{port}/message/{method}
 */
public class StoreMessageClient extends AppClient {
	private String serviceBaseUrl;

	/**
	 * Stores into the token field that post sends as the "token" header, the same as
	 * StoreAppClient.setToken.
	 */
	public void setTokenId(String tokenId) {
		this.token = tokenId;
	}

	/** 设置消息服务器的地址(getServerAddress 中 type 为 3 的一项) */
	public void setServiceInfo(ServerAddress serverAddress) {
		serviceBaseUrl = "http://" + serverAddress.getAddress() + ":"
				+ serverAddress.getPort();
	}

	private Object call(String method, Object... params) throws Exception {
		// Requires setServiceInfo to have run first.
		return post(serviceBaseUrl + "/message/" + method, params);
	}

	public int getUnreadMessagesCount() throws Exception {
		// org.json may hand back an Integer, a Long or another Number, so the cast goes through
		// Number and intValue.
		return ((Number) call("getUnreadMessagesCount")).intValue();
	}

	public List<GroupStatus> getGroupStatus() throws Exception {
		return toList((JSONArray) call("getGroupStatus"), GroupStatus.class);
	}

	/** 分组的消息，最新的在前 */
	public List<AppMessege> getGroupMessage(long groupId) throws Exception {
		return toList((JSONArray) call("getGroupMessage", "groupId", groupId),
				AppMessege.class);
	}

	public void clearUnreadCount(long groupId) throws Exception {
		call("clearUnreadCount", "groupId", groupId);
	}

	public void deleteMessage(long msgId, long groupId) throws Exception {
		call("deleteMessage", "msgId", msgId, "groupId", groupId);
	}
}
