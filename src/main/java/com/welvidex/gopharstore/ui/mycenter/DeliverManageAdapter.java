package com.welvidex.gopharstore.ui.mycenter;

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

/**
 * 配送人管理列表，每行的删除图标交给 DeliverManageActivity 确认后删除
 */
public class DeliverManageAdapter extends BaseAdapter implements View.OnClickListener {
    private DeliverManageActivity mActivity;
    private List<PostmanInfo> mData;
    private LayoutInflater mInflate;

    public DeliverManageAdapter(DeliverManageActivity activity) {
        mActivity = activity;
        mInflate = LayoutInflater.from(activity);
        mData = new ArrayList<PostmanInfo>();
    }

    public void replaceData(List<PostmanInfo> data) {
        mData.clear();
        mData.addAll(data);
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
        return Long.parseLong(mData.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (null == convertView) {
            holder = new Holder();
            convertView = mInflate.inflate(R.layout.item_manage_deliver, null);
            holder.mTextName = (TextView) convertView.findViewById(R.id.name);
            holder.mTextPhone = (TextView) convertView.findViewById(R.id.phone);
            holder.imgDel = (ImageView) convertView.findViewById(R.id.img_del);
            holder.imgChecked = (ImageView) convertView.findViewById(R.id.img_checked);
            holder.imgDel.setOnClickListener(this);
            holder.imgDel.setVisibility(View.VISIBLE);
            holder.imgChecked.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.mTextName.setText(mData.get(position).getName());
        holder.mTextPhone.setText(mData.get(position).getPhone());
        holder.imgDel.setTag(getItemId(position));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        mActivity.showConfirmDialog((Long) v.getTag());
    }

    class Holder {
        public TextView mTextName;
        public TextView mTextPhone;
        public ImageView imgDel;
        public ImageView imgChecked;
    }
}
