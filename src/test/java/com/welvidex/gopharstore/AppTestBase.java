/*
 * Shared Robolectric setup for app tests. Before each test it starts a fresh StoreServer, resets
 * the app's static flags by reflection, and gives the ActivityManager one running task for the
 * app. Helpers drive the main looper and the AsyncTask executor, so background loads can be
 * awaited (waitFor, waitForTasks), held back (whileTasksHeld), or outlived by a destroyed activity
 * (destroyDuring). startApp and login walk WelcomeActivity to MainActivity to LoginActivity by
 * taking each started intent and building that activity, so a test calls login first and then
 * works on the returned MainActivity.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.main.WelcomeActivity;
import com.welvidex.gopharstore.ui.message.PushReceiver;
import com.welvidex.gopharstore.ui.mycenter.LoginActivity;
import com.welvidex.stubserver.StoreServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the app the way Android does (Application, the launcher WelcomeActivity, then each
 * activity that it starts) against the stand-in store server, and logs in through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String ACCOUNT = "store01";
	public static final String PASSWORD = "123456";

	/**
	 * Tests that change server.data() do so inside synchronized (server).
	 */
	protected StoreServer server;

	@Before
	public void setUpHost() throws Exception {
		server = StoreServer.start();
		// reset follows start so that every test begins from the same server data.
		server.reset();
		// The app's process starts afresh: its static state is as on a new start.
		setStatic(BaseActivity.class, "indexInited", false);
		// These fields are static and live as long as the JVM, so without this they would carry
		// from one test to the next; a leftover listener would point at an earlier test's
		// activity.
		setStatic(PushReceiver.class, "hasNewMessage", true);
		PushReceiver.setSetAlisaSuccess(false);
		PushReceiver.clearOnNewMessageListener();
		// One activity in the task, as at a cold start.
		giveAppTask(1);
	}

	/** A device lists the app's own task in getRunningTasks; Robolectric's host lists none. */
	public static void giveAppTask(int activities) {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = activities;
		task.topActivity = new ComponentName(context, WelcomeActivity.class);
		task.baseActivity = task.topActivity;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// setTasks replaces the whole list, so after each call exactly one task is listed.
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on type itself, not inherited ones; the null
		// target in set means the field must be static.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds (background AsyncTasks post back to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 15-second deadline in wall time; the looper is idled before each check so that results
		// posted back are seen.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails the test once the deadline passes, instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Gives the background threads running the requests time to progress.
			Thread.sleep(20);
		}
	}

	/** Waits until the app's AsyncTasks started so far have run, then runs what they posted back. */
	public static void waitForTasks() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
		// task queued before it has finished its background part.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		// waitFor idles before it checks, so the last task's onPostExecute may have been posted
		// after that idle; this idle runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the action while the AsyncTasks that it starts are held back, then runs them (a task
	 * cancelled meanwhile does nothing) and what they posted back.
	 */
	public static void whileTasksHeld(Runnable action) {
		List<Runnable> held = new ArrayList<>();
		// With the executor overridden, AsyncTask.execute queues its runnable in held instead of
		// running it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		action.run();
		// Restored before the held runnables run, so tasks they start run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Held tasks run one after another on the test thread, in the order they were started.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Destroys the screen while the action's tasks run, then checks that no dialog is left on screen. */
	public static void destroyDuring(Activity screen, Runnable action) {
		whileTasksHeld(() -> {
			action.run();
			shadowOf(Looper.getMainLooper()).idle();
			// Destroyed after the looper settles but before the held tasks run, so their results
			// arrive at a destroyed activity.
			ActivityThread.currentActivityThread().getInstrumentation().callActivityOnDestroy(screen);
		});
		// Every dialog shown so far must have been dismissed by now.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	/** Starts the activity that {@code from} started last, the way Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent it returns, so each started activity can be
		// followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start, resume and visible, using the started
		// intent so the activity reads its extras.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** WelcomeActivity -> MainActivity -> LoginActivity while nobody is logged in. */
	public static ActivityController<LoginActivity> startApp(ActivityController<MainActivity>[] main) throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Runs the main looper across 3 simulated seconds, so work that WelcomeActivity posted
		// with a delay has run before its started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The array is an out-parameter that hands back the MainActivity controller, since the
		// return value is the login controller.
		main[0] = follow(welcome, MainActivity.class);
		return follow(main[0].get(), LoginActivity.class);
	}

	/** Starts the app and logs in through the login screen; returns the main screen. */
	@SuppressWarnings("unchecked")
	public MainActivity login() throws Exception {
		ActivityController<MainActivity>[] main = new ActivityController[1];
		final LoginActivity login = startApp(main).get();
		((EditText) login.findViewById(R.id.editAccount)).setText(ACCOUNT);
		((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		// The login counts as successful once the login screen finishes itself; a refused login
		// times out here.
		waitFor(() -> login.isFinishing());
		MainActivity activity = main[0].get();
		// receiveResult matches the intent MainActivity used to start the login screen to its
		// request code, then calls onActivityResult with the login's result code and no data.
		shadowOf(activity).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		return activity;
	}

	/** Opens the "我" tab and taps its list's row at position (0 is the header, 7 the footer). */
	public static void tapMine(MainActivity main, int position) {
		main.findViewById(R.id.layout_tab5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.listview);
		// getView builds a fresh row, which is passed as the clicked view; the id given is the
		// position itself.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	public static String text(View root, int id) {
		// The view must be a TextView, or the cast throws ClassCastException.
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}
}
