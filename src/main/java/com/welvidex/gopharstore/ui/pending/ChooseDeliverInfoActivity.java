/*
 * Lets the user pick one delivery person for an order and dispatch the order to them. onCreate
 * reads the order id from the intent, attaches ChooseDeliverAdapter to the list and starts a
 * background load of all postmen; tapping a row stores the chosen PostmanInfo and moves the
 * adapter's check mark. The submit button sends the order id, the name and the phone parsed as a
 * long to dispatchOrder off the main thread while a progress dialog shows, and on success the
 * activity returns RESULT_OK with the order id and finishes. Cancelling the dialog or destroying
 * the activity cancels a running dispatch.
 */
package com.welvidex.gopharstore.ui.pending;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidex.appclient.store.PostmanInfo;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.common.CustomProgressDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChooseDeliverInfoActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
    /**
     * Intent extra key used both to receive the order id and to return it in the result intent.
     */
    public static final String KEY_ORDER_ID = "ID";

    private TextView mTxtTitle; // 标题
    private TextView mTxtTitleDefault; // 标题右边默认
    private LinearLayout mReturnLayout;// 返回键

    private ChooseDeliverAdapter mAdapter; // adapter
    private ListView mListView; // listview
    /**
     * Read in onCreate with a default of 0 when the launching intent carries no such extra.
     */
    private long mOrderId;
    /**
     * Stays null until a row is tapped; onClick refuses to dispatch while it is null.
     */
    private PostmanInfo mPostmanInfo;// 选中的配送人，
    private CustomProgressDialog progressDialog;
    /**
     * Set while a dispatch runs and cleared in onPostExecute, onCancel and onDestroy, so non-null
     * means a dispatch may still be in flight.
     */
    private AsyncTask mDispatchOrderAsyncTask;
    private LinearLayout loadView;
    private TextView noResource;
    /**
     * Cleared in onPostExecute; onActivityResult starts a new load only while this is null, which
     * prevents two loads at once.
     */
    private AsyncTask getAllPostManAsyncTask;
    private Button btnPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deliver_activity);
        mTxtTitle = (TextView) findViewById(R.id.title_name);
        mTxtTitleDefault = (TextView) findViewById(R.id.text);
        mReturnLayout = (LinearLayout) findViewById(R.id.return_layout);
        mListView = (ListView) findViewById(R.id.deliver_listview);
        btnPost = (Button) findViewById(R.id.btn_post);
        loadView = ( LinearLayout) findViewById(R.id.loading_view);
        noResource = ( TextView) findViewById(R.id.txt_no_resouce);

        mTxtTitleDefault.setVisibility( View.GONE);
        mReturnLayout.setVisibility( View.VISIBLE);
        mTxtTitle.setText( "配送人信息");
        mOrderId = getIntent().getLongExtra( KEY_ORDER_ID, 0);

        btnPost.setOnClickListener( this);
        progressDialog = new CustomProgressDialog( this);
        // Cancelling the progress dialog routes to onCancel, which stops the dispatch task.
        progressDialog.setOnCancelListener( this);
        mAdapter = new ChooseDeliverAdapter( ChooseDeliverInfoActivity.this);
        mListView.setOnItemClickListener( this);
        mListView.setAdapter( mAdapter);

        getAllPostManAsyncTask = getDeliverInfoAsyncTask();
    }

    @Override
    public void onCancel( DialogInterface dialog) {
        // cancel(true) allows the background thread to be interrupted, and a cancelled AsyncTask
        // runs onCancelled instead of onPostExecute, so no toast or result follows.
        if (mDispatchOrderAsyncTask != null) {
            mDispatchOrderAsyncTask.cancel(true);
            mDispatchOrderAsyncTask = null;
        }

    }

    @Override
    public void onItemClick( AdapterView<?> parent,  View view, int position, long id) {
        // Reads the item through the list's own adapter and keeps it for onClick; setChecked then
        // redraws the check mark on the tapped row.
        mPostmanInfo = ( PostmanInfo) parent.getAdapter().getItem( position);
        mAdapter.setChecked( position);
    }

    /**
     * Shows the loading view before the task starts and returns the running task so the caller can
     * track it in getAllPostManAsyncTask.
     */
    private AsyncTask getDeliverInfoAsyncTask(){
        loadView.setVisibility( View.VISIBLE);
        return new AsyncTask<Void, Void, List< PostmanInfo>>(){

            // Holds a failure from the background thread; onPostExecute checks it on the main
            // thread before using the result.
            Exception e;

            @Override
            protected List< PostmanInfo> doInBackground( Void... params) {
                List< PostmanInfo> list = null;
                try {
                    list = getStoreAppClient().getAllPostman();
                }catch (Exception e1){
                    e = e1;
                }
                return list;
            }

            @Override
            protected void onPostExecute( List< PostmanInfo> postmanInfos) {
                super.onPostExecute(postmanInfos);
                getAllPostManAsyncTask = null;
                loadView.setVisibility( View.GONE);
                // An error takes precedence: its message is toasted and the list keeps its
                // previous contents.
                if( e != null){
                    toastShortInfo( e.getMessage());
                }else{
                    // An empty result shows the no-resource text and leaves the adapter's entries
                    // as they were.
                    if(postmanInfos.size() == 0){
                            noResource.setVisibility( View.VISIBLE);
                    }else {
                        mAdapter.replaceData(postmanInfos);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onClick( View v) {
        switch( v.getId()){
            case R.id.btn_post:
                if( null == mPostmanInfo){
                    toastShortInfo( "请选择配送人信息");
                }else{
                    progressDialog.show();
                    // The phone string is parsed as a decimal long, e.g. "12345" gives 12345; a
                    // non-numeric phone throws NumberFormatException here on the main thread.
                    mDispatchOrderAsyncTask = dispatchOrderAsyncTask( mOrderId, mPostmanInfo.getName(), Long.parseLong( mPostmanInfo.getPhone()));
                }
                break;
            default:
                break;
        }
    }
    public void onBackClick( View view){
        finish();
    }

    private boolean isName(String str) {
        // An empty string returns false without compiling the pattern; otherwise the whole string
        // must match, not just a part of it.
        if (!str.equals("") && str.length()!=0) {
            Pattern p1 = Pattern.compile("(([\\u4e00-\\u9fa5]{2,4})||([a-zA-Z ]{2,20}))");
            Matcher m = p1.matcher(str);
            return m.matches();
        } else{
            return false;
        }
    }

    private boolean isMobileNO(String mobiles) {

        // The whole string must be a 1, a digit from 3 to 9, then nine more digits, eleven in all;
        // e.g. "13912345678" matches and "12912345678" does not.
        Pattern p = Pattern.compile("(1[3-9])\\d{9}");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    private AsyncTask dispatchOrderAsyncTask( final long orderId, final String name, final long phone){
        return new AsyncTask< Void, Void, Void>(){
                Exception e;
                @Override
                protected Void doInBackground( Void... params) {
                    // Failures are caught and stored in e instead of being thrown, so
                    // onPostExecute can report them on the main thread.
                    try {
                        getStoreAppClient().dispatchOrder( orderId
                                , 2, name, phone);
                    }catch (Exception e1){
                        e = e1;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute( Void aVoid) {
                    super.onPostExecute( aVoid);
                    mDispatchOrderAsyncTask = null;
                    progressDialog.dismiss();
                    // On failure the activity stays open with the same selection, so the user can
                    // press the button again.
                    if( null != e) {
                        toastShortInfo( e.getMessage());
                    }else{
                        toastShortInfo( "操作成功");
                        Intent intent = new Intent();
                        // The order id goes back to the caller with RESULT_OK before the activity
                        // finishes.
                        intent.putExtra( KEY_ORDER_ID, mOrderId);
                        setResult( RESULT_OK, intent);
                        finish();
                    }
                }
            }.execute();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);
        // Only a RESULT_OK from an activity started here triggers a reload of the postman list.
        if(resultCode == RESULT_OK){
            if( null == getAllPostManAsyncTask) {
                getAllPostManAsyncTask = getDeliverInfoAsyncTask();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending dispatch so that its onPostExecute does not toast, set a result or
        // finish an activity already being destroyed.
        if (mDispatchOrderAsyncTask != null) {
            mDispatchOrderAsyncTask.cancel(true);
            mDispatchOrderAsyncTask = null;
        }
        super.onDestroy();
    }

}
