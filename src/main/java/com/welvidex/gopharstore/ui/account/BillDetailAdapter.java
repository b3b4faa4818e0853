/*
 * Lists the orders of a single bill: the whole BillDetail is held and each row is one of its
 * orders. A row shows a 1-based row number, the zero-padded order id, the time, the order and
 * checkout amounts, the total drug quantity and a joined drug list. BillDetailActivity creates the
 * adapter empty and calls addData once the detail arrives; getItemId returns the order id that the
 * activity uses to open the order.
 */
package com.welvidex.gopharstore.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvidex.appclient.store.BillDetail;
import com.welvidex.appclient.store.BillOrder;
import com.welvidex.appclient.store.BillOrderDrug;
import com.welvidex.gopharstore.R;

import java.util.List;

public class BillDetailAdapter extends BaseAdapter {

	private LayoutInflater mInflate;
	/**
	 * Replaced as a whole by addData; starts as an empty BillDetail so the list has an object to
	 * query before loading ends.
	 */
	private BillDetail mData;

	public BillDetailAdapter(Context context) {
		mInflate = LayoutInflater.from(context);
		mData = new BillDetail();
	}

	/**
	 * Replaces rather than appends: the previous bill's orders are dropped.
	 */
	public void addData(BillDetail data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.getOrders().size();
	}

	@Override
	public long getItemId(int position) {
		return mData.getOrders().get(position).getId();
	}

	@Override
	public Object getItem(int position) {
		return mData.getOrders().get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Row views are reused; a row is inflated and its text views cached in a Holder tag only
		// the first time.
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflate.inflate(R.layout.item_bills_list, null);
			holder.txtNum = (TextView) convertView.findViewById(R.id.txt_num);
			holder.txtOrderNum = (TextView) convertView
					.findViewById(R.id.order_num);
			holder.txtTime = (TextView) convertView
					.findViewById(R.id.order_time);
			holder.txtAmount = (TextView) convertView
					.findViewById(R.id.order_price);
			holder.txtOrderCount = (TextView) convertView
					.findViewById(R.id.order_count);
			holder.txtCheckedAmount = (TextView) convertView
					.findViewById(R.id.bill_money);
			holder.txtDrugs = (TextView) convertView
					.findViewById(R.id.txt_drugs);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		BillOrder orderInfo = mData.getOrders().get(position);
		holder.txtNum.setText("" + (position + 1));
		// The id is padded to eight digits, e.g. 42 shows 00000042.
		holder.txtOrderNum.setText(String.format("%08d", orderInfo.getId()));
		holder.txtTime.setText(orderInfo.getTime());
		holder.txtAmount.setText("￥"
				+ String.format("%.2f", orderInfo.getOrderAmount()));
		// The sum of every drug's count, not the number of drug lines, e.g. 2 of one drug and 3 of
		// another shows (共5件).
		holder.txtOrderCount.setText("(共" + getDrugsCount(orderInfo.getDrugs())
				+ "件)");
		holder.txtCheckedAmount.setText("￥"
				+ String.format("%.2f", orderInfo.getCheckOutAmount()));
		holder.txtDrugs.setText(getDurgsStr(orderInfo.getDrugs()));
		return convertView;

	}

	private int getDrugsCount(List<BillOrderDrug> orderDrugs) {
		int count = 0;
		for (BillOrderDrug order : orderDrugs) {
			count += order.getCount();
		}
		return count;
	}

	/**
	 * Joins names with their counts, putting the separator only between entries: drugs A x2 and B
	 * x1 give A( x2 ) ,B( x1 ); an empty list gives an empty string.
	 */
	private String getDurgsStr(List<BillOrderDrug> drugs) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < drugs.size(); i++) {
			if (i < drugs.size() - 1) {
				buffer.append(drugs.get(i).getCnName() + "( x"
						+ drugs.get(i).getCount() + " ) ,");
			} else {
				buffer.append(drugs.get(i).getCnName() + "( x"
						+ drugs.get(i).getCount() + " )");
			}
		}
		return buffer.toString();
	}

	private class Holder {
		public TextView txtAmount, txtOrderCount, txtTime, txtOrderNum,
				txtCheckedAmount, txtDrugs, txtNum;
	}
}
