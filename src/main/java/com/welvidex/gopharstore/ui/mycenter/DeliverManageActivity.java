/*
 * Lists the store's postmen, fetched in the background, and lets the user open
 * EditDeliverInfoActivity to add or edit one. It deletes an entry after a confirm dialog. Each
 * network call runs in its own AsyncTask, whose reference is kept in a field; a non-null field
 * means that call is in flight. This keeps loads and deletes from running twice and lets onDestroy
 * and the progress dialog cancel them. A finished delete or an OK result from the editor starts a
 * fresh load, and leaving by back sets RESULT_OK for the caller.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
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

public class DeliverManageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
    private LinearLayout mReturnLayout;
    private TextView mTxtTitle;
    private TextView mTxtTitleDefault;
    private ListView mListView;
    private LinearLayout loadView ;
    private TextView txtNoRes ;
    private Button btnAddDeliver ;
    private CustomProgressDialog progressDialog ;

    /**
     * Non-null only while the matching task runs; each task clears its own field in onPostExecute.
     */
    private AsyncTask loadDeliverInfoAsyncTask ;
    private AsyncTask delDeliverInfoAsyncTask ;

    private DeliverManageAdapter mAdapter ;

    /**
     * Request code for both the add and the edit launches; onActivityResult does not check it.
     */
    private int CODE_REQUEST = 10001 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycenter_manage_deliver_activity);
        mListView = (ListView)findViewById(R.id.deliver_listview);
        btnAddDeliver = (Button)findViewById(R.id.btn_add);
        mTxtTitle = (TextView)findViewById(R.id.title_name);
        mTxtTitleDefault = (TextView)findViewById(R.id.text);
        mReturnLayout = (LinearLayout)findViewById(R.id.return_layout);
        loadView = (LinearLayout)findViewById(R.id.loading_view);
        txtNoRes = (TextView) findViewById(R.id.txt_no_resouce);

        mTxtTitleDefault.setVisibility(View.GONE);
        mReturnLayout.setVisibility(View.VISIBLE);
        mTxtTitle.setText("配送人信息管理");
        btnAddDeliver.setOnClickListener(this);
        mListView.setOnItemClickListener(this);

        mAdapter = new DeliverManageAdapter(this);
        mListView.setAdapter(mAdapter);

        progressDialog = new CustomProgressDialog(DeliverManageActivity.this);
        progressDialog.setOnCancelListener(this);

        // The first load starts at once; the loading view is shown inside getDeliverInfoAsyncTask.
        loadDeliverInfoAsyncTask = getDeliverInfoAsyncTask();
    }

    public void onBackClick(View v){
        // RESULT_OK is set on every exit, whether by this button or by the back key, so the caller
        // gets the same result either way.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_add){
            startActivityForResult(new Intent(this,EditDeliverInfoActivity.class),CODE_REQUEST);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the delete task is tied to the progress dialog, so cancelling the dialog leaves a
        // running load alone.
        if( delDeliverInfoAsyncTask != null ){
            delDeliverInfoAsyncTask.cancel(true);
            delDeliverInfoAsyncTask = null ;
        }
    }

    /**
     * Shows the loading view, fetches all postmen off the main thread and returns the started
     * task, since execute returns the task itself. Any exception is kept in a field and only
     * reported in onPostExecute, where the UI may be touched.
     */
    private AsyncTask getDeliverInfoAsyncTask(){
        loadView.setVisibility(View.VISIBLE);
        AsyncTask<Void, Void, List<PostmanInfo>> asyncTask = new AsyncTask<Void, Void, List<PostmanInfo>>() {
            Exception e ;

            @Override
            protected List<PostmanInfo> doInBackground(Void... params) {
                List<PostmanInfo> postManList = null ;
                try{
                    postManList = getStoreAppClient().getAllPostman();
                }catch (Exception ee){
                    e = ee ;
                }
                return postManList;
            }

            @Override
            protected void onPostExecute(List<PostmanInfo> postmanInfos) {
                super.onPostExecute(postmanInfos);
                loadDeliverInfoAsyncTask = null ;
                loadView.setVisibility(View.GONE);
                if( e != null ){
                    toastShortInfo(e.getMessage());
                }else{
                    // An empty list shows the no-resource text. The adapter gets the list in both
                    // cases, so old rows are always replaced.
                    if(postmanInfos.size() == 0){
                        txtNoRes.setVisibility(View.VISIBLE);
                    }else{
                        txtNoRes.setVisibility(View.GONE);
                    }
                    mAdapter.replaceData(postmanInfos);
                }
            }
        };
        return asyncTask.execute();
    }

    private void deletePosterInfo(long id){
        // A second delete request made while one is in flight is dropped, so at most one delete
        // runs at a time.
        if( delDeliverInfoAsyncTask == null ){
            progressDialog.show();
            delDeliverInfoAsyncTask = deletePosterAsyncTask(id);
        }
    }

    private AsyncTask deletePosterAsyncTask(final long id){
        return new AsyncTask<Void, Void, Void>() {
            Exception e ;
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    getStoreAppClient().delPostman(id);
                }catch (Exception ee){
                    e = ee ;
                }
                return null ;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                delDeliverInfoAsyncTask = null ;
                progressDialog.dismiss();
                if( e != null ){
                    toastShortInfo(e.getMessage());
                }else{
                    toastShortInfo("已删除");
                    // The reload is skipped while a load runs, so two loads never overlap. A
                    // failed delete leaves the list as it was.
                    if( loadDeliverInfoAsyncTask == null ){
                        loadDeliverInfoAsyncTask = getDeliverInfoAsyncTask();
                    }
                }
            }
        }.execute();
    }

    public void showConfirmDialog(final long id){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定要删除该条记录?");
        // The button in the negative slot carries the confirm label and runs the delete; the
        // positive slot only closes the dialog.
        builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePosterInfo(id);
            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's PostmanInfo is passed as a Serializable extra, which tells the editor to work
        // in edit mode rather than add mode.
        PostmanInfo postmanInfo = (PostmanInfo)parent.getAdapter().getItem(position);
        startActivityForResult(new Intent(this,EditDeliverInfoActivity.class).putExtra(EditDeliverInfoActivity.KEY_POSTMAN_INFO,postmanInfo),CODE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result triggers one reload, unless a load is already running.
        if(resultCode == RESULT_OK){
            if( loadDeliverInfoAsyncTask == null ){
                loadDeliverInfoAsyncTask = getDeliverInfoAsyncTask();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            setResult(RESULT_OK);
            finish();
            return true ;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelled AsyncTasks skip onPostExecute, so cancelling here keeps their callbacks from
        // touching the views after destruction.
        if( loadDeliverInfoAsyncTask != null ){
            loadDeliverInfoAsyncTask.cancel(true);
            loadDeliverInfoAsyncTask = null ;
        }
        if( delDeliverInfoAsyncTask != null ){
            delDeliverInfoAsyncTask.cancel(true);
            delDeliverInfoAsyncTask = null ;
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
