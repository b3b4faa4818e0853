/*
 * Holds the pending-order rows behind a list, keeps an empty-state view in step with them, and
 * offers dispatch for orders with status below 3. Rows change in three ways: addData replaces the
 * whole list (reLoadData feeds it from getWaitForDealOrders), replaceData swaps one row by id, and
 * refreshById reloads one order and then replaces or removes its row. Background loads are tracked
 * in mTasks so destroy can cancel them. Every change goes through update, which toggles mNoData
 * and notifies the list. The dispatch button starts ChooseDeliverInfoActivity through the
 * fragment, so the result comes back there.
 */
package com.welvidex.gopharstore.ui.pending;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidex.appclient.StoreAppClient;
import com.welvidex.appclient.app.DrugOrder;
import com.welvidex.appclient.app.DrugToBuy;
import com.welvidex.gopharstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 待处理订单列表的适配器，状态小于3（未配送）的订单可派送
 */
public class WaitForDealAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private StoreAppClient mAppClient;
	private WaitForDealFragment mFragment;
	/**
	 * The empty-state view, shown exactly when mData is empty after an update.
	 */
	private TextView mNoData;
	private LayoutInflater mInflater;
	private List<DrugOrder> mData = new ArrayList<DrugOrder>();
	/**
	 * Loads still running: each one removes itself in onPostExecute, and destroy cancels the rest.
	 */
	private List<AsyncTask> mTasks = new ArrayList<AsyncTask>();

	public WaitForDealAdapter(Context context, StoreAppClient appClient,
			WaitForDealFragment fragment, TextView noData) {
		mContext = context;
		mAppClient = appClient;
		mFragment = fragment;
		mNoData = noData;
		mInflater = LayoutInflater.from(context);
	}

	/** 显示给定的整个列表 */
	public void addData(List<DrugOrder> orders) {
		// Clears before adding, so a reload replaces rows instead of appending; orders must not be
		// null, or addAll throws.
		mData.clear();
		mData.addAll(orders);
		update();
	}

	/** 用订单的最新状态替换同id的行 */
	public void replaceData(DrugOrder order) {
		int index = indexOf(order.getId());
		// An id that is not in the list is ignored, so an order whose row is gone is not added
		// back.
		if (index >= 0) {
			mData.set(index, order);
			update();
		}
	}

	/** 重新加载该订单：已送达及以后的状态从列表中移除 */
	public void refreshById(final long id) {
		mTasks.add(new AsyncTask<Void, Void, DrugOrder>() {
			Exception e;

			@Override
			protected DrugOrder doInBackground(Void... params) {
				try {
					return mAppClient.getOrderDetail(id);
				} catch (Exception e) {
					this.e = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(DrugOrder order) {
				// Removed first, whatever the outcome, so destroy only cancels tasks still
				// running.
				mTasks.remove(this);
				if (e != null) {
					Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
				} else if (order.getStatus() > 3) {
					// Status above 3 drops the row: status 4 removes it, while status 3 falls
					// through to replaceData and stays, with its dispatch button hidden.
					int index = indexOf(id);
					if (index >= 0) {
						mData.remove(index);
						update();
					}
				} else {
					// replaceData does nothing if the row was removed in the meantime.
					replaceData(order);
				}
			}
		}.execute());
	}

	/** 重新加载全部待处理订单 */
	public void reLoadData() {
		mTasks.add(new AsyncTask<Void, Void, List<DrugOrder>>() {
			Exception e;

			@Override
			protected List<DrugOrder> doInBackground(Void... params) {
				try {
					return mAppClient.getWaitForDealOrders();
				} catch (Exception e) {
					this.e = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<DrugOrder> orders) {
				mTasks.remove(this);
				if (e != null) {
					Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					// A successful reload replaces the whole list, including rows changed
					// meanwhile by refreshById.
					addData(orders);
				}
			}
		}.execute());
	}

	public void destroy() {
		// Cancelled tasks skip onPostExecute and so never remove themselves; the list is cleared
		// here instead.
		for (AsyncTask task : mTasks) {
			task.cancel(true);
		}
		mTasks.clear();
	}

	/**
	 * Linear scan by order id; returns the first match, or -1.
	 */
	private int indexOf(long id) {
		for (int i = 0; i < mData.size(); i++) {
			if (mData.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	private void update() {
		mNoData.setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public DrugOrder getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are order ids, so clicks on the list report the order id.
		return mData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// View holder: lookups and the dispatch listener are set once per inflated row, and
		// recycled rows reuse them through the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_wait_for_deal_layout, parent, false);
			holder = new Holder();
			holder.txtNum = (TextView) convertView.findViewById(R.id.order_num);
			holder.txtTime = (TextView) convertView.findViewById(R.id.order_time);
			holder.txtPrice = (TextView) convertView.findViewById(R.id.order_price);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.order_statu);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.deliver_address);
			holder.txtDrugs = (TextView) convertView.findViewById(R.id.txt_drugs);
			holder.txtPoster = (TextView) convertView.findViewById(R.id.poster_name);
			holder.txtPayMethod = (TextView) convertView.findViewById(R.id.pay_methord);
			holder.btnDispatch = (Button) convertView.findViewById(R.id.btnRight);
			holder.btnDispatch.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		DrugOrder order = mData.get(position);
		holder.txtNum.setText(String.format("%08d", order.getId()));
		holder.txtTime.setText(order.getDate());
		holder.txtPrice.setText(String.format("￥%.2f", order.getAmount()));
		holder.txtStatus.setText(order.getStatusStr());
		holder.txtAddress.setText(order.getReceiverAddress());
		// Drugs are joined one per line as "name x count", with no trailing newline; an order with
		// no drugs shows empty text.
		StringBuilder drugs = new StringBuilder();
		for (DrugToBuy drug : order.getDrugs()) {
			if (drugs.length() > 0) {
				drugs.append("\n");
			}
			drugs.append(drug.getCnName()).append(" x ").append(drug.getCount());
		}
		holder.txtDrugs.setText(drugs);
		holder.txtPayMethod.setText(order.getPayMethod());
		// 配送中及以后的订单不能再派送
		holder.btnDispatch.setVisibility(order.getStatus() < 3 ? View.VISIBLE : View.GONE);
		// The deliverer line is the reverse of the button: status 2 shows the button, and status 3
		// shows the deliverer.
		holder.txtPoster.setVisibility(order.getStatus() < 3 ? View.GONE : View.VISIBLE);
		holder.txtPoster.setText("配送人：" + order.getDeliveryName() + "(" + order.getDeliveryPhone() + ")");
		// Set on every bind, so a recycled button dispatches the order it now shows.
		holder.btnDispatch.setTag(order.getId());
		return convertView;
	}

	/** 派送：选择配送人 */
	@Override
	public void onClick(View v) {
		long orderId = (Long) v.getTag();
		Intent intent = new Intent(mContext, ChooseDeliverInfoActivity.class);
		intent.putExtra(ChooseDeliverInfoActivity.KEY_ORDER_ID, orderId);
		// Started through the fragment, so the result reaches WaitForDealFragment's
		// onActivityResult with CODE_REQUEST_POST.
		mFragment.startActivityForResult(intent, WaitForDealFragment.CODE_REQUEST_POST);
	}

	/**
	 * The views of one inflated row, stored as that row's tag.
	 */
	class Holder {
		TextView txtNum, txtTime, txtPrice, txtStatus, txtAddress, txtDrugs, txtPayMethod, txtPoster;
		Button btnDispatch;
	}
}
