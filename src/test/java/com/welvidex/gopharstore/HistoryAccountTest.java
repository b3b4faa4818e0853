/*
 * Tests the history tab (tab2), the account tab (tab3) and the bill detail screen by logging in to
 * the StoreServer and checking what the app shows from its data. Each test opens a tab with
 * openTab, which also finds that tab's fragment root so later lookups stay inside the shown tab.
 * Tests then drive paging with pullUp and refresh with drag(true), the refresh button or
 * networkBack, and change server data under its lock to see the change picked up. Pages hold 15
 * rows: with 18 history orders the second page has 3, and a short page ends paging with a toast.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.welvidex.gopharstore.common.PullToRefreshView;
import com.welvidex.gopharstore.ui.account.BillDetailActivity;
import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.main.WelcomeActivity;
import com.welvidex.gopharstore.ui.pending.OrderDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The history tab, the account tab and the bill detail against the stand-in server. */
public class HistoryAccountTest extends AppTestBase {

	/** The shown tab's fragment view (hidden tabs hold views of the same ids). */
	private View tab;

	/**
	 * Shows tab (R.id.layout_tab2 or 3) once its list holds rows and no load runs. (Under Robolectric
	 * the history's own setSelection(0) reaches its spinner listener twice, so a refresh may follow.)
	 */
	private ListView openTab(MainActivity main, int tabId, int listId, final int rows) throws Exception {
		main.findViewById(tabId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) main.findViewById(listId);
		// Walks up from the list until its parent has id R.id.content, leaving tab at the shown
		// fragment's root, since hidden tabs hold views with the same ids.
		for (tab = list; ((View) tab.getParent()).getId() != R.id.content; tab = (View) tab.getParent()) {
		}
		final View loading = tab.findViewById(R.id.loading_view);
		// Waiting on both the row count and the loading view also covers the extra refresh that
		// the spinner listener may start.
		waitFor(() -> list.getCount() == rows && loading.getVisibility() == View.GONE);
		return list;
	}

	/** A finger drag within the tab's PullToRefreshView, over 3/4 of its height: DOWN, two MOVEs, UP. */
	private void drag(boolean down) {
		View pull = tab.findViewById(R.id.refresh_view);
		// A downward drag goes from 1/8 to 7/8 of the height; with height 800 that is 100 to 700.
		int fromY = pull.getHeight() / 8, toY = pull.getHeight() - fromY;
		if (!down) {
			// An upward drag swaps the ends: with height 800, fromY becomes 700 and toY becomes
			// 800 - 700 = 100.
			fromY = toY;
			toY = pull.getHeight() - fromY;
		}
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// For a downward drag of height 800 the ys are 100, 250, 700, 700: the first MOVE covers a
		// quarter of the way, and the second reaches the end.
		int[] ys = {fromY, fromY + (toY - fromY) / 4, toY, toY};
		for (int i = 0; i < 4; i++) {
			// Events are 20 ms apart at x = 100, and the shared downTime t ties them into one
			// gesture.
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], 100, ys[i], 0);
			pull.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Scrolls the list to its end, then pulls up there. */
	private void pullUp(ListView list) {
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// canScrollVertically(1) being false means nothing is left below, which is the state the
		// pull is made in.
		assertFalse(list.canScrollVertically(1));
		drag(false);
	}

	/** The network comes back: the main screen loads its tabs' data again (initData). */
	private static void networkBack() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int position) {
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition; a row off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void historyShowsFirstPageAndOpensOrder() throws Exception {
		MainActivity main = login();
		ListView list = openTab(main, R.id.layout_tab2, R.id.history_order_listview, 15);
		View row = row(list, 0);
		// The first row is the newest order, with its id padded to eight digits.
		assertEquals("10000118", text(row, R.id.order_num));
		assertEquals("2024-12-09 14:59:00", text(row, R.id.order_time));
		assertEquals("￥18.80", text(row, R.id.order_price));
		assertEquals("王强(13912345678)", text(row, R.id.poster_name));
		assertEquals("布洛芬缓释胶囊  x1", text(row, R.id.txt_drugs));
		assertEquals("已送达", text(row, R.id.order_statue));
		assertEquals("康宁大药房(中山路店)", text(tab, R.id.txt_store_name));
		// Row 1 is the next older order, 10000117; its id goes to OrderDetailActivity as the
		// "order_id" extra.
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		final OrderDetailActivity detail = follow(main, OrderDetailActivity.class).get();
		assertEquals(10000117L, detail.getIntent().getLongExtra("order_id", 0));
		// Waits until the detail's own load shows that order number.
		waitFor(() -> "10000117".equals(text(detail.getWindow().getDecorView(), R.id.order_num)));
	}

	@Test
	public void historyPagesByPullUpUntilShortPage() throws Exception {
		MainActivity main = login();
		final ListView list = openTab(main, R.id.layout_tab2, R.id.history_order_listview, 15);
		pullUp(list);
		// Page 2 holds orders 10000103 down to 10000101, three rows, so 15 + 3 = 18.
		waitFor(() -> list.getCount() == 18);
		assertEquals(10000103L, list.getItemIdAtPosition(15));
		assertEquals(10000101L, list.getItemIdAtPosition(17));
		// The short page was the last: another pull asks nothing more.
		pullUp(list);
		// The toast is checked at once, since no request is made for a page after a short one.
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
		// Idling shows that nothing was queued that would add rows.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(18, list.getCount());
		// The refresh button loads page 1 afresh, and paging starts over.
		tab.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> list.getCount() == 15);
		pullUp(list);
		waitFor(() -> list.getCount() == 18);
	}

	@Test
	public void historyStatusFilterAndPullDownRefresh() throws Exception {
		MainActivity main = login();
		final ListView list = openTab(main, R.id.layout_tab2, R.id.history_order_listview, 15);
		// As a device does, the listener hears of it on layout (Robolectric's setSelection(3) calls it at once too).
		((Spinner) tab.findViewById(R.id.spinner)).setSelection(3, false);
		// Filter 3 leaves three orders, 10000115 down to 10000104, shown with status text 客户取消.
		waitFor(() -> list.getCount() == 3);
		assertEquals(10000115L, list.getItemIdAtPosition(0));
		assertEquals(10000104L, list.getItemIdAtPosition(2));
		assertEquals("客户取消", text(row(list, 0), R.id.order_statue));
		// A pull down reloads with the filter kept.
		synchronized (server) {
			JSONArray orders = server.data().getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				if (orders.getJSONObject(i).getLong("id") == 10000118L) {
					// Status 6 puts order 10000118 under filter 3, so after the pull the filter
					// shows 3 + 1 = 4 rows, with it first.
					orders.getJSONObject(i).put("status", 6);
				}
			}
		}
		PullToRefreshView pull = (PullToRefreshView) tab.findViewById(R.id.refresh_view);
		drag(true);
		// The header shows as refreshing right after the drag, and closes once the load is done.
		assertTrue(pull.isHeaderRefreshing());
		waitFor(() -> list.getCount() == 4);
		assertEquals(10000118L, list.getItemIdAtPosition(0));
		assertFalse(pull.isHeaderRefreshing());
		// Back to all: 15 rows, and the last page of the filter no longer stops paging.
		((Spinner) tab.findViewById(R.id.spinner)).setSelection(0, false);
		waitFor(() -> list.getCount() == 15);
		pullUp(list);
		waitFor(() -> list.getCount() == 18);
	}

	@Test
	public void historyRefreshFailsWhenServerForgetsLogin() throws Exception {
		MainActivity main = login();
		final ListView list = openTab(main, R.id.layout_tab2, R.id.history_order_listview, 15);
		// reset makes the server forget the login, so the next request is refused.
		server.reset();
		PullToRefreshView pull = (PullToRefreshView) tab.findViewById(R.id.refresh_view);
		drag(true);
		// The app shows 未登录, closes the header, keeps the 15 rows shown and starts
		// WelcomeActivity.
		waitFor(() -> "未登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pull.isHeaderRefreshing());
		assertEquals(15, list.getCount());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountShowsTotalsBillsAndBillDetail() throws Exception {
		MainActivity main = login();
		// Two bills, newest first: row 0 is bill 302 (pending) and row 1 is bill 301 (settled).
		ListView list = openTab(main, R.id.layout_tab3, R.id.bill_listview, 2);
		final View root = tab;
		// The settled totals come from bill 301 and the pending totals from bill 302, each with 4
		// orders.
		waitFor(() -> "￥148.57".equals(text(root, R.id.txt_checked_count)));
		assertEquals("共4笔", text(root, R.id.txt_checked_orders_count));
		assertEquals("￥115.79", text(root, R.id.txt_wait_check_count));
		assertEquals("共4笔", text(root, R.id.txt_wait_check_order_count));
		assertEquals("已结算", text(row(list, 1), R.id.txt_statu));
		assertEquals("金额:148.57", text(row(list, 1), R.id.txt_money));
		assertEquals("订单数:4", text(row(list, 1), R.id.txt_count));
		assertEquals("结账时间:2024-12-15 18:00:00", text(row(list, 1), R.id.txt_checkedTime));
		// Opens bill 301, the settled one.
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		final BillDetailActivity bill = follow(main, BillDetailActivity.class).get();
		final ListView orders = (ListView) bill.findViewById(R.id.bills_listview);
		waitFor(() -> orders.getCount() == 4);
		View detail = bill.getWindow().getDecorView();
		assertEquals("2024-12-15 18:00:00", text(detail, R.id.txt_bill_time));
		assertEquals("(已结算)", text(detail, R.id.txt_bill_statu));
		assertEquals("￥148.57", text(detail, R.id.txt_bill_amount));
		assertEquals("共 4 笔", text(detail, R.id.txt_bill_count));
		View row = row(orders, 0);
		assertEquals("10000101", text(row, R.id.order_num));
		assertEquals("￥31.50", text(row, R.id.order_price));
		assertEquals("(共3件)", text(row, R.id.order_count));
		assertEquals("￥29.92", text(row, R.id.bill_money));
		// The bill's rows list each drug as "name( xN )", joined by " ,".
		assertEquals("阿莫西林胶囊( x2 ) ,维生素C片( x1 )", text(row, R.id.txt_drugs));
		orders.performItemClick(row(orders, 1), 1, orders.getItemIdAtPosition(1));
		// Row 1 of the bill's orders is order 10000102.
		assertEquals(10000102L, follow(bill, OrderDetailActivity.class).get().getIntent().getLongExtra("order_id", 0));
	}

	@Test
	public void accountPagesBillsAndRefreshButtonReloadsTotals() throws Exception {
		synchronized (server) {
			JSONArray bills = server.data().getJSONArray("bills");
			// Adds bills 303 to 316, 14 more, for 16 in all: page 1 shows 15 from 316 down, and
			// page 2 shows only bill 301.
			for (int id = 303; id <= 316; id++) {
				bills.put(new JSONObject().put("id", id).put("storeId", 1).put("state", 1).put("time", "")
						.put("orders", new JSONArray()));
			}
		}
		MainActivity main = login();
		final ListView list = openTab(main, R.id.layout_tab3, R.id.bill_listview, 15);
		assertEquals(316L, list.getItemIdAtPosition(0));
		pullUp(list);
		waitFor(() -> list.getCount() == 16);
		assertEquals(301L, list.getItemIdAtPosition(15));
		pullUp(list);
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
		// Bill 302 is settled meanwhile: the refresh button reloads totals and page 1.
		synchronized (server) {
			// Index 1 of the server's array is bill 302.
			server.data().getJSONArray("bills").getJSONObject(1).put("state", 2);
		}
		tab.findViewById(R.id.btnRefresh).performClick();
		final View root = tab;
		// With bill 302 settled, the settled total is 148.57 + 115.79 = 264.36 over 4 + 4 = 8
		// orders, and nothing is left pending.
		waitFor(() -> list.getCount() == 15 && "￥264.36".equals(text(root, R.id.txt_checked_count)));
		assertEquals("共8笔", text(root, R.id.txt_checked_orders_count));
		assertEquals("￥0.00", text(root, R.id.txt_wait_check_count));
		pullUp(list);
		// The refresh started paging over, so page 2 loads again.
		waitFor(() -> list.getCount() == 16);
		// Loading again when the network is back starts over from page 1, and paging goes on.
		networkBack();
		waitFor(() -> list.getCount() == 15);
		assertEquals(316L, list.getItemIdAtPosition(0));
		pullUp(list);
		waitFor(() -> list.getCount() == 16);
	}

	/** A pull while another load of the tab runs starts nothing, and its header closes at once. */
	@Test
	public void pullDuringALoadCloses() throws Exception {
		MainActivity main = login();
		// Each entry gives the tab button, the list id and the row count at opening.
		int[][] tabs = {{R.id.layout_tab2, R.id.history_order_listview, 15}, {R.id.layout_tab3, R.id.bill_listview, 2}};
		for (int[] t : tabs) {
			openTab(main, t[0], t[1], t[2]);
			whileTasksHeld(() -> {
				// The load networkBack starts is held back, so the drag arrives while that load is
				// still pending.
				networkBack();
				drag(true);
				assertFalse(((PullToRefreshView) tab.findViewById(R.id.refresh_view)).isHeaderRefreshing());
			});
		}
	}

	@Test
	public void billDetailOfPendingBillAndOfMissingBill() throws Exception {
		MainActivity main = login();
		ListView list = openTab(main, R.id.layout_tab3, R.id.bill_listview, 2);
		// Row 0 is bill 302, still pending and without a time.
		list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
		final BillDetailActivity pending = follow(main, BillDetailActivity.class).get();
		waitFor(() -> pending.findViewById(R.id.txt_bill_data).getVisibility() == View.VISIBLE);
		assertEquals(" - - ", text(pending.getWindow().getDecorView(), R.id.txt_bill_time));
		assertEquals("(待结算)", text(pending.getWindow().getDecorView(), R.id.txt_bill_statu));
		// The server no longer has bill 301: its detail says so and shows nothing.
		synchronized (server) {
			// Index 0 of the server's array is bill 301, the bill that row 1 shows.
			server.data().getJSONArray("bills").remove(0);
		}
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		final BillDetailActivity missing = follow(main, BillDetailActivity.class).get();
		// Only a toast reports the missing bill; the data area stays hidden and the order list
		// empty.
		waitFor(() -> "账单不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, missing.findViewById(R.id.txt_bill_data).getVisibility());
		assertEquals(0, ((ListView) missing.findViewById(R.id.bills_listview)).getCount());
	}
}
