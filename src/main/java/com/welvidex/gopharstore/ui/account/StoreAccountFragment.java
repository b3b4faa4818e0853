/*
 * Shows the store's name, a two-part total (yjs and djs amounts with their order counts) and a
 * paged list of bill summaries, with each tapped row opening BillDetailActivity. onCreateView
 * binds views and listeners, then onActivityCreated creates the adapter, sets isInited and runs
 * initData, which starts the totals task and a first list load. Every list load goes through
 * loadData, which lets one task run at a time; a flag picks the page, append or replace, and which
 * pull indicator to close. Header pull and the refresh button reload page 1, and footer pull
 * fetches the next page while isHasMore holds.
 */
package com.welvidex.gopharstore.ui.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidex.appclient.store.BillAbstract;
import com.welvidex.appclient.store.BillStatistical;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseFragment;
import com.welvidex.gopharstore.common.PullToRefreshView;

import java.util.List;

public class StoreAccountFragment extends BaseFragment implements
		AdapterView.OnItemClickListener,
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	private ListView mListView;
	private StoreAccountAdapter mAdapter;
	private TextView mStoreName;
	private View rootView;
	/**
	 * Each is null when idle; the null checks before starting one keep a second copy of that
	 * request from running.
	 */
	private AsyncTask mLoadBillAbstractAsyncTask, mGetBillStatisticalAsyncTask;
	/**
	 * initData does nothing until this is set, since the views and adapter it needs exist only
	 * after onActivityCreated.
	 */
	private boolean isInited;
	/**
	 * The load type travels from loadData into the task, where it picks the page, replace or
	 * append, and which pull indicator to close.
	 */
	private final int FLAG_LOAD_FIRST = 1001;
	private final int FLAG_LOAD_REFRESH = 1002;
	private final int FLAG_LOAD_MORE = 1003;
	private PullToRefreshView mRefreshView;
	/**
	 * Cleared when a page comes back shorter than mRows. A first load or refresh sets it back to true.
	 */
	private boolean isHasMore = true;
	/**
	 * Rows asked for per page, and also the threshold below which a page counts as the last.
	 */
	private int mRows = 15;
	private LinearLayout mLoadingView, dataLayout;
	private Button mBtnRefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_store_account, null);
		mListView = (ListView) rootView.findViewById(R.id.bill_listview);
		mStoreName = (TextView) rootView.findViewById(R.id.txt_store_name);
		mRefreshView = (PullToRefreshView) rootView
				.findViewById(R.id.refresh_view);
		mBtnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
		mLoadingView = (LinearLayout) rootView.findViewById(R.id.loading_view);
		dataLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout);
		mListView.setOnItemClickListener(this);
		mRefreshView.setOnHeaderRefreshListener(this);
		mRefreshView.setOnFooterRefreshListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isInited = true;
		mAdapter = new StoreAccountAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mBtnRefresh.setVisibility(View.VISIBLE);
		// The button refreshes both the totals and the list; the list reload starts again at page
		// 1.
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGetBillStatisticalAsyncTask == null) {
					mGetBillStatisticalAsyncTask = getBillStatisticalAsyncTask();
				}
				loadData(FLAG_LOAD_REFRESH);
			}
		});
		initData();
	}

	private void showStoreName() {
		if (mStoreName != null) {
			String name = getGopharStoreApplication().getLoginInfo()
					.getUserInfo().getStoreName();
			// The text is only rewritten when the name has changed; a null name leaves the view as
			// it was.
			if (name != null && !name.equals(mStoreName.getText().toString())) {
				mStoreName.setVisibility(View.VISIBLE);
				mStoreName.setText(name);
			}
		}
	}

	/**
	 * Public so it can be called again from outside; before onActivityCreated it is a no-op.
	 */
	public void initData() {
		if (isInited) {
			showStoreName();
			if (mGetBillStatisticalAsyncTask == null) {
				mGetBillStatisticalAsyncTask = getBillStatisticalAsyncTask();
			}
			loadData(FLAG_LOAD_FIRST);
		}
	}

	private void showInfo(BillStatistical billStatistical) {
		// The totals block is revealed on the first successful statistics load and is not hidden
		// again here.
		if (!dataLayout.isShown()) {
			dataLayout.setVisibility(View.VISIBLE);
		}
		// Grouped two-decimal amounts, e.g. 12345.6 shows ￥12,345.60 where the default locale
		// groups with commas; yjs values fill the checked views and djs values the wait-check
		// ones.
		String yjsAmount = String.format("￥%,.2f",
				billStatistical.getYjsAmount());
		String djsAmount = String.format("￥%,.2f",
				billStatistical.getDjsAmount());
		TextView txtChecked = (TextView) rootView
				.findViewById(R.id.txt_checked_count);
		txtChecked.setText(yjsAmount);
		TextView txtCheckedOrders = (TextView) rootView
				.findViewById(R.id.txt_checked_orders_count);
		txtCheckedOrders
				.setText("共" + billStatistical.getYjsOrderCount() + "笔");
		TextView txtWaitCheck = (TextView) rootView
				.findViewById(R.id.txt_wait_check_count);
		txtWaitCheck.setText(djsAmount);
		TextView txtWaitCheckOrders = (TextView) rootView
				.findViewById(R.id.txt_wait_check_order_count);
		txtWaitCheckOrders.setText("共"
				+ billStatistical.getDjsOrderCount() + "笔");
	}

	private AsyncTask getBillStatisticalAsyncTask() {
		return new AsyncTask<Void, Void, BillStatistical>() {
			Exception e;

			@Override
			protected BillStatistical doInBackground(Void... voids) {
				BillStatistical billStatistical = null;
				try {
					billStatistical = getStoreAppClient()
							.getBillStatistical();
				} catch (Exception e) {
					this.e = e;
				}
				return billStatistical;
			}

			@Override
			protected void onPostExecute(BillStatistical billStatistical) {
				super.onPostExecute(billStatistical);
				// Cleared before the result is handled, so the refresh button can start a new
				// totals request even after a failure.
				mGetBillStatisticalAsyncTask = null;
				if (e != null) {
					toastShortInfo(e.getMessage());
				} else {
					showInfo(billStatistical);
				}
			}
		}.execute();
	}

	private AsyncTask getBillAbstractsAsyncTask(final int type) {
		// Shown on the caller's thread while the task is created, and hidden only in
		// onPostExecute.
		mLoadingView.setVisibility(View.VISIBLE);
		return new AsyncTask<Void, Void, List<BillAbstract>>() {
			Exception e;
			int page;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (type != FLAG_LOAD_MORE) {
					// First load and refresh replace the list, so they start again from page 1.
					page = 1;
				} else {
					// The next page follows from the rows already held, e.g. 30 rows with mRows 15
					// gives page 3.
					page = mAdapter.getCount() / mRows + 1;
				}
			}

			@Override
			protected List<BillAbstract> doInBackground(Void... voids) {
				List<BillAbstract> billAbstracts = null;
				try {
					billAbstracts = getStoreAppClient().getBillAbstract(mRows,
							page);
				} catch (Exception e) {
					this.e = e;
				}
				return billAbstracts;
			}

			@Override
			protected void onPostExecute(List<BillAbstract> billAbstracts) {
				super.onPostExecute(billAbstracts);
				// Cleared before any other handling so loadData accepts the next request.
				mLoadBillAbstractAsyncTask = null;
				mLoadingView.setVisibility(View.GONE);
				// A first load closes no indicator because no pull started it.
				if (type == FLAG_LOAD_MORE) {
					mRefreshView.onFooterRefreshComplete();
				} else if (type == FLAG_LOAD_REFRESH) {
					mRefreshView.onHeaderRefreshComplete();
				}
				if (type != FLAG_LOAD_MORE) {
					// First load and refresh reset this before the short-page check below can
					// clear it again.
					isHasMore = true;
				}
				if (e != null) {
					toastShortInfo(e.getMessage());
				} else {
					// A page of exactly mRows rows keeps isHasMore true, so the next footer pull
					// fetches once more and only then finds a short page, e.g. 30 bills in pages
					// of 15 need a third, empty request.
					if (billAbstracts.size() < mRows) {
						isHasMore = false;
					}
					if (type == FLAG_LOAD_MORE) {
						mAdapter.addData(billAbstracts);
					} else {
						mAdapter.reFreshData(billAbstracts);
						// After a replace the list is scrolled back to the top; this is skipped
						// when the new list is empty.
						if (mAdapter.getCount() != 0) {
							mListView.setSelection(0);
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * Only one list task runs at a time. A request made while one is running is dropped, and a
	 * pull that made it is closed.
	 */
	private void loadData(int type) {
		// With no more pages the footer is closed at once with a toast, and no request is made.
		if (type == FLAG_LOAD_MORE && !isHasMore) {
			toastShortInfo("没有数据了");
			mRefreshView.onFooterRefreshComplete();
		} else {
			if (mLoadBillAbstractAsyncTask == null) {
				mLoadBillAbstractAsyncTask = getBillAbstractsAsyncTask(type);
			} else if (type == FLAG_LOAD_MORE) {
				mRefreshView.onFooterRefreshComplete();
			} else if (type == FLAG_LOAD_REFRESH) {
				mRefreshView.onHeaderRefreshComplete();
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		loadData(FLAG_LOAD_MORE);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		loadData(FLAG_LOAD_REFRESH);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), BillDetailActivity.class);
		// Passes the bill's own id from the adapter, which BillDetailActivity reads with the same
		// key.
		intent.putExtra(BillDetailActivity.KEY_BILL_ID, mAdapter.getItem(position)
				.getId());
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so it touches no view after destruction.
		if (mLoadBillAbstractAsyncTask != null) {
			mLoadBillAbstractAsyncTask.cancel(true);
			mLoadBillAbstractAsyncTask = null;
		}
		if (mGetBillStatisticalAsyncTask != null) {
			mGetBillStatisticalAsyncTask.cancel(true);
			mGetBillStatisticalAsyncTask = null;
		}
		super.onDestroy();
	}

}
