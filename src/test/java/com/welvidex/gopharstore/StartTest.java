/*
 * Checks where the app ends up when started. From the launcher with nobody logged in, it shows the
 * login screen with an empty password field. After a login, a newly created welcome screen either
 * goes on to the main screen or finishes at once, depending on how many activities its task holds.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.main.WelcomeActivity;
import com.welvidex.gopharstore.ui.mycenter.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The app started from its launcher ends on the login screen while nobody is logged in. */
public class StartTest extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void startEndsOnLoginScreen() throws Exception {
		// The one-element array receives the main screen's controller from startApp.
		ActivityController<MainActivity>[] main = new ActivityController[1];
		LoginActivity login = startApp(main).get();
		assertTrue(login.findViewById(R.id.btnLogin).isShown());
		assertEquals("", text(login.getWindow().getDecorView(), R.id.editPassword));
	}

	/** After the main screen was entered, a new welcome screen goes on only when it is alone in its task. */
	@Test
	public void welcomeCreatedAgainGoesOnOnlyWhenAlone() throws Exception {
		login();
		WelcomeActivity alone = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertFalse(alone.isFinishing());
		// Two seconds of main-looper time let the welcome screen's delayed work run before the
		// main screen is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		follow(alone, MainActivity.class);

		// Once the task holds two activities, a new welcome screen finishes during setup.
		giveAppTask(2);
		assertTrue(Robolectric.buildActivity(WelcomeActivity.class).setup().get().isFinishing());
	}
}
