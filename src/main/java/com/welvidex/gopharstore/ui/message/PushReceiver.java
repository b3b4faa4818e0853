/*
 * Receives JPush broadcasts and, only after setSetAlisaSuccess(true) has been called, handles the
 * custom-message action: it raises the static hasNewMessage flag and then either calls a
 * registered OnNewMessageListener or posts a system notification. All of its state is static and
 * shared with the rest of the app. The context and NotificationManager are captured on the first
 * handled broadcast, so showNotification and clearNotification depend on onReceive having run
 * first. A single fixed notification id means each new notification replaces the previous one.
 */
package com.welvidex.gopharstore.ui.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.ui.main.MainActivity;

public class PushReceiver extends BroadcastReceiver {
	/**
	 * Reads true until clearNewMessageFlag is called, and is set again by each handled message.
	 */
	public static boolean hasNewMessage = true;
	private static boolean setAlisaSuccess = false;
	private static Context mContext;
	private static NotificationManager notificationManager;
	private static OnNewMessageListener onNewMessageListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before the alias flag is set are ignored entirely, and mContext
		// is not captured from them.
		if (setAlisaSuccess == true) {
			mContext = context;
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Only custom messages are handled; other JPush actions fall through without effect.
			if (intent.getAction().equals(
					"cn.jpush.android.intent.MESSAGE_RECEIVED")) {
				Bundle bundle = intent.getExtras();
				String title = bundle.getString(JPushInterface.EXTRA_TITLE);
				String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				hasNewMessage = true;
				// While a listener is registered, no system notification is posted, and the
				// listener is told about the message instead.
				if (onNewMessageListener == null) {
					analysisData(title, message);
				} else {
					onNewMessageListener.onNewMessage();
				}

			}
		}
	}

	public static void setSetAlisaSuccess(boolean result) {
		setAlisaSuccess = result;

	}

	private void analysisData(String title, String content) {
		showNotification(title, content, null);
	}

	public interface OnNewMessageListener {
		public void onNewMessage();
	}

	public static void setOnNewMessageListener(
			OnNewMessageListener newMessageListener) {
		onNewMessageListener = newMessageListener;
	}

	public static void clearOnNewMessageListener() {
		onNewMessageListener = null;
	}

	public static void clearNewMessageFlag() {
		hasNewMessage = false;
	}

	/**
	 * Shared by showNotification and clearNotification so that cancel removes exactly the
	 * notification that was posted.
	 */
	private final static int CODE_NEW_MESSAGE_NOTIFICATION_ID = 111111;

	public static void clearNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(CODE_NEW_MESSAGE_NOTIFICATION_ID);
		}
	}

	@SuppressWarnings("deprecation")
	public static void showNotification(String title, String content,
			String ticker) {
		// Uses the statically captured mContext, so this only works after onReceive has handled at
		// least one message.
		Notification.Builder builder = new Notification.Builder(mContext);

		builder.setTicker(ticker);
		builder.setSmallIcon(R.drawable.icon_notification);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setAutoCancel(true);

		builder.setDefaults(Notification.DEFAULT_ALL);

		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// A fixed request code with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
		// MainActivity.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				mContext, 111, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		builder.setContentIntent(resultPendingIntent);
		// getNotification is the deprecated form of build; it produces the same Notification.
		Notification notification = builder.getNotification();
		notificationManager.notify(CODE_NEW_MESSAGE_NOTIFICATION_ID,
				notification);
	}
}
