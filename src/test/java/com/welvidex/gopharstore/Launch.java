/*
 * Boots the app with startApp until its first activity shows, prints that activity's class and the
 * texts of its window, then renders the window into a 480 by 800 PNG under target. launch measures
 * and lays out the decor view itself before drawing, so the picture has a known size. printTexts
 * walks the same view tree depth first, so the printed lines follow the children's order.
 */
package com.welvidex.gopharstore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvidex.gopharstore.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android does, until the login screen shows; prints
 * that screen's activity and visible texts and saves a picture of it to target/login-screen.png.
 * A launcher, not a test: run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		// The one-element controller array is handed to startApp; only the activity from the
		// returned future is used here.
		ActivityController<MainActivity>[] main = new ActivityController[1];
		Activity shown = startApp(main).get();
		View root = shown.getWindow().getDecorView();
		System.out.println("Showing " + shown.getClass().getName());
		printTexts(root);
		// The exact 480 by 800 specs match the bitmap below, so layout and draw cover it pixel for
		// pixel; changing the size means changing all three places together.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/login-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone is skipped with its whole subtree, so the children of a
		// hidden group never print.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Typed text comes first, then the hint in parentheses; a field with neither yields an
			// empty value, which is skipped. For example, an empty account box with hint H prints
			// "  (H)".
			String value = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (!value.isEmpty()) {
				System.out.println("  " + value);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
