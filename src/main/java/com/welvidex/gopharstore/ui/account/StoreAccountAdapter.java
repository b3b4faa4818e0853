/*
 * Adapter for the paged bill summary list in StoreAccountFragment: addData appends a further page
 * and reFreshData replaces everything with a first page. Each row shows a status string, amount,
 * order count and checkout time, with the status colour chosen from the bill's state. getItemId
 * and getItem expose the bill so a tapped row can open its detail.
 */
package com.welvidex.gopharstore.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvidex.appclient.store.BillAbstract;
import com.welvidex.gopharstore.R;

import java.util.ArrayList;
import java.util.List;

public class StoreAccountAdapter extends BaseAdapter {

	private LayoutInflater mInflate;
	private List<BillAbstract> mData;
	/**
	 * Kept for resource lookups when colouring the status text.
	 */
	private Context mContext;

	public StoreAccountAdapter(Context context) {
		mInflate = LayoutInflater.from(context);
		mData = new ArrayList<BillAbstract>();
		mContext = context;
	}

	public void addData(List<BillAbstract> data) {
		// Used for load-more, so rows already shown keep their positions.
		mData.addAll(data);
		notifyDataSetChanged();
	}

	public void reFreshData(List<BillAbstract> data) {
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public long getItemId(int position) {
		return mData.get(position).getId();
	}

	@Override
	public BillAbstract getItem(int position) {
		return mData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflate.inflate(R.layout.item_history_bill_list,
					null);
			holder.txtStatu = (TextView) convertView
					.findViewById(R.id.txt_statu);
			holder.txtAmount = (TextView) convertView
					.findViewById(R.id.txt_money);
			holder.txtOrderCount = (TextView) convertView
					.findViewById(R.id.txt_count);
			holder.txtCheckedTime = (TextView) convertView
					.findViewById(R.id.txt_checkedTime);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		BillAbstract billAbstract = mData.get(position);
		holder.txtStatu.setText(billAbstract.getStatuStr());
		holder.txtAmount.setText("金额:"
				+ String.format("%,.2f", billAbstract.getAmount()));
		holder.txtOrderCount.setText("订单数:" + billAbstract.getOrderCount());
		holder.txtCheckedTime.setText("结账时间:" + billAbstract.getTime());
		// The colour is set in both branches because a reused row view would otherwise keep the
		// colour of the bill it showed before.
		if (billAbstract.getState() == 2) {
			holder.txtStatu.setTextColor(mContext.getResources().getColor(
					R.color.font_color_3));
		} else {
			holder.txtStatu.setTextColor(mContext.getResources().getColor(
					R.color.font_color_4));
		}
		return convertView;
	}

	private class Holder {
		public TextView txtAmount, txtOrderCount, txtCheckedTime, txtStatu;
	}
}
