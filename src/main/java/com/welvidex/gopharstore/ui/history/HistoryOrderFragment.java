/*
 * Shows a store's order history as a paged list that can be filtered by status. Loads start from
 * initData after onActivityCreated, from a pull-down refresh or pull-up load-more, from the
 * refresh button, and from a spinner change. Every load runs as one AsyncTask held in
 * mloadOrderTask, and a new one starts only while that field is null; onPostExecute and onDestroy
 * reset it. A refresh clears the adapter and asks for page 1, while other loads work out the next
 * page from the number of rows already held. A short page marks the end, after which load-more
 * makes no request. Tapping a row opens the order detail screen with that row's order id.
 */
package com.welvidex.gopharstore.ui.history;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidex.appclient.app.DrugOrderAbstract;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseFragment;
import com.welvidex.gopharstore.common.PullToRefreshView;
import com.welvidex.gopharstore.ui.pending.OrderDetailActivity;

import java.util.List;

public class HistoryOrderFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener,AdapterView.OnItemSelectedListener{

    /**
     * Load kinds passed to loadHistoryOrders. They decide the page number, whether the adapter is
     * cleared, and which pull indicator gets closed.
     */
    private final int FLAG_FIRST_LOAD = 0;
    private final int FLAG_LOAD_MORE = 1;
    private final int FLAG_REFRESH = 2;

    /**
     * Set when a page comes back with fewer than rows items, and cleared by a refresh. While it is
     * true, loadData turns a load-more into a toast.
     */
    private boolean isLastPage = false;
    /**
     * Page size sent with each request and used to work out the next page number.
     */
    private final int rows = 15;

    /**
     * Status filter sent with every request. It starts at 0, the value for the spinner's first
     * entry.
     */
    private int orderStatu = 0;

    private ListView mListView;
    private AsyncTask mloadOrderTask;
    private HistoryOrderAdapter mAdapter;
    private LinearLayout mLoadingView;
    private PullToRefreshView refreshView;
    private TextView mTxtStoreName;
    private Spinner spStatu;
    /**
     * spStrs and statu are parallel arrays: spinner position i sends statu[i]. Both must keep the
     * same length and order.
     */
    private String[] spStrs = new String[]{"全部", "已送达", "交易完成", "客户取消", "药店取消"};
    private int statu[] = new int[]{0,4,5,6,7};
    private Button mBtnRefresh;

    /**
     * Set in onActivityCreated, so an initData call made before the views and adapter exist does
     * nothing.
     */
    private boolean isInited;
    /**
     * Skips the first selection callback, such as the one the spinner fires for its initial
     * selection, so it does not start a second load on top of the first one from initData.
     */
    private boolean isFirstLoad = true;


    private LinearLayout dataLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_order, null);
        mListView = (ListView) v.findViewById(R.id.history_order_listview);
        mLoadingView = (LinearLayout) v.findViewById(R.id.loading_view);
        refreshView = (PullToRefreshView) v.findViewById(R.id.refresh_view);
        mTxtStoreName = (TextView) v.findViewById(R.id.txt_store_name);
        spStatu = (Spinner) v.findViewById(R.id.spinner);
        mBtnRefresh = (Button) v.findViewById(R.id.btnRefresh);
        dataLayout=(LinearLayout)v.findViewById(R.id.linear_layout);
        refreshView.setOnFooterRefreshListener(this);
        refreshView.setOnHeaderRefreshListener(this);
        spStatu.setOnItemSelectedListener(this);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isInited = true;
        mListView.setOnItemClickListener(this);
        mAdapter = new HistoryOrderAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mBtnRefresh.setVisibility(View.VISIBLE);
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses made while a load runs are ignored. The button always refreshes from
                // page 1 with the current filter.
                if(mloadOrderTask==null){
                    mloadOrderTask=loadHistoryOrders(FLAG_REFRESH);
                }
                }
        });
        // The spinner is bound before initData starts the first load.
        bindSpinnerAdapter();
        initData();
    }

    private void showStoreName() {
        if (mTxtStoreName != null) {
            String storeName = getGopharStoreApplication().getLoginInfo().getUserInfo().getStoreName();
            // The text is only touched when a name exists and differs from the one already shown.
            if (storeName!=null && !storeName.equals(mTxtStoreName.getText().toString())) {
                mTxtStoreName.setVisibility(View.VISIBLE);
                mTxtStoreName.setText(storeName);
            }
        }
    }

    public void initData() {
        if (isInited) {
            showStoreName();
            loadData(FLAG_FIRST_LOAD);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent=new Intent(getActivity(), OrderDetailActivity.class);
        // The adapter's item id is the order id.
        intent.putExtra("order_id",adapterView.getAdapter().getItemId(i));
        startActivity(intent);
    }

    /** Spinner相关 */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if(isFirstLoad){
            isFirstLoad=false;
        }else{
            // The new status is stored even while a load runs, and whichever load starts next uses
            // it. The reload itself only starts when no task is running.
            orderStatu=statu[i];
            if(mloadOrderTask==null){
                mloadOrderTask=loadHistoryOrders(FLAG_REFRESH);
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    private void bindSpinnerAdapter() {
        ArrayAdapter arrayAdapter = new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, spStrs);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatu.setAdapter(arrayAdapter);
        spStatu.setSelection(0);

    }

    /**
     * Shows the loading view at once and returns the task it starts, which callers store in
     * mloadOrderTask as the busy marker.
     */
    private AsyncTask loadHistoryOrders(final int type){
        setLoadingView(true);
        return new AsyncTask<Void, Void, List<DrugOrderAbstract>>() {
            // Holds a failure from the background thread so onPostExecute, on the UI thread, can
            // report it. page defaults to 1, which a refresh keeps.
            Exception e;
            int page=1;

            @Override
            protected void onPreExecute() {
                if(type!=FLAG_REFRESH){
                    // The next page comes from the rows already held. An empty adapter gives page
                    // 1, and 30 rows give 30/15+1 = 3.
                    page=mAdapter.getCount()/rows+1;
                }
            }

            @Override
            protected List<DrugOrderAbstract> doInBackground(Void... voids) {
                List<DrugOrderAbstract> drugs = null;
                try {
                    // orderStatu is read when the task runs, so a spinner change made before this
                    // point is picked up.
                    drugs = getStoreAppClient().getHistoryOrder(rows,page,orderStatu);
                } catch (Exception ex) {
                    e=ex;
                }
                return drugs;
            }

            @Override
            protected void onPostExecute(List<DrugOrderAbstract> drugs) {
                super.onPostExecute(drugs);
                // Clearing the busy marker first lets the next trigger start a load.
                mloadOrderTask=null;
                setLoadingView(false);
                // On failure the list is left as it was. The message is shown, and the footer is
                // closed for a load-more or the header otherwise.
                if (e != null) {
                    Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
                    if(type==FLAG_LOAD_MORE){
                        refreshView.onFooterRefreshComplete();
                    }else{
                        refreshView.onHeaderRefreshComplete();
                    }
                }else{
                    if(type==FLAG_REFRESH){
                        // A refresh replaces the contents: clear, then the addData below.
                        mAdapter.clearData();
                        isLastPage=false;
                    }

                    if(drugs.size()==0){
                        Toast.makeText(getActivity(), "没有数据", Toast.LENGTH_LONG).show();
                    }
                    mAdapter.addData(drugs);

                    // The data area is revealed after the first successful load.
                    if(!dataLayout.isShown()){
                        dataLayout.setVisibility(View.VISIBLE);
                    }

                    // A first load has no pull indicator open, so neither is closed for it.
                    if(type==FLAG_LOAD_MORE){
                        refreshView.onFooterRefreshComplete();
                    }else if(type==FLAG_REFRESH){
                        refreshView.onHeaderRefreshComplete();
                        // After a refresh the list scrolls back to the top.
                        if(mAdapter.getCount()!=0){
                            mListView.setSelection(0);
                        }
                    }
                    // A full page of 15 leaves more pages possible, while 7 marks the end. When
                    // the last page is exactly full, one more load-more is needed, which returns 0
                    // rows and sets the flag.
                    if(drugs.size()<rows){
                        isLastPage=true;  //代表已经是最后一页了
                    }
                }
            }
        }.execute();
    }

    private void setLoadingView(boolean isDisplay) {
        if(isDisplay){
            mLoadingView.setVisibility(View.VISIBLE);
        }else{
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        loadData(FLAG_REFRESH);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        loadData(FLAG_LOAD_MORE);
    }

    private void loadData(int type) {
        // Once the end is reached, a load-more just closes the footer without a request. A pull
        // made while a load runs is dropped and closed too.
        if(type==FLAG_LOAD_MORE&&isLastPage==true){
            toastShortInfo("没有数据了");
            refreshView.onFooterRefreshComplete();
        }else{
            // A first load that arrives while a task runs is dropped, and there is no indicator to
            // close.
            if(mloadOrderTask==null){
                mloadOrderTask=loadHistoryOrders(type);
            }else if(type==FLAG_LOAD_MORE){
                refreshView.onFooterRefreshComplete();
            }else if(type==FLAG_REFRESH){
                refreshView.onHeaderRefreshComplete();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling means onPostExecute is not run after the fragment is gone, and clearing the
        // field keeps the busy marker consistent.
        if(mloadOrderTask!=null){
            mloadOrderTask.cancel(true);
            mloadOrderTask=null;
        }
        super.onDestroy();
    }
}
