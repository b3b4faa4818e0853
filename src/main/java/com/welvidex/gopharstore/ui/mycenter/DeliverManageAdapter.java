/*
 * Reuses the deliverer rows of ChooseDeliverAdapter, shows each row's delete icon, and passes a
 * tap on that icon to the owning DeliverManageActivity, which asks for confirmation before
 * deleting.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.view.View;
import android.view.ViewGroup;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.ui.pending.ChooseDeliverAdapter;

/**
 * 配送人管理列表：配送人选择列表的行，不显示选中图标，显示删除图标，交给 DeliverManageActivity 确认后删除
 */
public class DeliverManageAdapter extends ChooseDeliverAdapter implements View.OnClickListener {
    /**
     * Kept as the concrete activity so a tap can reach showConfirmDialog; the same activity is
     * also handed to the parent adapter.
     */
    private DeliverManageActivity mActivity;

    public DeliverManageAdapter(DeliverManageActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        View imgDel = convertView.findViewById(R.id.img_del);
        imgDel.setVisibility(View.VISIBLE);
        imgDel.setOnClickListener(this);
        // The tag is set again on every call, because a recycled row still holds the id of the row
        // it showed before.
        imgDel.setTag(getItemId(position));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the long from getItemId, boxed by setTag, so this cast yields the id of the
        // tapped row.
        mActivity.showConfirmDialog((Long) v.getTag());
    }
}
