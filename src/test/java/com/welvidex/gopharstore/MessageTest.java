/*
 * Checks the messages tab and push handling against the test server. It covers the group rows with
 * their time, unread badge and icon; a group's own list, where messages open and delete; reloads
 * on pull; and what a push does depending on whether the main screen is showing. Helpers wait for
 * a list to lay out a given number of rows, click or long-press rows with the same arguments the
 * list itself passes, synthesise a pull gesture, and build messages in the server's format. Server
 * data is changed only while holding the server's monitor, and always before the action that
 * should load it.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.welvidex.gopharstore.common.PullToRefreshView;
import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.message.MessageListActivity;
import com.welvidex.gopharstore.ui.message.PushReceiver;
import com.welvidex.gopharstore.ui.message.WebActionActivity;
import com.welvidex.gopharstore.ui.pending.OrderDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The messages tab, a group's message list, and push. */
public class MessageTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	private static ListView list(Activity screen, int id, int rows) throws Exception {
		// Idling first applies pending clicks and adapter updates. The wait is on laid-out
		// children, not the adapter count, so callers can read the rows with getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) screen.findViewById(id);
		waitFor(() -> list.getChildCount() == rows);
		return list;
	}

	private static ListView openTab4(MainActivity main) throws Exception {
		main.findViewById(R.id.layout_tab4).performClick();
		// The server starts with three groups.
		return list(main, R.id.group_listview, 3);
	}

	private static void tap(ListView list, int position) {
		// The row's own view and id are passed, so the item-click listener gets what a real touch
		// would give it.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	private static void longPress(ListView list, int position) {
		// The long-click listener is called directly, with the same arguments the list would pass
		// to it.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** A pull down on a PullToRefreshView, well past its header. */
	private static void pullDown(View view) {
		// The gesture goes down at y 20, moves to 60 and then 600, and lifts at 600, all at x 100
		// with events 20 ms apart. That is a 580 px drag before release.
		int[] ys = {20, 60, 600, 600};
		for (int i = 0; i < 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, ys[i], 0));
		}
	}

	/** The push service delivers a message to the app. */
	private void push() {
		app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
				.putExtra(JPushInterface.EXTRA_TITLE, "新订单").putExtra(JPushInterface.EXTRA_MESSAGE, "订单 10000121"));
		// Idling runs the receiver, so its effects can be asserted as soon as push() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONArray messages(int group) throws Exception {
		return server.data().getJSONArray("groups").getJSONObject(group).getJSONArray("messages");
	}

	private static JSONObject message(long id, long time) throws Exception {
		// Each message is unread, with an empty pic and action, its time as a string of epoch
		// milliseconds, and content made from the id, which the tests match on.
		return new JSONObject().put("msgId", id).put("title", "活动").put("content", "新活动 " + id)
				.put("time", String.valueOf(time)).put("pic", "").put("action", "").put("read", false);
	}

	/** Volley's dispatcher threads (its request queues' workers) alive now. */
	private static long volleyThreads() {
		// Threads are counted by Volley package name. Comparing counts before and after opening a
		// screen shows whether that screen started a new request queue.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
	}

	private static int dot(Activity main) {
		return main.findViewById(R.id.img_not_read).getVisibility();
	}

	@Test
	public void groupsShowWithBadgesIconsAndReloadOnPull() throws Exception {
		synchronized (server) {
			// Only group 1 gets an icon path, so only its row loads a picture from the server,
			// while the others keep the default icon.
			server.data().getJSONArray("groups").getJSONObject(1).put("groupIcon", "/download/msg_group.png");
		}
		final MainActivity main = login();
		waitFor(() -> dot(main) == View.VISIBLE);
		final ListView list = openTab4(main);
		View row = list.getChildAt(0);
		assertEquals("订单消息", text(row, R.id.txt_title));
		assertEquals("您有一个新订单 10000121，请尽快处理", text(row, R.id.txt_des));
		// A time outside today shows as a date. Formatting the same instant here, in the host's
		// time zone, keeps the check valid anywhere.
		assertEquals(new SimpleDateFormat("yyyy年M月d日").format(new Date(1734573900000L)), text(row, R.id.txt_time));
		assertEquals("2", text(row, R.id.txt_msgCount));
		row = list.getChildAt(2);
		// The third group starts with no messages: it shows placeholder text, a hidden badge and
		// the default icon.
		assertEquals("暂无消息", text(row, R.id.txt_des));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.txt_msgCount).getVisibility());
		assertEquals(R.drawable.ic_default_msg_group,
				shadowOf(((ImageView) row.findViewById(R.id.img_type)).getDrawable()).getCreatedFromResId());
		// Group 2's icon comes from the server through Volley, whose answers arrive batched.
		final ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.img_type);
		waitFor(() -> {
			// Each check advances the main looper by 100 ms so that Volley's batched deliveries
			// run. A width of 24 px shows that the served picture was decoded.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 24;
		});

		// A message stamped now shows hours and minutes instead of a date, and becomes group 2's
		// only unread message.
		long now = System.currentTimeMillis();
		synchronized (server) {
			messages(2).put(message(3001, now));
		}
		pullDown(main.findViewById(R.id.pull_to_refresh_view));
		waitFor(() -> "新活动 3001".equals(text(list.getChildAt(2), R.id.txt_des)));
		assertEquals(new SimpleDateFormat("H:mm").format(new Date(now)), text(list.getChildAt(2), R.id.txt_time));
		assertEquals("1", text(list.getChildAt(2), R.id.txt_msgCount));
	}

	@Test
	public void badgeShowsCountsUpTo99Then99Plus() throws Exception {
		synchronized (server) {
			// Worked through: group 0 starts with 2 unread and gets 97 more, making 99, which
			// shows as is. Group 2 starts empty and gets 100, which passes 99 and shows 99+.
			for (int i = 0; i < 100; i++) {
				if (i < 97) messages(0).put(message(1100 + i, 1734400000000L - i));
				messages(2).put(message(3000 + i, 1734400000000L - i));
			}
			// With its only message read, group 1 hides its badge.
			messages(1).getJSONObject(0).put("read", true);
		}
		ListView list = openTab4(login());
		assertEquals("99", text(list.getChildAt(0), R.id.txt_msgCount));
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.txt_msgCount).getVisibility());
		assertEquals("99+", text(list.getChildAt(2), R.id.txt_msgCount));
	}

	@Test
	public void groupOpensMessagesClearsUnreadAndOpensOrderOrPage() throws Exception {
		synchronized (server) {
			// With group 1 read, group 0 holds all the unread messages, so emptying it should also
			// hide the main screen's dot.
			messages(1).getJSONObject(0).put("read", true);
		}
		final MainActivity main = login();
		final ListView groups = openTab4(main);
		assertEquals(View.VISIBLE, dot(main));
		tap(groups, 0);
		final MessageListActivity screen = follow(main, MessageListActivity.class).get();
		ListView list = list(screen, R.id.msgList_listview, 3);
		assertEquals("订单消息(3条)", text(screen.getWindow().getDecorView(), R.id.title_name));
		assertEquals("新订单", text(list.getChildAt(0), R.id.txt_title));
		assertEquals("订单 10000122 已接单，请安排配送", text(list.getChildAt(1), R.id.txt_content));
		tap(list, 0);
		final OrderDetailActivity order = follow(screen, OrderDetailActivity.class).get();
		waitFor(() -> "10000121".equals(text(order.getWindow().getDecorView(), R.id.order_num)));
		// Opening a message sets RESULT_OK on the list screen, and the main screen reloads on that
		// result.
		waitFor(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);

		screen.findViewById(R.id.return_layout).performClick();
		// The count is taken before the reload. That way the second group's screen, opened below,
		// can be shown to add no Volley threads.
		long threads = volleyThreads();
		// The finished screen's result is handed to the main activity by hand with receiveResult.
		shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
		waitFor(() -> groups.getChildAt(0).findViewById(R.id.txt_msgCount).getVisibility() == View.INVISIBLE
				&& dot(main) == View.GONE);

		tap(groups, 1);
		MessageListActivity notices = follow(main, MessageListActivity.class).get();
		assertEquals(threads, volleyThreads());
		tap(list(notices, R.id.msgList_listview, 1), 0);
		WebActionActivity web = follow(notices, WebActionActivity.class).get();
		// A message with a page action opens its page in a WebView, under the server's base
		// address.
		assertEquals("http://service.example:8088/page/notice", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void longPressDeletesAMessageAfterConfirm() throws Exception {
		MainActivity main = login();
		tap(openTab4(main), 0);
		MessageListActivity screen = follow(main, MessageListActivity.class).get();
		View decor = screen.getWindow().getDecorView();
		final ListView list = list(screen, R.id.msgList_listview, 3);
		longPress(list, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 取消
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button cancels in this dialog, so all three rows stay.
		assertEquals(3, list.getCount());

		longPress(list, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The delete drops the row and the title's count goes from 3 to 2.
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getChildCount() == 2);
		assertEquals("订单完成", text(list.getChildAt(1), R.id.txt_title));
		assertEquals("订单消息(2条)", text(decor, R.id.title_name));
		synchronized (server) {
			assertEquals(2, messages(0).length());
			messages(0).remove(0); // message 1001 is gone from the server meanwhile
		}
		// Deleting a message the server no longer has shows the server's error and changes neither
		// the list nor the title.
		longPress(list, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "消息不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getCount());
		assertEquals("订单消息(2条)", text(decor, R.id.title_name));

		// Leaving while a delete runs drops it with its dialog.
		destroyDuring(screen, () -> {
			longPress(list, 1);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		});
		// The latest toast is still the earlier one, so the dropped delete showed nothing.
		assertEquals("消息不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullShowsAGroupEmptiedOnTheServer() throws Exception {
		MainActivity main = login();
		tap(openTab4(main), 0);
		MessageListActivity screen = follow(main, MessageListActivity.class).get();
		final ListView list = list(screen, R.id.msgList_listview, 3);
		synchronized (server) {
			// The group is emptied after its list has loaded; the pull below must clear the rows
			// and show the empty view.
			server.data().getJSONArray("groups").getJSONObject(0).put("messages", new JSONArray());
		}
		pullDown(screen.findViewById(R.id.pull_refresh_view));
		waitFor(() -> list.getCount() == 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_source).getVisibility());
	}

	@Test
	public void withoutMessageServerAddressNothingLoadsUntilOneIsListed() throws Exception {
		synchronized (server) {
			// Entry 1 is type 3, which is put back further down; without it no address for the
			// message server is listed.
			server.data().getJSONArray("serverTypes").remove(1);
		}
		final MainActivity main = login();
		final ListView pending = (ListView) main.findViewById(R.id.wait_deal_listview);
		waitFor(() -> pending.getCount() == 3);
		// The history loads after all that the answer without type 3 started.
		main.findViewById(R.id.layout_tab2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ListView history = (ListView) main.findViewById(R.id.history_order_listview);
		waitFor(() -> history.getCount() == 15);
		// The dot stays gone, since no message load could start.
		assertEquals(View.GONE, dot(main));
		main.findViewById(R.id.layout_tab4).performClick();
		assertEquals(0, list(main, R.id.group_listview, 0).getCount());
		// A pull asks for the addresses again, and ends when none is of the message server.
		final PullToRefreshView pull = (PullToRefreshView) main.findViewById(R.id.pull_to_refresh_view);
		pullDown(pull);
		assertTrue(pull.isHeaderRefreshing());
		waitFor(() -> !pull.isHeaderRefreshing());

		synchronized (server) {
			// With type 3 back, the next pull finds the address, the groups load, and the dot
			// lights up.
			server.data().getJSONArray("serverTypes").put(3);
		}
		pullDown(pull);
		openTab4(main);
		waitFor(() -> dot(main) == View.VISIBLE);
	}

	/** A reload that fails keeps the new-message flag, so the next return to the screen loads again. */
	@Test
	public void failedReloadIsDoneAgainOnReturn() throws Exception {
		MainActivity main = login();
		openTab4(main);
		Object kept;
		synchronized (server) {
			// Removing groups makes the reload fail; the removed value is kept so it can be
			// restored.
			kept = server.data().remove("groups");
		}
		Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
		// Pausing first means the push arrives while the main screen is away, so the reload
		// happens on resume.
		instrumentation.callActivityOnPause(main);
		push();
		instrumentation.callActivityOnResume(main);
		// waitForTasks lets the failed load end before the flag is read.
		waitForTasks();
		assertTrue(PushReceiver.hasNewMessage);

		synchronized (server) {
			server.data().put("groups", kept);
		}
		// A second pause and resume reloads again, this time successfully, which clears the flag.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		waitFor(() -> !PushReceiver.hasNewMessage);
	}

	@Test
	public void pushWithMainScreenShowingVibratesPlaysSoundAndReloads() throws Exception {
		// The device's notification sound and ring volume.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		final ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
		// The one-element array captures the shadow of the player the app creates for the sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);

		final MainActivity main = login();
		waitFor(() -> dot(main) == View.VISIBLE);
		synchronized (server) {
			// Empty groups make the reload that push starts hide the dot, which proves a reload
			// happened.
			server.data().put("groups", new JSONArray());
		}
		push();
		// In an Android vibration pattern the first value is a delay: wait 100 ms, then vibrate
		// for 300 ms.
		assertArrayEquals(new long[] {100, 300}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound[0].getState());
		// No notification is posted while the main screen shows.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		waitFor(() -> dot(main) == View.GONE);
	}

	@Test
	public void pushWithMainScreenAwayNotifiesAndOpensMessagesTab() throws Exception {
		MainActivity main = login();
		Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
		// The screen is only paused, not destroyed, so the push finds it away and posts a
		// notification instead.
		instrumentation.callActivityOnPause(main);
		push();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("新订单", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("订单 10000121", notification.extras.getString(Notification.EXTRA_TEXT));

		// Sending the notification's intent only records a start of MainActivity with SINGLE_TOP,
		// so the intent is then delivered to the existing activity by hand.
		notification.contentIntent.send();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		instrumentation.callActivityOnNewIntent(main, open);
		instrumentation.callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
		// The new intent switches to the messages tab and clears the notification.
		assertTrue(main.findViewById(R.id.group_listview).isShown());
		assertEquals(0, shadowOf(manager).size());
	}
}
