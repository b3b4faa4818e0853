/*
 * Exercises the version check that the app starts through UpdateService once at start and again
 * from a row of the "我" tab, and the about screen. updateStarts collects the two service starts,
 * and check runs one of them until the service stops itself or starts the update dialog. press
 * opens that dialog, taps a button and feeds the dialog's own service start back into the same
 * service. The server's clientVersion object, changed by setVersion, decides the outcome against
 * the app's version 1.3.1.1219.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.welvidex.gopharstore.service.UpdateService;
import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.main.PushActivity;
import com.welvidex.gopharstore.ui.main.UpdateDialogActivity;
import com.welvidex.gopharstore.ui.mycenter.AboutActivity;
import com.welvidex.gopharstore.ui.mycenter.UserAgreementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The update check of the "我" tab (and at start), and the about screen. */
public class UpdateAboutTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Logs in, opens the "我" tab and taps its row at position (the header is 0). */
	private MainActivity tapRow(int position) throws Exception {
		MainActivity main = login();
		tapMine(main, position);
		return main;
	}

	/** The UpdateService starts the app asked for: at start (isShow false), then from the row (true). */
	private Intent[] updateStarts() {
		List<Intent> starts = new ArrayList<>();
		// Drains every started service intent in order and keeps only those for UpdateService, so
		// other starts cannot shift the indexes.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(UpdateService.class.getName())) {
				starts.add(intent);
			}
		}
		assertEquals(2, starts.size());
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertFalse(starts.get(0).getBooleanExtra("isShow", true));
		assertTrue(starts.get(1).getBooleanExtra("isShow", false));
		return starts.toArray(new Intent[2]);
	}

	/** Runs the start as Android does and waits until the check has stopped the service or opened the dialog. */
	private ServiceController<UpdateService> check(Intent intent) throws Exception {
		// create and startCommand with start id 1 run the start as the system would; press later
		// reuses the same instance with start id 2.
		final ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf() || shadowOf(app).peekNextStartedActivity() != null);
		return service;
	}

	/** Opens the dialog the service started, taps a button and gives its start to the same service. */
	private UpdateDialogActivity press(ServiceController<UpdateService> service, int button, String leftText) {
		UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(leftText, text(dialog.getWindow().getDecorView(), R.id.btn_left));
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
		// The dialog's choice reaches the service as a new start, which is taken from the queue
		// and run on the same instance.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		return dialog;
	}

	private void setVersion(String version, String compatible) throws Exception {
		synchronized (server) {
			server.data().getJSONObject("clientVersion").put("version", version).put("compatibleVersion", compatible);
		}
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
	}

	private String progress() {
		Notification n = notification();
		// Joins the notification's text and info text with a space; the finished notification has
		// an empty info text, hence the trailing space.
		return n.extras.getString(Notification.EXTRA_TEXT) + " " + n.extras.getString(Notification.EXTRA_INFO_TEXT);
	}

	@Test
	public void newerVersionDownloadsWithProgressNotification() throws Exception {
		// A newer version whose compatible version is below the app's is the recommended case, ret
		// 2.
		setVersion("1.3.2.0105", "1.2.0.0101");
		tapRow(4);
		ServiceController<UpdateService> service = check(updateStarts()[1]);
		Intent shown = shadowOf(app).peekNextStartedActivity();
		assertEquals(2, shown.getIntExtra("ret", 0));
		// The download is held back to see each of its notifications.
		List<Runnable> download = new ArrayList<>();
		// Tasks sent to the AsyncTask executor are collected instead of run, so the notification
		// can be checked before the download happens.
		ShadowPausedAsyncTask.overrideExecutor(download::add);
		UpdateDialogActivity dialog = press(service, R.id.btn_right, "取  消");
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals("最新版本:v1.3.2.0105", text(dialog.getWindow().getDecorView(), R.id.txt_version));
		assertEquals("版本特性:\n1. 优化订单列表\n2. 修复已知问题", text(dialog.getWindow().getDecorView(), R.id.txt_log));
		assertEquals("开始更新...", ShadowToast.getTextOfLatestToast());
		assertEquals("开始下载 0%", progress());
		// Running the held task performs the download. One main-looper task then posts the 100%
		// progress, and the wait lets the rest finish and stop the service.
		download.get(0).run();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("正在下载 100%", progress());
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals("下载完成,点击安装 ", progress());
		Notification done = notification();
		// The finished notification opens the package installer on the downloaded file, whose
		// bytes must equal the file the server serves.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(Environment.getExternalStorageDirectory(), "gophar/update/gophar.apk");
		assertEquals(file.getPath(), install.getData().getPath());
		assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/server/download/gophar.apk").toPath()),
				Files.readAllBytes(file.toPath())));
	}

	/** The comparison is by number, part by part: 0 up to date (toast only on a manual check), 2 recommended. */
	@Test
	public void versionComparisonAndAutomaticCheck() throws Exception {
		tapRow(4);
		// Toasts are counted first so the automatic check can be shown to stay silent.
		int toasts = ShadowToast.shownToastCount();
		Intent[] starts = updateStarts();
		Intent auto = starts[0];
		// With the server matching the app's version, the automatic check stops the service
		// without a toast.
		assertTrue(shadowOf(check(auto).get()).isStoppedBySelf());
		assertEquals(toasts, ShadowToast.shownToastCount());
		Intent manual = starts[1];
		check(manual);
		assertEquals("当前已是最新版本V1.3.1.1219", ShadowToast.getTextOfLatestToast());
		setVersion("1.3.1.999", "");
		check(manual);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).peekNextStartedActivity());
		// 1.3.10 is above 1.3.1; a compatible version that is not one counts as none.
		setVersion("1.3.10.0001", "none");
		ServiceController<UpdateService> service = check(manual);
		assertEquals(2, shadowOf(app).peekNextStartedActivity().getIntExtra("ret", 0));
		// Cancelling stops the service with no further activity and no notification.
		press(service, R.id.btn_left, "取  消");
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertNull(notification());
		// The automatic check shows the dialog too.
		check(auto);
		assertEquals("1.3.10.0001", shadowOf(app).getNextStartedActivity().getStringExtra("version"));
	}

	/** A compatible version above the app's forces the update: 退出 or update, both shut the app down. */
	@Test
	public void compatibleVersionAboveForcesUpdate() throws Exception {
		// A compatible version of 1.3.1.1220 is one above the app's last part, so the update is
		// forced, ret 1.
		setVersion("1.4.0.0101", "1.3.1.1220");
		tapRow(4);
		Intent manual = updateStarts()[1];
		ServiceController<UpdateService> service = check(manual);
		Intent shown = shadowOf(app).peekNextStartedActivity();
		assertEquals(1, shown.getIntExtra("ret", 0));
		UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class, shown).setup().get();
		// The forced dialog ignores the back key and other keys, and starts nothing until a button
		// is pressed.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isFinishing());
		dialog.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(dialog.isFinishing());
		assertNull(shadowOf(app).peekNextStartedService());
		// Both buttons read 退 出 here; the left one shuts the app down through PushActivity.
		press(service, R.id.btn_left, "退  出");
		assertEquals(PushActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		service = check(manual);
		// The right button first views the download URL, then shuts the app down.
		press(service, R.id.btn_right, "退  出");
		// The app is shut down after the view of the download url (most recent start first).
		assertEquals(PushActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://service.example:8088/download/gophar.apk", view.getDataString());
	}

	/** A failed call or a bad answer: a toast on a manual check, nothing on the automatic one. */
	@Test
	public void failedCallAndBadAnswers() throws Exception {
		tapRow(4);
		Intent[] starts = updateStarts();
		Intent auto = starts[0];
		Intent manual = starts[1];
		Object version;
		synchronized (server) {
			// Without this object the server answers with an error; the removed value is kept so
			// it can be put back.
			version = server.data().remove("clientVersion");
		}
		int toasts = ShadowToast.shownToastCount();
		check(auto);
		assertEquals(toasts, ShadowToast.shownToastCount());
		check(manual);
		assertEquals("获取版本号：请求参数错误", ShadowToast.getTextOfLatestToast());
		synchronized (server) {
			server.data().put("clientVersion", version);
		}
		// A two-part version is refused as illegal. The manual check toasts this, while the
		// automatic check just stops the service.
		setVersion("1.4", "");
		check(manual);
		assertEquals("获取版本号错误,非法版本号!", ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		assertTrue(shadowOf(check(auto).get()).isStoppedBySelf());
		setVersion("1.4.0.0101", "");
		synchronized (server) {
			// A newer version with an empty download address is refused too, silently when
			// automatic and with a toast when manual; no dialog opens in either case.
			server.data().getJSONObject("clientVersion").put("downloadAddress", "");
		}
		assertTrue(shadowOf(check(auto).get()).isStoppedBySelf());
		assertEquals(toasts, ShadowToast.shownToastCount());
		check(manual);
		assertEquals("获取版本号错误,无下载地址!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void aboutShowsVersionAndUserAgreement() throws Exception {
		MainActivity main = tapRow(5);
		AboutActivity about = follow(main, AboutActivity.class).get();
		assertEquals("版本号：1.3.1.1219", text(about.getWindow().getDecorView(), R.id.txtVersion));
		// The agreement link is found by position, as the last child of the layout's root view.
		ViewGroup root = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(root.getChildCount() - 1).performClick();
		Activity agreement = follow(about, UserAgreementActivity.class).get();
		// The screen must show the raw resource's text exactly, read as UTF-8 from the source
		// tree.
		String expected = new String(Files.readAllBytes(new File("src/main/res/raw/user_agreement.txt").toPath()), StandardCharsets.UTF_8);
		assertEquals(expected, text(agreement.getWindow().getDecorView(), R.id.txt_content));
		agreement.findViewById(R.id.btnOk).performClick();
		assertTrue(agreement.isFinishing());
	}
}
