/*
 * Shows the logged-in store's orders awaiting handling in a pull-to-refresh list, fetched off the
 * UI thread through the store app client. onActivityCreated builds the adapter and calls initData,
 * which shows the store name and starts a load when the user is logged in. The refresh button and
 * the swipe gesture start loads too. At most one fetch runs at a time, because
 * mLoadOrdersAsyncTask is non-null while one is pending and is cleared in onPostExecute or
 * onDestroy. Results from the order-detail and transfer screens either update one adapter row or
 * reload the data.
 */
package com.welvidex.gopharstore.ui.pending;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidex.appclient.app.DrugOrder;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseFragment;
import com.welvidex.gopharstore.ui.main.MainActivity;

import java.util.List;

public class WaitForDealFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener{

	public static final String KEY_ORDER = "order";

	public static final int CODE_REQUEST_ORDER_DETAIL = 10001; // 订单详情activity的RequestCode
	public static final int CODE_REQUEST_POST = 10002; // 转单activity的RequestCode
	
	/**
	 * The flag picks which progress indicator a fetch toggles: a refresh relies on the swipe
	 * spinner, any other load shows mLoadingView.
	 */
	private final int LOAD_FLAG_REFRESH = 1; // 刷新加载
	private final int LOAD_FLAG_OTHER = 0; // 其他方式加载

	private MainActivity mActivity;
	private SwipeRefreshLayout mSwipeRefresh;
	private ListView mListView;
	private LinearLayout mLoadingView;
	private WaitForDealAdapter mAdapter;
	private AsyncTask mLoadOrdersAsyncTask;
	private TextView mNoResourceText;
	private Button btnRefresh;
	private TextView mTxtStoreName;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException on
		// attach.
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_wait_for_deal, null);
		mListView = (ListView) v.findViewById(R.id.wait_deal_listview);
		mLoadingView = (LinearLayout) v.findViewById(R.id.loading_view);
		mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_layout);
		mNoResourceText = (TextView)v.findViewById(R.id.txt_no_resouce);
		mTxtStoreName=(TextView)v.findViewById(R.id.txt_store_name);
		btnRefresh=(Button)v.findViewById(R.id.btnRefresh);
		mSwipeRefresh.setColorScheme(android.R.color.holo_red_light,
				android.R.color.holo_green_light, android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);
		mSwipeRefresh.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new WaitForDealAdapter(getActivity(), getStoreAppClient(), this,mNoResourceText);
		mListView.setAdapter(mAdapter);
		btnRefresh.setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadUntreatedOrder();
			}
		});
		initData();
	}

	/**显示当前登录的店铺*/
	private void showStoreName(){
		if(mTxtStoreName==null)return;

		String storeName=getGopharStoreApplication().getLoginInfo().getUserInfo().getStoreName();
		// A null store name leaves the view as the layout set it, and an unchanged name is not set
		// again.
		if(storeName!=null&&!storeName.equals(mTxtStoreName.getText().toString())){
			mTxtStoreName.setVisibility(View.VISIBLE);
			mTxtStoreName.setText(storeName);
		}
	}

	public void initData() {
		if(isLogin()){
			showStoreName();
			loadUntreatedOrder();
		}
	}

	/**加载未处理订单*/
	public void loadUntreatedOrder() {
		// A request made while a fetch is pending is dropped, not queued, so repeated button taps
		// cannot start parallel loads.
		if (mLoadOrdersAsyncTask == null) {
			mLoadOrdersAsyncTask = getUntreatedOrdersAsyncTask(LOAD_FLAG_OTHER);
		}
	}

	/**下拉刷新*/
	@Override
	public void onRefresh() {
		if (mLoadOrdersAsyncTask == null) {
			mLoadOrdersAsyncTask = getUntreatedOrdersAsyncTask(LOAD_FLAG_REFRESH);
		}else{
			// The swipe gesture starts its own spinner, and no new task will finish to stop it, so
			// it is stopped here.
			mSwipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
		intent.putExtra("order_id", parent.getAdapter().getItemId(position));
		startActivityForResult(intent, CODE_REQUEST_ORDER_DETAIL);
	}

	private AsyncTask getUntreatedOrdersAsyncTask(final int loadType) {
		if(mNoResourceText.getVisibility() == View.VISIBLE){
			mNoResourceText.setVisibility(View.GONE);
		}
		if(loadType != LOAD_FLAG_REFRESH)
			setLoadingView(true);
		return new AsyncTask<Void, Void, List<DrugOrder>>() {
			// An exception from the background fetch is kept here so that the Toast can be shown
			// in onPostExecute on the main thread.
			Exception e;

			@Override
			protected List<DrugOrder> doInBackground(Void... params) {
				List<DrugOrder> orders = null;
				try {
					orders = getGopharStoreApplication().getStoreAppClient().getWaitForDealOrders();
				} catch (Exception e) {
					this.e = e;
				}
				return orders;
			}

			@Override
			protected void onPostExecute(List<DrugOrder> result) {
				super.onPostExecute(result);
				// Clearing the field first lets loadUntreatedOrder and onRefresh start the next
				// fetch.
				mLoadOrdersAsyncTask = null;
				if(loadType == LOAD_FLAG_REFRESH)
					mSwipeRefresh.setRefreshing(false);
				else
					setLoadingView(false);
				if (e != null) {
					Toast.makeText(getActivity(), e.getMessage(),Toast.LENGTH_SHORT).show();
				} else {
					// An empty list shows the no-result text. The list then goes to the adapter,
					// and the view scrolls back to the first row when the adapter holds any items.
					if(result.size() == 0)
						mNoResourceText.setVisibility(View.VISIBLE);
					else
						mNoResourceText.setVisibility(View.GONE);
					mAdapter.addData(result);
					if(mAdapter.getCount() != 0)
						mListView.setSelection(0);
				}
			}

		}.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/** 订单详情 */
		if (requestCode == CODE_REQUEST_ORDER_DETAIL) {
			if (resultCode == Activity.RESULT_OK) {
				DrugOrder order = (DrugOrder) data.getSerializableExtra(KEY_ORDER);
				// A returned status above 3 reloads the whole adapter; otherwise the returned
				// order replaces its matching row.
				if (order.getStatus() > 3) {
					mAdapter.reLoadData();
				} else {
					mAdapter.replaceData(order);
				}
			}
		}

		/** 转单 */
		if (requestCode == CODE_REQUEST_POST) {
			if (resultCode == Activity.RESULT_OK) {
				// If the KEY_ORDER_ID extra is missing, 0 is passed on.
				long orderId = data.getLongExtra(ChooseDeliverInfoActivity.KEY_ORDER_ID, 0);
				// The order id returned by the transfer screen goes to the adapter, which
				// refreshes that entry.
				mAdapter.refreshById(orderId);
			}
		}
	}

	/**显示加载图标*/
	private void setLoadingView(boolean isDisplay) {
		if (isDisplay) {
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {		
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a fetch that is
		// still running will not touch the views after destroy.
		if (mLoadOrdersAsyncTask != null) {
			mLoadOrdersAsyncTask.cancel(true);
			mLoadOrdersAsyncTask=null;
		}
		mAdapter.destroy();
		super.onDestroy();
	}
}
