/*
 * Stand-in for the push service SDK's JPushInterface (the SDK is not served by a package registry,
 * and its push server can't be reached here). It keeps whether push is stopped. setAlias answers
 * its callback at once with 0 (alias set). Pushed messages reach the app as the broadcast
 * "cn.jpush.android.intent.MESSAGE_RECEIVED" carrying EXTRA_TITLE and EXTRA_MESSAGE.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * init, setDebugMode and setLatestNotificationNumber do nothing here, while the SDK's init starts
 * its push service.
 */
public class JPushInterface {
	public static final String EXTRA_TITLE = "cn.jpush.android.api.EXTRA_TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.api.EXTRA_MESSAGE";

	private static boolean stopped;

	public static void init(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void setLatestNotificationNumber(Context context, int number) {
	}

	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		callback.gotResult(0, newAlias, null);
	}
}
