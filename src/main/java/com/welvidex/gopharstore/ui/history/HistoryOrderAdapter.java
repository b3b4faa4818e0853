/*
 * Backs a list of past drug orders. Callers append pages of orders with addData, which redraws the
 * list, or empty it with clearData, which does not redraw on its own. getView inflates each row
 * once, keeps its text views in a Holder stored as the view's tag, and refills them from the order
 * at that position every time the row is reused.
 */
package com.welvidex.gopharstore.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvidex.appclient.app.DrugOrderAbstract;
import com.welvidex.appclient.app.DrugToBuy;
import com.welvidex.gopharstore.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryOrderAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflate;
    private List<DrugOrderAbstract> mData;

    public HistoryOrderAdapter(Context context) {
        mContext = context;
        mInflate = LayoutInflater.from(context);
        mData = new ArrayList<DrugOrderAbstract>();
    }

    public void addData(List<DrugOrderAbstract> drugs) {
        mData.addAll(drugs);
        notifyDataSetChanged();
    }


    /**
     * No notifyDataSetChanged here. In the fragment this call is always followed by addData, whose
     * notify covers both changes.
     */
    public void clearData() {
        mData.clear();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the order id, which the fragment passes to the detail screen when a row is
        // tapped.
        return mData != null ? mData.get(position).getId() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Rows are recycled. Inflating and the findViewById lookups happen only for a new row; a
        // reused row gets its Holder back from the tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflate.inflate(R.layout.item_order_history_layout, null);
            holder.txtOrderNum = (TextView) convertView.findViewById(R.id.order_num);
            holder.txtOrderTime = (TextView) convertView.findViewById(R.id.order_time);
            holder.txtPosterName = (TextView) convertView.findViewById(R.id.poster_name);
            holder.txtOrderPrice = (TextView) convertView.findViewById(R.id.order_price);
            holder.txtDrugs = (TextView) convertView.findViewById(R.id.txt_drugs);
            holder.txtOrderStatus = (TextView) convertView.findViewById(R.id.order_statue);
            holder.txtSequence = (TextView) convertView.findViewById(R.id.txt_sequence);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        DrugOrderAbstract orderAbstract = mData.get(position);
        // Zero-pads the id to eight digits, so id 123 shows as "00000123".
        holder.txtOrderNum.setText(String.format("%08d", orderAbstract.getId()));
        holder.txtOrderTime.setText(orderAbstract.getDate());
        // Two decimals with thousands grouping, so 1234.5 shows as "￥1,234.50" under a
        // comma-grouping default locale.
        holder.txtOrderPrice.setText(String.format("￥%,.2f", orderAbstract.getAmount()));
        holder.txtPosterName.setText(orderAbstract.getDeliveryName() + "("+orderAbstract.getDeliveryPhone()+")");
        holder.txtDrugs.setText(getDrugsStr(orderAbstract.getDrugs()));
        holder.txtOrderStatus.setText(orderAbstract.getStatusStr());
        // The sequence number is 1-based, so position 0 shows "1".
        holder.txtSequence.setText("" + (position + 1));
        return convertView;
    }


    /**
     * Each drug becomes its name, two spaces, "x" and its count. Entries are separated by newlines
     * with none after the last, so two entries give "A  x2\nB  x1" and an empty list gives an
     * empty string.
     */
    private String getDrugsStr(List<DrugToBuy> buyList) {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buyList.size(); i++) {
            DrugToBuy buy = buyList.get(i);
            if (i == buyList.size() - 1) {
                sb.append(buy.getCnName()+"  x"+buy.getCount());
            } else {
                sb.append(buy.getCnName() + "  x" + buy.getCount() + "\n");
            }
        }
        return sb.toString();
    }

    /**
     * View holder, so that a recycled row skips repeated findViewById calls.
     */
    private class Holder {
        public TextView txtOrderNum;
        public TextView txtOrderTime;
        public TextView txtOrderPrice;
        public TextView txtPosterName;
        public TextView txtDrugs;
        public TextView txtOrderStatus;
        public TextView txtSequence;
    }
}
