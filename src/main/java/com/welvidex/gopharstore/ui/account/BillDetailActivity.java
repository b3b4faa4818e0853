/*
 * Shows one bill: reads the bill id from the launching intent, loads the bill's detail on a
 * background task, then fills a summary block and hands the bill's orders to a BillDetailAdapter
 * list. onCreate binds every view before starting the load, so every view the task touches already
 * exists when it runs. The running task is kept in mLoadAsyncTask, cleared when it finishes and
 * cancelled in onDestroy. Tapping an order row opens OrderDetailActivity for that order.
 */
package com.welvidex.gopharstore.ui.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidex.appclient.store.BillDetail;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.ui.pending.OrderDetailActivity;

public class BillDetailActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView mBillListView;
	private BillDetailAdapter mAdapter;
	private TextView mTitleIcon, mTitle;
	private LinearLayout mReturnLayout;
	private LinearLayout mLoadingView, mBillData;
	private TextView mTxtTime, mTxtStatu, mTxtCount, mTxtAmount;
	/**
	 * The load in progress, or null once it has finished or been cancelled; onDestroy only cancels
	 * a non-null one.
	 */
	private AsyncTask mLoadAsyncTask;
	private long mBillId;
	/**
	 * Intent extra naming the bill to show; StoreAccountFragment sets it when a bill row is
	 * tapped.
	 */
	public static final String KEY_BILL_ID = "ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_list);
		mTitleIcon = (TextView) findViewById(R.id.text);
		mTitle = (TextView) findViewById(R.id.title_name);
		mReturnLayout = (LinearLayout) findViewById(R.id.return_layout);
		mBillData = (LinearLayout) findViewById(R.id.txt_bill_data);
		mTxtTime = (TextView) findViewById(R.id.txt_bill_time);
		mTxtStatu = (TextView) findViewById(R.id.txt_bill_statu);
		mTxtAmount = (TextView) findViewById(R.id.txt_bill_amount);
		mTxtCount = (TextView) findViewById(R.id.txt_bill_count);
		mLoadingView = (LinearLayout) findViewById(R.id.loading_view);
		mTitleIcon.setVisibility(View.GONE);
		mReturnLayout.setVisibility(View.VISIBLE);
		mTitle.setText("账单详细");
		mBillListView = (ListView) findViewById(R.id.bills_listview);
		mBillListView.setOnItemClickListener(this);
		mAdapter = new BillDetailAdapter(this);
		mBillListView.setAdapter(mAdapter);
		// A missing extra gives id 0, which is still sent to getBillDetail.
		mBillId = getIntent().getLongExtra(KEY_BILL_ID, 0);
		mLoadAsyncTask = getBillsListAsyncTask(mBillId);

	}

	public void onBackClick(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, OrderDetailActivity.class);
		// The adapter's getItemId returns the order's own id, not the row position, so this passes
		// the order to open.
		intent.putExtra("order_id",
				parent.getAdapter().getItemId(position));// 订单id
		startActivity(intent);
	}

	private AsyncTask getBillsListAsyncTask(final long id) {
		mLoadingView.setVisibility(View.VISIBLE);
		return new AsyncTask<Void, Void, BillDetail>() {
			// Set on the worker thread and read in onPostExecute on the UI thread; the catch
			// parameter shadows it, hence this.e.
			Exception e;

			@Override
			protected BillDetail doInBackground(Void... voids) {
				BillDetail billDetail = null;
				try {
					billDetail = getStoreAppClient().getBillDetail(id);
				} catch (Exception e) {
					this.e = e;
				}
				return billDetail;
			}

			@Override
			protected void onPostExecute(BillDetail billDetail) {
				super.onPostExecute(billDetail);
				mLoadingView.setVisibility(View.GONE);
				// Cleared first so onDestroy will not cancel a task that has already completed.
				mLoadAsyncTask = null;
				// An error shows a toast and leaves the list and summary untouched; mBillData
				// stays as it was because only showBillInfo makes it visible.
				if (e != null) {
					toastShortInfo(e.getMessage());
				} else {
					mAdapter.addData(billDetail);
					showBillInfo(billDetail);
				}

			}
		}.execute();
	}

	private void showBillInfo(BillDetail billDetail) {
		// An empty or null time shows a dash placeholder instead of a blank.
		if (TextUtils.isEmpty(billDetail.getTime())) {
			mTxtTime.setText(" - - ");
		} else {
			mTxtTime.setText(billDetail.getTime());
		}
		mTxtStatu.setText("(" + billDetail.getStatuStr() + ")");
		// Two decimals in the default locale, e.g. amount 12.5 shows ￥12.50.
		mTxtAmount.setText(String.format("￥%.2f", billDetail.getAmount()));
		mTxtCount.setText("共 " + billDetail.getOrderCount() + " 笔");
		mBillData.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		if (mLoadAsyncTask != null) {
			mLoadAsyncTask.cancel(true);
			mLoadAsyncTask = null;
		}
		super.onDestroy();
	}
}
