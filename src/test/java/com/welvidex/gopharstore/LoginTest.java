/*
 * Drives login and the ways a session ends against the test server: the login screen's field
 * checks, and the state a good login sets up, such as the store name, LoginService, a repeating
 * heartbeat alarm and push handling. It then covers logout, exit, a server that no longer knows
 * the token, and changing the server address. Helpers start the app at its login screen, wait out
 * the main screen's first loads, probe the server with a saved token, and check a restart request
 * before rebuilding the app from saved state. Server data is read only while holding the server
 * object's monitor.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.welvidex.appclient.StoreAppClient;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.common.GopharStoreApplication;
import com.welvidex.gopharstore.common.LoginInfo;
import com.welvidex.gopharstore.common.NetConfig;
import com.welvidex.gopharstore.service.LoginService;
import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.main.WelcomeActivity;
import com.welvidex.gopharstore.ui.mycenter.AboutActivity;
import com.welvidex.gopharstore.ui.mycenter.LoginActivity;
import com.welvidex.gopharstore.ui.mycenter.NetConfigActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.FutureTask;

/** Log in, heartbeat, log out, exit, "not logged in", the hidden server settings. */
public class LoginTest extends AppTestBase {

	private static GopharStoreApplication app() {
		return (GopharStoreApplication) RuntimeEnvironment.getApplication();
	}

	private static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The first store's lastHeart is an empty string until a heartbeat arrives, so a non-empty
	 * value shows that a heartbeat reached the server.
	 */
	private String lastHeart() throws Exception {
		synchronized (server) {
			return server.data().getJSONArray("stores").getJSONObject(0).getString("lastHeart");
		}
	}

	@SuppressWarnings("unchecked")
	private static LoginActivity startLogin() throws Exception {
		// As in Launch, the controller array is passed to startApp, and the activity that shows
		// first is the login screen.
		ActivityController<MainActivity>[] main = new ActivityController[1];
		return startApp(main).get();
	}

	/** Logs in and lets the main screen's first loads end (AsyncTasks run one after another). */
	private MainActivity loggedIn() throws Exception {
		final MainActivity main = login();
		// The unread dot and three pending orders show that the first answers arrived. An empty
		// task is then queued on AsyncTask's serial executor and awaited: that executor runs tasks
		// one at a time in order, so every task queued before it has also finished.
		waitFor(() -> main.findViewById(R.id.img_not_read).getVisibility() == View.VISIBLE
				&& ((ListView) main.findViewById(R.id.wait_deal_listview)).getCount() == 3);
		FutureTask<Object> last = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get();
		return main;
	}

	/** The server no longer knows the token. */
	private static boolean dropped(String token) {
		// A fresh client carrying only the token asks for a heartbeat. Success means the token is
		// still live. Only the server's not-logged-in message counts as dropped; any other
		// failure, such as no connection, returns false.
		StoreAppClient client = new StoreAppClient("http://127.0.0.1:8088");
		client.setToken(token);
		try {
			client.storeHeart();
			return false;
		} catch (Exception e) {
			return "未登录".equals(e.getMessage());
		}
	}

	/** restart() started WelcomeActivity in a new task and killed the process; a new one starts from the saved state. */
	private static LoginActivity restarted() throws Exception {
		// The restart is checked first: WelcomeActivity started with CLEAR_TASK, and the process
		// marked killed.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The host keeps running in the same JVM, so the static indexInited flag and the
		// application object would carry the old run's state unless they are reset here and
		// onCreate is run again by hand.
		setStatic(BaseActivity.class, "indexInited", false);
		app().onCreate();
		return startLogin();
	}

	private static void confirmMine(MainActivity main, int position) {
		// Row positions count the header as 0. In the app's dialogs the negative button is the
		// confirming one. Idling afterwards runs the work the click posted.
		tapMine(main, position);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginShowsStoreAndStartsHeartbeatAlarmAndPush() throws Exception {
		MainActivity main = login();
		waitFor(() -> "康宁大药房(中山路店)".equals(text(main.getFragmentManager()
				.findFragmentById(R.id.content).getView(), R.id.txt_store_name)));
		assertTrue(shadowOf(app()).getAllStartedServices().stream()
				.anyMatch(i -> LoginService.class.getName().equals(i.getComponent().getClassName())));
		// The 5-minute alarm starts LoginService, whose heartbeat reaches the server.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(300 * 1000, alarm.getIntervalMs());
		// The shadow alarm manager only records alarms, so the alarm is fired by hand: the service
		// is built with the alarm's own saved intent and started once.
		Intent heart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LoginService.class.getName(), heart.getComponent().getClassName());
		// The value is empty before the service runs, so the non-empty value awaited below can
		// only come from this start.
		assertEquals("", lastHeart());
		Robolectric.buildService(LoginService.class, heart).create().startCommand(0, 1);
		waitFor(() -> !lastHeart().isEmpty());
		// The push alias is set: a push broadcast is taken, with the main screen showing it vibrates
		// and sounds (a device has a notification sound; the host is given one).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// setPackage limits the broadcast to the app's own receiver; idling the main looper then
		// lets it run before vibration is checked.
		app().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app().getPackageName())
				.putExtra(JPushInterface.EXTRA_TITLE, "新订单").putExtra(JPushInterface.EXTRA_MESSAGE, "m"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void loginFieldRulesAndWrongPassword() throws Exception {
		final LoginActivity login = startLogin();
		EditText account = (EditText) login.findViewById(R.id.editAccount);
		EditText password = (EditText) login.findViewById(R.id.editPassword);
		View button = login.findViewById(R.id.btnLogin);
		button.performClick();
		assertEquals("请输入账号", account.getError().toString());
		// 33 characters is one more than the 32 accepted further down, so this gives the account
		// error.
		account.setText("123456789012345678901234567890123");
		button.performClick();
		assertEquals("账号错误", account.getError().toString());
		// Surrounding spaces are trimmed into the field itself, and the password is checked only
		// once the account passes.
		account.setText("  store01 ");
		button.performClick();
		assertEquals("store01", account.getText().toString());
		assertEquals("请输入密码", password.getError().toString());
		// 5 characters is too short and 17 too long, compared with the 16 accepted further down.
		password.setText("12345");
		button.performClick();
		assertEquals("密码错误", password.getError().toString());
		password.setText("12345678901234567");
		// Clearing the error mimics typing, which clears it, so the next assertion proves that a
		// fresh error was set.
		password.setError(null);
		button.performClick();
		assertEquals("密码错误", password.getError().toString());
		// 32 and 16 characters pass the rules: the server answers.
		account.setText("12345678901234567890123456789012");
		password.setText("1234567890123456");
		password.setError(null);
		button.performClick();
		// A rejection from the server comes as a toast rather than a field error; it keeps the
		// screen open and the user logged out.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(password.getError());
		assertFalse(login.isFinishing());
		assertNull(app().getLoginInfo().getUserInfo());
		// The padded credentials still succeed because they are trimmed; the account is then
		// stored, as a new LoginInfo reads it back.
		account.setText(" " + ACCOUNT + " ");
		password.setText(" " + PASSWORD + " ");
		button.performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(ACCOUNT, new LoginInfo(app()).getAccount());
	}

	@Test
	public void logOutFromHeaderRowShowsLoginAgain() throws Exception {
		MainActivity main = loggedIn();
		String token = app().getLoginInfo().getUserInfo().getTokenId();
		// Row 0 is the header row; confirming its dialog logs out.
		confirmMine(main, 0);
		assertTrue(main.isFinishing());
		assertNull(new LoginInfo(app()).getUserInfo());
		// The server drops the session only after the screen has finished, so the test waits until
		// the old token is refused.
		waitFor(() -> dropped(token));
		LoginActivity login = restarted();
		// The restarted login screen comes back with the stored account filled in.
		assertEquals(ACCOUNT, text(login.getWindow().getDecorView(), R.id.editAccount));
	}

	@Test
	public void exitFromLastRow() throws Exception {
		MainActivity main = loggedIn();
		String token = app().getLoginInfo().getUserInfo().getTokenId();
		// Row 6 is the last row, and confirming it exits the app.
		confirmMine(main, 6);
		assertTrue(main.isFinishing());
		// Exit undoes what login set up: the application is no longer initialized, no alarm is
		// left, and LoginService is stopped.
		assertFalse(app().isInitialized());
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertEquals(LoginService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		waitFor(() -> dropped(token));
		// The kill comes later: it has not happened yet, and it has happened after two seconds of
		// main-looper time.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void notLoggedInAnswerRestartsAtLogin() throws Exception {
		MainActivity main = loggedIn();
		// After server.reset() the refresh below gets the not-logged-in answer this test is about.
		server.reset();
		main.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		// That answer clears the login both in memory and in storage and stops push before the app
		// restarts.
		assertNull(app().getLoginInfo().getUserInfo());
		assertNull(new LoginInfo(app()).getUserInfo());
		assertTrue(JPushInterface.isPushStopped(app()));
		assertTrue(restarted().findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void quickLogoTapsOpenServerSettingsUsedAfterRestart() throws Exception {
		LoginActivity login = startLogin();
		// The logo has no id: it is the first child of the content view's first child.
		View logo = ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		for (int i = 0; i < 9; i++) {
			// A pause of more than 400 ms after the fourth tap starts the count again.
			ShadowSystemClock.advanceBy(Duration.ofMillis(i == 4 ? 500 : 100));
			logo.performClick();
			assertEquals(i == 8, shadowOf(login).peekNextStartedActivity() != null);
		}
		NetConfigActivity config = follow(login, NetConfigActivity.class).get();
		EditText addr = (EditText) config.findViewById(R.id.editServiceAddr);
		EditText port = (EditText) config.findViewById(R.id.editServicePort);
		// The settings screen opens filled with the current address and port.
		assertEquals("service.example", addr.getText().toString());
		assertEquals("8088", port.getText().toString());
		// A blank address, and then an empty port, are each refused with a field error, and the
		// screen stays open.
		addr.setText(" ");
		config.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入正确的webservice地址！", addr.getError().toString());
		addr.setText("127.0.0.1");
		port.setText("");
		config.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入正确的webservice端口！", port.getError().toString());
		assertFalse(config.isFinishing());
		port.setText("1");
		config.findViewById(R.id.btn_confirm).performClick();
		assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(config.isFinishing());
		// The saved base URL is built from the new address and port.
		assertEquals("http://127.0.0.1:1", new NetConfig(app()).getServiceBaseUrl());
		// The restarted app sends its calls to the saved address: nothing listens on port 1.
		final LoginActivity again = restarted();
		((EditText) again.findViewById(R.id.editAccount)).setText(ACCOUNT);
		((EditText) again.findViewById(R.id.editPassword)).setText(PASSWORD);
		// Login now fails with a network error toast, and the login screen stays open.
		again.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}
	@Test
	public void serverSettingsFromAboutNeedANewLogin() throws Exception {
		MainActivity main = loggedIn();
		tapMine(main, 5);
		AboutActivity about = follow(main, AboutActivity.class).get();
		// Five calls 100 ms apart follow the same quick-tap count as the login logo; logoClick is
		// called directly.
		for (int i = 0; i < 5; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			about.logoClick(null);
		}
		NetConfigActivity config = follow(about, NetConfigActivity.class).get();
		// Confirming even the unchanged, prefilled values saves them and restarts the app.
		config.findViewById(R.id.btn_confirm).performClick();
		assertTrue(config.isFinishing());
		// The restarted app asks for a new login against the saved server.
		assertTrue(restarted().findViewById(R.id.btnLogin).isShown());
	}
}
