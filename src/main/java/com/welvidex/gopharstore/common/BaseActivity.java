/*
 * Gates every screen on the app's startup flow. A static flag records whether WelcomeActivity has
 * run in this process, and any other screen created before that finishes itself and restarts the
 * app. Once the application object is initialized, a screen checks login: it either opens
 * LoginActivity for a result or, if already logged in, starts LoginService, the repeating alarm
 * and the push alias. Initialized screens also listen for connectivity broadcasts and pass
 * recovery to subclasses. The client, login record and network status are all read from the one
 * application object.
 */
package com.welvidex.gopharstore.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.welvidex.appclient.StoreAppClient;
import com.welvidex.appclient.message.StoreMessageClient;
import com.welvidex.gopharstore.service.LoginService;
import com.welvidex.gopharstore.ui.main.WelcomeActivity;
import com.welvidex.gopharstore.ui.mycenter.LoginActivity;

public class BaseActivity extends InstrumentedActivity {

	/**
	 * 要求登录
	 */
	protected static final int CODE_LOGIN = 1001;
	/**
	 * Static, so it lasts for the whole process. It is cleared only by a failed initialize or by
	 * process death, and restart() kills the process, which resets it.
	 */
	private static boolean indexInited = false;// 是否进入主界面，即是否进入过WelcomeActivity
	private BroadcastReceiver netChangedReceiver;
	/**
	 * Set only on the branches that let the screen go on. Subclasses can check isCreated() to skip
	 * their own setup when this base has already finished the activity.
	 */
	private boolean created = false;
	private Handler handler = new Handler();

	public boolean isCreated() {
		return created;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A WelcomeActivity created again after the first run is kept only when it is the sole
		// activity in its task (task size 1). Otherwise it finishes and the existing stack is
		// used.
		if (this instanceof WelcomeActivity && indexInited) {
			// 已进入过主界面时再次创建的WelcomeActivity
			// 获取Activity堆栈个数
			if (getActivityTaskSize() == 1) {
				// 当只有一个实例时，创建它
				created = true;
			} else {
				// 大于一个实例时，销毁它，使用已创建的Activity
				finish();
			}
		} else {
			if (!indexInited) { // 尚未进入过主界面
				if (this instanceof WelcomeActivity) {
					indexInited = true;
					created = true;
				} else {
					// A screen other than WelcomeActivity that is created first in a fresh process
					// is finished, and restart() then relaunches the welcome screen and kills the
					// process.
					finish();
					getGopharStoreApplication().restart();
				}
			} else if (!isInitialized()) {
				// If initialization fails, the flag is cleared so the next screen created goes
				// back through the welcome path.
				if (!getGopharStoreApplication().initialize()) {
					indexInited = false;
					finish();
				} else {
					// 初始化成功
					created = true;

					// The login screen is opened with CODE_LOGIN so onActivityResult can pick out
					// its answer; on success the service, alarm and alias start there instead of
					// here.
					if (!isLogin()) {
						// 需要登录
						startActivityForResult(new Intent(this,
								LoginActivity.class), CODE_LOGIN);
					} else {
						// 已经登录，则启动LoginService
						startLoginService();
						// 设置推送alarm和别名
						getGopharStoreApplication().setAlarm();
						getGopharStoreApplication().setAlias();
					}
				}
			}

			// Checked again because the branch above may have just initialized. The receiver is
			// registered only here, which is why onDestroy checks it for null.
			if (isInitialized()) {
				netChangedReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Connectivity broadcasts arrive on both loss and gain; only a state with
						// an active network reaches onNetRecovery.
						if (getNetStatus().getNetType() != NetStatus.NET_NONE) {
							// 网络恢复，由子类实现
							onNetRecovery();
						}
					}
				};
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(netChangedReceiver, filter);
			}
		}
	}

	/**
	 * 获取Activity堆栈中的个数
	 * 
	 * @return
	 */
	private int getActivityTaskSize() {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		// Takes the first entry of the running task list, the most recent task, and returns how
		// many activities it holds.
		int size = manager.getRunningTasks(100).get(0).numActivities;
		return size;
	}

	/**
	 * 获取Activity堆栈顶的ActivityName
	 * 
	 * @return
	 */
	private String getActivityTopName() {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		// Short class name of the top activity in that same first task.
		String name = manager.getRunningTasks(100).get(0).topActivity
				.getShortClassName();
		return name;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (netChangedReceiver != null) {
			// Finished-early screens never registered, so the field stays null for them.
			unregisterReceiver(netChangedReceiver);
		}
	}

	/**
	 * 网络恢复
	 */
	public void onNetRecovery() {

	}

	public boolean isLogin() {
		// Logged in means a stored user with a non-empty token id; a user object whose token is
		// empty counts as logged out.
		return getLoginInfo().getUserInfo() != null
				&& !TextUtils.isEmpty(getLoginInfo().getUserInfo().getTokenId());
	}

	/*
	 * 不受系统字体大小影响的Resource Resources，使系统调用getResource相关方法时获得的Resources不受系统字体大小影响。
	 */
	@Override
	public Resources getResources() {
		// A default Configuration is applied on every call, which resets the font scale so sizes
		// read through these Resources ignore the system font setting.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	private void startLoginService() {
		Intent intent = new Intent(this, LoginService.class);
		startService(intent);
	}

	/**
	 * 如果用户登录失败，则退出程序
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CODE_LOGIN) {
			// Any result other than RESULT_OK, including the user backing out, uninitializes the
			// app and kills the process.
			if (resultCode != RESULT_OK) {
				// 返回码不为RESULT_OK，则退出系统
				getGopharStoreApplication().uninitialize();
				finish();
				Process.killProcess(Process.myPid());
			} else {
				// 返回码为RESULT_OK，则登录成功，启动LoginService,设置推送alarm和别名
				startLoginService();
				getGopharStoreApplication().setAlarm();
				getGopharStoreApplication().setAlias();
				// Runs after the service and push setup, so subclass code here can rely on them
				// having started.
				onLogin();
			}

		}
	}

	protected void onLogin() {
	}

	public void toastShortInfo(String value) {
		Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
	}

	public void toastLongInfo(String value) {
		Toast.makeText(this, value, Toast.LENGTH_LONG).show();
	}

	public GopharStoreApplication getGopharStoreApplication() {
		// The cast holds only when GopharStoreApplication is the running Application class;
		// otherwise it throws ClassCastException.
		return (GopharStoreApplication) getApplication();
	}

	/**
	 * These accessors all forward to the single application object, so every screen shares the
	 * same client, login record and status.
	 */
	public StoreAppClient getStoreAppClient() {
		return getGopharStoreApplication().getStoreAppClient();
	}

	public LoginInfo getLoginInfo() {
		return getGopharStoreApplication().getLoginInfo();
	}

	public NetConfig getNetConfig() {
		return getGopharStoreApplication().getNetConfig();
	}

	public boolean isInitialized() {
		return getGopharStoreApplication().isInitialized();
	}

	public NetStatus getNetStatus() {
		return getGopharStoreApplication().getNetStatus();
	}

	public StoreMessageClient getMessageClient() {
		return getGopharStoreApplication().getMessageClient();
	}

}
