/*
 * Drives the pending-order tab, the order detail and the delivery-person chooser against the
 * server's shared JSON data, which each test edits under the server's lock. Each test logs in and
 * waits for the pending list to reach a known count. It then changes an order on the server with
 * setOrder and triggers a reload: a refresh tap, a pull-down, opening a detail or returning from a
 * child screen. Finally it asserts the rows that come back. row must lay a list out before any row
 * is read or clicked. openDetail and back deliver each child screen's result to the main screen
 * themselves, as the framework would.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.pending.ChooseDeliverInfoActivity;
import com.welvidex.gopharstore.ui.pending.OrderDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The pending tab, dispatching an order and the order detail. */
public class PendingOrderTest extends AppTestBase {

	@Test
	public void pendingTabListsStoreOrdersAndReloads() throws Exception {
		MainActivity main = login();
		// The starting data gives the store three pending orders; every later count follows from
		// the status changes made below.
		final ListView list = list(main, R.id.wait_deal_listview, 3);
		View tab = main.getFragmentManager().findFragmentById(R.id.content).getView();
		assertEquals("康宁大药房(中山路店)", text(tab, R.id.txt_store_name));
		// Row 0 holds order 10000121, which is new and so shows the dispatch button.
		View row = row(list, 0);
		assertEquals("10000121", text(row, R.id.order_num));
		assertEquals("新订单", text(row, R.id.order_statu));
		assertEquals("￥31.50", text(row, R.id.order_price));
		assertEquals("2024-12-19 10:05:00", text(row, R.id.order_time));
		assertTrue(row.findViewById(R.id.btnRight).isShown());
		// 10000123 is already delivering: no dispatch button
		assertFalse(row(list, 2).findViewById(R.id.btnRight).isShown());

		// Status 4 on the server takes 10000122 out of the pending list once the tab reloads, so
		// the count drops from 3 to 2.
		setOrder(10000122, "status", 4);
		tab.findViewById(R.id.btnRefresh).performClick();
		// The reload answers asynchronously, so the count is polled rather than checked right
		// after the click.
		waitFor(() -> list.getCount() == 2);

		setOrder(10000121, "status", 6);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab.findViewById(R.id.swipe_layout);
		// A drag from y 5 to y 400 starts the pull-to-refresh; it is sent as down, move and up
		// events 50 ms apart from one base time.
		long t = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
		// The spinner is on right after the gesture. The wait below needs it off as well as the
		// count at 1, so the refresh is known to have finished.
		assertTrue(swipe.isRefreshing());
		waitFor(() -> list.getCount() == 1 && !swipe.isRefreshing());
		assertEquals("10000123", text(row(list, 0), R.id.order_num));

		// no pending order left: the no-data text shows; when orders come back it goes
		setOrder(10000123, "status", 4);
		// With all three orders gone from the pending list, the reload yields zero rows.
		tab.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> list.getCount() == 0);
		assertTrue(tab.findViewById(R.id.txt_no_resouce).isShown());
		// Status 1 returns 10000121 to the pending list, giving one row again.
		setOrder(10000121, "status", 1);
		tab.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> list.getCount() == 1);
		assertFalse(tab.findViewById(R.id.txt_no_resouce).isShown());
	}

	@Test
	public void orderDetailShowsOrderAndHandsItBack() throws Exception {
		MainActivity main = login();
		final ListView list = list(main, R.id.wait_deal_listview, 3);
		setOrder(10000121, "status", 2); // accepted meanwhile
		// Opening the detail fetches the order again, so it already shows the accepted status set
		// on the server after the list was loaded.
		Activity detail = openDetail(main, list, 0);
		View d = detail.getWindow().getDecorView();
		assertEquals("10000121", text(d, R.id.order_num));
		assertEquals("已接单", text(d, R.id.order_statu));
		assertEquals("￥31.50", text(d, R.id.order_price));
		assertEquals("陈静", text(d, R.id.acceptName));
		assertEquals("13812340001", text(d, R.id.acceptPhone));
		assertEquals("中山路128号3单元501室", text(d, R.id.acceptAddress));
		assertEquals("货到付款", text(d, R.id.pay_methord));
		assertEquals("未支付", text(d, R.id.isPayed));
		// Two drug lines belong to this order in the server data.
		assertEquals(2, ((ListView) d.findViewById(R.id.drug_listview)).getCount());
		// Once the detail's result reaches the main screen, the list row shows the accepted status
		// too.
		back(main, detail);
		assertEquals("已接单", text(row(list, 0), R.id.order_statu));

		// an order delivered meanwhile leaves the list
		setOrder(10000122, "status", 4);
		// Opening row 1 and coming back is enough to drop 10000122, which leaves 10000121 and
		// 10000123 in that order.
		back(main, openDetail(main, list, 1));
		waitFor(() -> list.getCount() == 2);
		assertEquals("10000123", text(row(list, 1), R.id.order_num));
	}

	@Test
	public void dispatchOrderToDeliveryPerson() throws Exception {
		MainActivity main = login();
		final ListView list = list(main, R.id.wait_deal_listview, 3);
		// The first row's dispatch button opens the delivery-person chooser.
		row(list, 0).findViewById(R.id.btnRight).performClick();
		final ChooseDeliverInfoActivity choose = follow(main, ChooseDeliverInfoActivity.class).get();
		final ListView people = (ListView) choose.findViewById(R.id.deliver_listview);
		// The chooser loads the store's two delivery people asynchronously.
		waitFor(() -> people.getCount() == 2);
		assertEquals("王强", text(row(people, 0), R.id.name));
		assertEquals("15887654321", text(row(people, 1), R.id.phone));

		// Posting with nobody picked only toasts a prompt and keeps the chooser open.
		choose.findViewById(R.id.btn_post).performClick();
		assertEquals("请选择配送人信息", ShadowToast.getTextOfLatestToast());
		assertFalse(choose.isFinishing());

		// With row 1 picked, the post goes to the server, and the chooser finishes itself after
		// the success toast.
		shadowOf(people).performItemClick(1);
		choose.findViewById(R.id.btn_post).performClick();
		waitFor(() -> choose.isFinishing());
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// The chooser has already finished, so back only hands its result over. After that, row 0
		// shows the delivering status, the picked person's name and phone, and no dispatch button.
		back(main, choose);
		waitFor(() -> "配送中".equals(text(row(list, 0), R.id.order_statu)));
		View row = row(list, 0);
		assertEquals("10000121", text(row, R.id.order_num));
		assertEquals("配送人：李军(15887654321)", text(row, R.id.poster_name));
		assertFalse(row.findViewById(R.id.btnRight).isShown());
		assertEquals("已接单", text(row(list, 1), R.id.order_statu));
	}

	@Test
	public void failedCallsToastServerMessage() throws Exception {
		MainActivity main = login();
		final ListView list = list(main, R.id.wait_deal_listview, 3);
		// the order was taken away from the store meanwhile
		setOrder(10000121, "storeId", 2);
		// The detail call now fails and the server's message is toasted instead. The info layout
		// never shows, and after coming back the row keeps its new-order status.
		final Activity detail = openDetail(main, list, 0, "订单不存在");
		assertFalse(detail.findViewById(R.id.info_layout).isShown());
		back(main, detail);
		assertEquals("新订单", text(row(list, 0), R.id.order_statu));

		row(list, 1).findViewById(R.id.btnRight).performClick();
		final ChooseDeliverInfoActivity choose = follow(main, ChooseDeliverInfoActivity.class).get();
		final ListView people = (ListView) choose.findViewById(R.id.deliver_listview);
		waitFor(() -> people.getCount() == 2);
		shadowOf(people).performItemClick(0);
		// Moving 10000122 to another store after the person is picked makes the post fail with the
		// same message, so the chooser stays open.
		setOrder(10000122, "storeId", 2);
		choose.findViewById(R.id.btn_post).performClick();
		waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(choose.isFinishing());

		// a broken order makes the server fail the whole list
		synchronized (server) {
			// The added order has id 1 and carries only storeId and status, unlike the others.
			server.data().getJSONArray("orders").put(new JSONObject().put("id", 1).put("storeId", 1).put("status", 1));
		}
		main.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> "请求参数错误".equals(ShadowToast.getTextOfLatestToast()));
		// A failed reload keeps the three rows already shown rather than emptying the list.
		assertEquals(3, list.getCount());
	}

	@Test
	public void orderDetailFromHistoryRow() throws Exception {
		MainActivity main = login();
		// The second tab holds the history list, which starts with 15 orders.
		main.findViewById(R.id.layout_tab2).performClick();
		ListView list = list(main, R.id.history_order_listview, 15);
		// Lays the list out so the item click below has a child view to hit.
		row(list, 0);
		shadowOf(list).performItemClick(0);
		final Activity detail = follow(main, OrderDetailActivity.class).get();
		// The detail is ready once its info layout shows; this delivered order also names who
		// delivered it.
		waitFor(() -> detail.findViewById(R.id.info_layout).isShown());
		View d = detail.getWindow().getDecorView();
		assertEquals("10000118", text(d, R.id.order_num));
		assertEquals("已送达", text(d, R.id.order_statu));
		assertEquals("王强", text(d, R.id.dispatch_name));
	}

	private static ListView list(Activity a, int id, int count) throws Exception {
		// Polls until the activity has the list and it holds exactly count rows, so callers know
		// the load has finished.
		waitFor(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getCount() == count);
		return (ListView) a.findViewById(id);
	}

	/** The list's row at this position, as laid out. */
	private static View row(ListView list, int position) {
		// populateItems measures and lays out the list so that child views exist for its visible
		// positions.
		shadowOf(list).populateItems();
		// Children exist only for visible positions, so the adapter position becomes a child
		// index: position 5 with first visible position 3 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static Activity openDetail(MainActivity main, ListView list, int position, String... toast) throws Exception {
		row(list, position);
		shadowOf(list).performItemClick(position);
		final Activity detail = follow(main, OrderDetailActivity.class).get();
		// The varargs make the toast optional. Without it the wait is for the info layout; with it
		// the wait is for that toast, for calls that fail.
		final String expected = toast.length > 0 ? toast[0] : null;
		waitFor(() -> expected == null ? detail.findViewById(R.id.info_layout).isShown()
				: expected.equals(ShadowToast.getTextOfLatestToast()));
		return detail;
	}

	/** Taps the screen's return and hands its result to the main screen, as Android does. */
	private static void back(MainActivity main, Activity child) throws Exception {
		// A child may already have finished on its own, as the chooser does after a successful
		// post; only an open one is closed through its return button.
		if (!child.isFinishing()) {
			child.findViewById(R.id.return_layout).performClick();
		}
		assertTrue(child.isFinishing());
		// Robolectric does not route a child's result to its caller. The request intent, result
		// code and result intent are therefore delivered to the main screen here.
		shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		waitFor(() -> true);
	}

	/**
	 * Sets one field on every order with this id, under the server's lock; an unknown id changes
	 * nothing, and the app sees the value only when it fetches again.
	 */
	private void setOrder(long id, String key, int value) throws Exception {
		synchronized (server) {
			JSONArray orders = server.data().getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				if (orders.getJSONObject(i).getLong("id") == id) {
					orders.getJSONObject(i).put(key, value);
				}
			}
		}
	}
}
