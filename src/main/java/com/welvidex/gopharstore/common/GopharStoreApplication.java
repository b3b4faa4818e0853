/*
 * Holds process-wide state and controls the app's lifecycle. onCreate builds network status, the
 * stored login record and config, then both clients with the configured base URL. It registers
 * itself as their no-login callback, copies any stored token into them, and sets up JPush and the
 * alias retry task. initialize and uninitialize toggle the flag that screens check. restart
 * uninitializes, relaunches WelcomeActivity in a cleared task and kills the process. onNoLogin
 * clears the stored user before doing the same.
 */
package com.welvidex.gopharstore.common;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.welvidex.appclient.AppClient;
import com.welvidex.appclient.StoreAppClient;
import com.welvidex.appclient.message.StoreMessageClient;
import com.welvidex.appclient.store.StoreUserInfo;
import com.welvidex.gopharstore.service.LoginService;
import com.welvidex.gopharstore.ui.main.PushActivity;
import com.welvidex.gopharstore.ui.main.WelcomeActivity;
import com.welvidex.gopharstore.ui.message.PushReceiver;

import java.util.Set;

public class GopharStoreApplication extends Application implements
		AppClient.OnNoLoginListenner {
	/**
	 * Set by initialize and cleared by uninitialize; screens read it to decide whether to run
	 * login checks and register the network receiver.
	 */
	private boolean isInitialized;
	private LoginInfo loginInfo;
	private NetConfig netConfig;
	private StoreAppClient appClient;
	private StoreMessageClient messageClient;
	/**
	 * Assigned by setAlarm and kept so stopAlarm cancels the same PendingIntent.
	 */
	private PendingIntent pendingIntent;
	private Handler handler;
	private Runnable runnable;

	private NetStatus netStatus;

	@Override
	public void onCreate() {
		super.onCreate();

		// Forcing the class to load on the main thread makes its static handler bind to the main
		// looper before any background thread touches it.
		try {
			/* 在主线程初始化AsyncTask，保证AsyncTask在非主线程中使用 */
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		handler = new Handler();

		netStatus = new NetStatus(this);

		// Order matters: the login record loads the stored user before initToken reads it, and the
		// config must exist before the client takes its base URL.
		loginInfo = new LoginInfo(this);

		netConfig = new NetConfig(this);

		messageClient = new StoreMessageClient();

		appClient = new StoreAppClient(netConfig.getServiceBaseUrl());
		/* 设置网络访问未登录时的回调 */
		appClient.setOnNoLoginListenner(this);
		/* 设置消息服务器未登录时的回调 */
		messageClient.setOnNoLoginListenner(this);
		// Gives both clients a stored token, so requests after a process restart carry it without
		// a new login.
		initToken();
		/* 初始化极光推送 */
		initJpush();
		/* 用于处理设置别名失败的轮询 */
		initRunnable();
	}

	private void initToken() {
		StoreUserInfo userInfo = loginInfo.getUserInfo();
		if (null != userInfo) {
			appClient.setToken(userInfo.getTokenId());
			messageClient.setTokenId(userInfo.getTokenId());
		}

	}

	public void setAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setClass(this, LoginService.class);
		// FLAG_UPDATE_CURRENT reuses the same PendingIntent for this request code, so calling
		// setAlarm again replaces the repeating alarm rather than adding a second one.
		pendingIntent = PendingIntent.getService(this, 111, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Fires at once, then every 300 * 1000 ms = 5 minutes. It wakes the device and starts
		// LoginService each time.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				300 * 1000, pendingIntent);
	}

	private void stopAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	@Override
	public void onNoLogin() {

		// 停止接收消息 设置别名成功状态为false
		JPushInterface.stopPush(this);
		PushReceiver.setSetAlisaSuccess(false);

		loginInfo.setUserInfo(null);
		loginInfo.save();

		/* 通知主界面需要切换到登陆界面 */
		restart();
	}

	private void initJpush() {
		// 推送已停止时恢复推送
		if (JPushInterface.isPushStopped(this)) {
			JPushInterface.resumePush(this);
		}
		// 关闭调试日志
		JPushInterface.setDebugMode(false);

		// 实例化JPushInterface
		JPushInterface.init(this.getApplicationContext());
		// Keeps at most one JPush notification in the bar.
		JPushInterface.setLatestNotificationNumber(this, 1);
	}

	public void setAlias() {
		// The alias is the user's token id, so this needs a stored user; a callback code of 0
		// marks success.
		JPushInterface.setAlias(this, loginInfo.getUserInfo().getTokenId(),
				new TagAliasCallback() {

					@Override
					public void gotResult(int responseCode, String alias, Set<String> tags) {
						if (responseCode != 0) {
							// Any nonzero code retries after 10 * 1000 ms = 10 s through runnable.
							// This repeats until success or until uninitialize removes the pending
							// post.
							handler.postDelayed(runnable, 10 * 1000);
						} else {
							PushReceiver.setSetAlisaSuccess(true);

						}

					}
				});

	}

	private void initRunnable() {
		runnable = new Runnable() {

			@Override
			public void run() {
				setAlias();

			}
		};
	}

	public String getSoftWareVersion() {
		// When the package lookup throws, the literal string "null" is returned, not a null
		// reference.
		String version = "null";

		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
		}

		return version;

	}

	public StoreAppClient getStoreAppClient() {
		return appClient;
	}

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	public NetConfig getNetConfig() {
		return netConfig;
	}

	public StoreMessageClient getMessageClient() {
		return messageClient;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * 进行初始化操作
	 * 
	 * @return true为初始化成功，false为初始化失败
	 */
	public boolean initialize() {
		// Only sets the flag and returns true; BaseActivity treats a false return as failure.
		isInitialized = true;
		return true;
	}

	/**
	 * 逆初始化
	 */
	public void uninitialize() {
		// Teardown order: stop the alarm and any pending alias retry, clear notifications, stop
		// push and LoginService, then log out on the server only if a token is stored.
		isInitialized = false;

		stopAlarm();
		handler.removeCallbacks(runnable);

		// 清除通知栏
		PushReceiver.clearNotification();

		/* 退出后就不会收到极光推送 */
		JPushInterface.stopPush(this);
		Intent intent = new Intent(this, LoginService.class);
		this.stopService(intent);
		if (loginInfo.getUserInfo() != null
				&& !TextUtils.isEmpty(loginInfo.getUserInfo().getTokenId())) {
			loginOutAsyncTask();
		}
	}

	private AsyncTask loginOutAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			// Holds any exception thrown by loginOut; it is recorded here and not rethrown.
			Exception e;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					getStoreAppClient().loginOut();
				} catch (Exception e) {
					this.e = e;
				}
				return null;

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

		}.execute();
	}

	/**
	 * 重新启动APP，切换到登陆界面
	 */
	public void restart() {
		uninitialize();// 逆初始化

		// NEW_TASK is required when starting from an Application context. CLEAR_TASK drops every
		// existing screen, so WelcomeActivity becomes the only one.
		startActivity(new Intent(this, WelcomeActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK));
		// Killing the process resets static state such as BaseActivity's flag, so the relaunched
		// welcome screen starts a fresh run.
		Process.killProcess(Process.myPid());
	}

	public void shutdown() {
		// Opens PushActivity alone in a cleared task; unlike restart it neither uninitializes nor
		// kills the process.
		startActivity(new Intent(this, PushActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	public NetStatus getNetStatus() {
		return netStatus;
	}

}
