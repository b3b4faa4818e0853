/*
 * Backs a single-choice list of delivery people: it keeps its own list of PostmanInfo entries,
 * inflates one row per entry showing name and phone, and marks at most one row as checked. Callers
 * fill it through replaceData and move the mark through setChecked, and each of those calls runs
 * notifyDataSetChanged so the list redraws.
 */
package com.welvidex.gopharstore.ui.pending;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvidex.appclient.store.PostmanInfo;
import com.welvidex.gopharstore.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseDeliverAdapter extends BaseAdapter {
    private List< PostmanInfo> mData;
    private LayoutInflater mInflate;
    /**
     * Index of the checked row; -1 matches no position, so no row is marked until setChecked is
     * called, and replaceData leaves the index unchanged.
     */
    private int checkedPosion = -1;

    public ChooseDeliverAdapter(Context context) {
        mInflate = LayoutInflater.from(context);
        mData = new ArrayList< PostmanInfo >();
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show until the next call.
     */
    public void replaceData( List< PostmanInfo > data) {
        mData.clear();
        mData.addAll(data);

        notifyDataSetChanged();
    }


    public void setChecked( int postion){
        checkedPosion = postion;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public PostmanInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
       // The id string is parsed as a decimal long, e.g. "1024" gives 1024; a non-numeric id
       // throws NumberFormatException.
       return Long.parseLong(mData.get(position).getId());
    }

    @Override
    public View getView( int position,  View convertView,  ViewGroup parent) {
        // Rows are recycled: a view is inflated and its children cached in a Holder tag only when
        // convertView is null, otherwise the cached holder is reused.
        Holder holder = null;
        if (null == convertView){
            holder = new Holder();
            convertView = mInflate.inflate(R.layout.item_manage_deliver, null);
            holder.mTextName = ( TextView) convertView.findViewById(R.id.name);
            holder.mTextPhone = ( TextView) convertView.findViewById(R.id.phone);
            holder.imgDel = ( ImageView) convertView.findViewById(R.id.img_del);
            holder.imgChecked = ( ImageView) convertView.findViewById(R.id.img_checked);
            convertView.setTag(holder);
        }else{
            holder = ( Holder) convertView.getTag();
        }
        holder.mTextName.setText(mData.get( position).getName());
        holder.mTextPhone.setText(mData.get( position).getPhone());

        // Both icons are set on every call because a recycled row may still show the state of an
        // earlier position.
        holder.imgDel.setVisibility( View.GONE);
        if(checkedPosion == position){
            holder.imgChecked.setVisibility(View.VISIBLE);
        }else{
            holder.imgChecked.setVisibility(View.GONE);
        }
        return convertView;
    }
    class Holder {
        public TextView mTextName;
        public TextView mTextPhone;
        public ImageView imgDel;
        public ImageView imgChecked;
    }

}
