package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.mycenter.LoginActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the app started from its launcher ends on the login screen while nobody is logged in. */
public class StartTest extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void startEndsOnLoginScreen() throws Exception {
		ActivityController<MainActivity>[] main = new ActivityController[1];
		LoginActivity login = startApp(main).get();
		assertTrue(login.findViewById(R.id.btnLogin).isShown());
		assertEquals("", text(login.getWindow().getDecorView(), R.id.editPassword));
	}
}
