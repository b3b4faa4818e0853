/*
 * Loads one order by the "order_id" extra in a background AsyncTask, showing the loading view
 * meanwhile, then fills the header fields and a drug list from it. On success the loaded order
 * also becomes the activity result under WaitForDealFragment.KEY_ORDER, so the caller can update
 * its row. On failure only a toast with the exception message appears, and the info layout stays
 * hidden. The running task is kept in mLoadTask so onDestroy can cancel it, and onPostExecute
 * clears it once it is done.
 */
package com.welvidex.gopharstore.ui.pending;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidex.appclient.app.DrugOrder;
import com.welvidex.appclient.app.DrugToBuy;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;

/**
 * 订单详情。加载成功后以 RESULT_OK 返回最新的订单（WaitForDealFragment.KEY_ORDER）。
 */
public class OrderDetailActivity extends BaseActivity {
    private LinearLayout mLoadingView;
    private LinearLayout mInfoLayout;
    private ListView mDrugListView;
    /**
     * Non-null only while the load runs; onPostExecute and onDestroy both clear it.
     */
    private AsyncTask mLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail_activity);
        findViewById(R.id.text).setVisibility(View.GONE);
        findViewById(R.id.return_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title_name)).setText("订单详情");
        mLoadingView = (LinearLayout) findViewById(R.id.loading_view);
        mInfoLayout = (LinearLayout) findViewById(R.id.info_layout);
        mDrugListView = (ListView) findViewById(R.id.drug_listview);

        // A missing extra gives id 0, which is still requested. The loading view is shown inside
        // loadOrderAsyncTask before the task starts.
        mLoadTask = loadOrderAsyncTask(getIntent().getLongExtra("order_id", 0));
    }

    /**
     * Closes without setting a result of its own, so the caller gets RESULT_OK with the order if
     * the load succeeded, and otherwise the default RESULT_CANCELED.
     */
    public void onBackClick(View v) {
        finish();
    }

    private AsyncTask loadOrderAsyncTask(final long orderId) {
        mLoadingView.setVisibility(View.VISIBLE);
        return new AsyncTask<Void, Void, DrugOrder>() {
            // Written on the background thread and read in onPostExecute; AsyncTask makes writes
            // in doInBackground visible there.
            Exception e;

            @Override
            protected DrugOrder doInBackground(Void... params) {
                try {
                    // Every exception, network failures included, is caught and kept so that the
                    // UI thread can report it.
                    return getStoreAppClient().getOrderDetail(orderId);
                } catch (Exception ee) {
                    e = ee;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(DrugOrder order) {
                // Cleared first, so onDestroy does not cancel a task that has already finished.
                mLoadTask = null;
                mLoadingView.setVisibility(View.GONE);
                if (e != null) {
                    toastShortInfo(e.getMessage());
                } else {
                    showOrder(order);
                    // The result is set only after a successful load, so leaving after a failure
                    // returns RESULT_CANCELED.
                    setResult(RESULT_OK, new Intent().putExtra(WaitForDealFragment.KEY_ORDER, order));
                }
            }
        }.execute();
    }

    private void showOrder(DrugOrder order) {
        // Ids are zero-padded to eight digits, so 117 shows as 00000117; longer ids print in full.
        setText(R.id.order_num, String.format("%08d", order.getId()));
        setText(R.id.order_statu, order.getStatusStr());
        setText(R.id.order_time, order.getDate());
        // The amount is rounded to two places, so 18.8 shows as ￥18.80.
        setText(R.id.order_price, String.format("￥%.2f", order.getAmount()));
        setText(R.id.acceptName, order.getReceiverName());
        setText(R.id.acceptPhone, order.getReceiverPhone());
        setText(R.id.acceptAddress, order.getReceiverAddress());
        setText(R.id.pay_methord, order.getPayMethod());
        setText(R.id.isPayed, order.isPayed() ? "已支付" : "未支付");
        setText(R.id.dispatch_name, order.getDeliveryName());
        setText(R.id.dispatch_phone, order.getDeliveryPhone());
        // Resource id 0 is passed because getView below inflates its own row layout and never uses
        // ArrayAdapter's default one.
        mDrugListView.setAdapter(new ArrayAdapter<DrugToBuy>(this, 0, order.getDrugs()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a given convertView is reused, and only its texts are
                // rewritten.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_detail_drug_list, parent, false);
                }
                DrugToBuy drug = getItem(position);
                ((TextView) convertView.findViewById(R.id.drug_name)).setText(drug.getCnName());
                ((TextView) convertView.findViewById(R.id.specification)).setText(drug.getSpecification());
                ((TextView) convertView.findViewById(R.id.drug_company)).setText(drug.getCompany());
                ((TextView) convertView.findViewById(R.id.drug_count)).setText("x " + drug.getCount());
                ((TextView) convertView.findViewById(R.id.drug_price))
                        .setText(String.format("￥%.2f", drug.getPrice()));
                return convertView;
            }
        });
        // The info layout appears only after every field is filled, so a failed load leaves it
        // hidden.
        mInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Every id passed here must name a TextView in order_detail_activity.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts a running request, and onPostExecute then does not run, so the
        // destroyed page is not touched.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        super.onDestroy();
    }
}
