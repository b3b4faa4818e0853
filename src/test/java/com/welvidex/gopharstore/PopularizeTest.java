/*
 * Tests the promotion screen, where the store binds a customer phone that is typed in or read from
 * a scanned QR card, and the store and personal counts go up. open logs in and waits for the
 * counts; bindPhone and scan feed input; assertCounts and boundBy check the screen and the
 * server's bindings afterwards. scan runs the real scanner screen on a Robolectric camera. It
 * creates the preview surface, feeds a blank frame and then a frame holding an encoded QR code,
 * and hands the scanner's result back to the promotion screen by hand.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.mycenter.PopularizeActivity;
import com.welvidex.qrcode.activity.QRCodeCaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** User promotion, by phone and by a scanned QR card. */
public class PopularizeTest extends AppTestBase {

	/** Logs in, opens "我" and taps its footer; returns the promotion screen with its counts loaded. */
	private PopularizeActivity open() throws Exception {
		MainActivity main = login();
		tapMine(main, 7);
		final PopularizeActivity activity = follow(main, PopularizeActivity.class).get();
		waitFor(() -> activity.findViewById(R.id.scroll_layout).isShown());
		return activity;
	}

	private static View button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		// Finds the view by its visible text, including the spaced-out submit label; anything
		// other than exactly one match fails the test.
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		return found.get(0);
	}

	private static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void bindPhone(PopularizeActivity activity, String phone) {
		// Earlier toasts are cleared so that a toast shown at once, such as a format error, cannot
		// be confused with one left from before.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.edit_num)).setText(phone);
		button(activity, "提  交").performClick();
	}

	private static void assertCounts(PopularizeActivity activity, String store, String mine) {
		View root = activity.getWindow().getDecorView();
		// Both counts are compared as one string so a failure shows them side by side.
		assertEquals(store + "/" + mine, text(root, R.id.txt_store_count) + "/" + text(root, R.id.txt_my_count));
	}

	/** The account that the server holds as having bound this phone, or null. */
	private String boundBy(String phone) throws Exception {
		// Walks the bindings under the server's lock and returns the account of the first entry
		// for the phone.
		synchronized (server) {
			JSONArray bindings = server.data().getJSONArray("bindings");
			for (int i = 0; i < bindings.length(); i++) {
				JSONObject b = bindings.getJSONObject(i);
				if (phone.equals(b.getString("phone"))) {
					return b.getString("account");
				}
			}
		}
		return null;
	}

	/**
	 * Taps the scan button, lets the scanner preview into its surface, shows the camera a frame
	 * holding a QR code of {@code text} and hands the scanner's result back to the promotion screen.
	 */
	private void scan(PopularizeActivity activity, String text) throws Exception {
		ShadowToast.reset();
		button(activity, "扫描客户二维码名片").performClick();
		// The request intent is peeked, so it stays queued for follow, and is kept so that
		// receiveResult below gets the same intent.
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		QRCodeCaptureActivity scanner = follow(activity, QRCodeCaptureActivity.class).get();
		// The device creates the preview surface once the window shows.
		SurfaceView preview = (SurfaceView) scanner.findViewById(com.welvidex.qrcode.R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		// The callbacks are copied so that the loop is not disturbed if a callback changes the
		// holder's list.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The scanner's camera is taken from its private field so frames can be fed to it
		// directly.
		Field field = QRCodeCaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanner);
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		assertTrue(shadowOf(camera).isPreviewing());
		// A blank frame reads nothing; the scanner keeps previewing.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(scanner.isFinishing());
		// The 400 by 400 code is drawn black on white into the luminance plane at x 120, y 40,
		// which centres it: 120 + 400 + 120 = 640 and 40 + 400 + 40 = 480.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				frame[(y + 40) * 640 + x + 120] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		// Chroma bytes of 128 carry no colour, so the frame stays grey-scale.
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame);
		// One readable frame is enough for the scanner to finish with RESULT_OK and the decoded
		// text under the result extra.
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals(text, result.getStringExtra("result"));
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
	}

	private static String base64(String phone) {
		// URL-safe Base64 with no padding or line breaks; the 11 bytes of 13912340000 give 15
		// characters.
		return Base64.encodeToString(phone.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
	}

	@Test
	public void bindByPhoneCountsUp() throws Exception {
		PopularizeActivity activity = open();
		// The store starts at 3 promoted users and this account at 2; each successful bind raises
		// both by one.
		assertCounts(activity, "3", "2");
		bindPhone(activity, "13912340000");
		waitForToast("亲，推广成功，谢谢");
		assertCounts(activity, "4", "3");
		assertEquals(ACCOUNT, boundBy("13912340000"));
	}

	@Test
	public void bindByScannedCard() throws Exception {
		PopularizeActivity activity = open();
		scan(activity, "http://app.storeclient.example/card?gophar=" + base64("13912340000"));
		waitForToast("亲，推广成功，谢谢");
		assertCounts(activity, "4", "3");
		assertEquals(ACCOUNT, boundBy("13912340000"));
		// A card with a promotion code binds the phone the server holds for it.
		scan(activity, "http://app.storeclient.example/card?flegId=FL10002");
		waitForToast("亲，推广成功，谢谢");
		assertCounts(activity, "5", "4");
		assertEquals(ACCOUNT, boundBy("13700137002"));
	}

	@Test
	public void badNumberBoundPhoneAndUnknownCard() throws Exception {
		PopularizeActivity activity = open();
		// Neither number passes the app's format check, and the toast is already there right after
		// the tap, so no wait is used.
		bindPhone(activity, "12812345678");
		assertEquals("电话号码格式不正确", ShadowToast.getTextOfLatestToast());
		bindPhone(activity, "1391234000");
		assertEquals("电话号码格式不正确", ShadowToast.getTextOfLatestToast());
		// This phone is already bound by another store's account, so the server refuses and names
		// that store.
		bindPhone(activity, "13800138000");
		waitForToast("该用户已被\"仁济大药房(解放路店)\"推广");
		// The same phone on a card of the partner host.
		scan(activity, "http://www.partnerhost.example/u?guiyicloud=" + base64("13800138000"));
		waitForToast("该用户已被\"仁济大药房(解放路店)\"推广");
		// The binding still belongs to store02 after the refused attempts.
		assertEquals("store02", boundBy("13800138000"));
		// A phone card of another host, and a text that is no link.
		scan(activity, "http://www.other.example/card?gophar=" + base64("13912340000"));
		assertEquals("无效的二维码名片", ShadowToast.getTextOfLatestToast());
		scan(activity, "13912340000");
		assertEquals("无效的二维码名片", ShadowToast.getTextOfLatestToast());
		// None of the rejected inputs changed either count or the bindings.
		assertCounts(activity, "3", "2");
		assertNull(boundBy("13912340000"));
	}
}
