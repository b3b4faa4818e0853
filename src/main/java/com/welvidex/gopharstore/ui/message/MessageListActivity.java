package com.welvidex.gopharstore.ui.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidex.appclient.message.AppMessege;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.common.PullToRefreshView;
import com.welvidex.gopharstore.ui.pending.OrderDetailActivity;

import java.util.List;

public class MessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemLongClickListener {

    public static final String KEY_STRING_TITLE = "TITLE";
    public static final String KEY_GROUP_ID = "GROUP_ID";

    private LinearLayout returnLayout;

    private TextView titleName;

    private TextView logo;

    private ListView listView;

    private MessageListAdapter adapter;

    private AsyncTask task;

    private PullToRefreshView pullToRefreshView;

    private long groupId;

    private String title;

    private TextView noSource;

    private View loadView;

    private int msgCount;

    private Dialog confirmDialog;//确认提示框

    private ProgressDialog progressDialog;

    private AsyncTask delMsgAsyncTask;

    private AsyncTask clearMsgTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_message_list_activity);
        title = getIntent().getStringExtra(KEY_STRING_TITLE);
        // Falls back to -1 when the extra is missing.
        groupId = getIntent().getLongExtra(KEY_GROUP_ID, -1);
        listView = (ListView) findViewById(R.id.msgList_listview);
        logo = (TextView) findViewById(R.id.text);
        returnLayout = (LinearLayout) findViewById(R.id.return_layout);
        titleName = (TextView) findViewById(R.id.title_name);
        noSource = (TextView) findViewById(R.id.no_source);
        loadView = findViewById(R.id.load_view);
        pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
        logo.setVisibility(View.GONE);
        returnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageListActivity.this.finish();
            }
        });
        returnLayout.setVisibility(View.VISIBLE);
        titleName.setText(title);
        pullToRefreshView.setFooterRefreshEnable(false);
        pullToRefreshView.setOnHeaderRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        adapter = new MessageListAdapter(this, getStoreAppClient());
        listView.setAdapter(adapter);
        task = getGroupMessage(groupId);
        clearMsgTask = clearGroupMsgCountAsyncTask();
    }

    /**
     * Group id 0 skips clearing. RESULT_OK is set only when the server call succeeded, which makes
     * MessageFragment reload its groups.
     */
    private AsyncTask clearGroupMsgCountAsyncTask() {
        if (groupId == 0) return null;
        return new AsyncTask<Void, Void, Void>() {
            Exception e;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    getMessageClient().clearUnreadCount(groupId);
                } catch (Exception e) {
                    this.e = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (e == null) {
                    setResult(Activity.RESULT_OK);
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A non-null task means a load is still running. A second pull just closes the indicator
        // instead of starting another load.
        if (task == null) {
            task = getGroupMessage(groupId);
        } else {
            pullToRefreshView.onHeaderRefreshComplete();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppMessege appMessege = (AppMessege) parent.getAdapter().getItem(position);
        String action = appMessege.getAction();
        doMessageAction(action);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item id is passed to the server as the message id.
        final long msgId = parent.getAdapter().getItemId(position);
        showConfirmDialog(msgId);
        return true;
    }

    private void showConfirmDialog(final long msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除");
        builder.setMessage("确认删除该条消息？");
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
            }
        });
        builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delMessage(msgId);
                confirmDialog.dismiss();
            }
        });
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Only one deletion runs at a time. Confirming again while one is pending does nothing.
     */
    private void delMessage(final long msgId) {
        if (delMsgAsyncTask == null) {
            delMsgAsyncTask = delMessageAsyncTask(msgId);
        }
    }

    private AsyncTask delMessageAsyncTask(final long msgId) {
        // The progress dialog appears before the task starts. Cancelling it cancels the task and
        // clears the field so another delete can start. A cancelled AsyncTask skips onPostExecute,
        // so the row and count stay as they are even if the server already deleted the message.
        showProgressDialo();
        return new AsyncTask<Void, Void, Void>() {
            Exception e;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    getMessageClient().deleteMessage(msgId, groupId);
                } catch (Exception e) {
                    this.e = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Cleared first so a later delete can start after either success or failure.
                delMsgAsyncTask = null;
                progressDialog.dismiss();
                if (e != null) {
                    toastShortInfo(e.getMessage());
                } else {
                    toastShortInfo("删除成功");
                    adapter.removeDataById(msgId);
                    // The count is adjusted locally instead of reloading, e.g. 5 messages become
                    // title + "(4条)".
                    msgCount -= 1;
                    titleName.setText(title + "(" + msgCount + "条)");
                }
            }
        }.execute();
    }

    private void showProgressDialo() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("操作中");
        progressDialog.setMessage("操作中，请稍后...");
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (delMsgAsyncTask != null) {
                    delMsgAsyncTask.cancel(true);
                    delMsgAsyncTask = null;
                }
            }
        });
        progressDialog.show();
    }


    private void doMessageAction(String action) {
        if (action.startsWith("action://order_info/")) {
            String[] datas = action.split("/");
            String orderId = datas[datas.length - 1];
            gotoOrderDetailActivity(orderId);
        } else if (action.startsWith("http")) {
            gotoWebActionActivity(action);
        }
    }

    private void gotoOrderDetailActivity(String orderId) {
        try {
            // A non-numeric id lands in the catch and shows "系统错误" instead of opening the order.
            long id = Long.parseLong(orderId);
            startActivity(new Intent(MessageListActivity.this,
                    OrderDetailActivity.class).putExtra("order_id", id));
        } catch (Exception e) {
            toastShortInfo("系统错误");
        }
    }

    private void gotoWebActionActivity(String url) {
        startActivity(new Intent(MessageListActivity.this, WebActionActivity.class).putExtra(WebActionActivity.KEY_URL, url));
    }

    /**
     * loadView stays visible until onPostExecute. There, task is reset to null so the next pull
     * can start a new load.
     */
    private AsyncTask getGroupMessage(final long groupId) {
        loadView.setVisibility(View.VISIBLE);
        return new AsyncTask<Void, Void, List<AppMessege>>() {

            Exception e;

            @Override
            protected List<AppMessege> doInBackground(Void... params) {
                List<AppMessege> list = null;
                try {
                    list = getMessageClient().getGroupMessage(groupId);
                } catch (Exception e) {
                    this.e = e;
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<AppMessege> appMesseges) {
                super.onPostExecute(appMesseges);
                task = null;
                loadView.setVisibility(View.GONE);
                // Ends the pull indicator for both the initial load and a pull refresh.
                if (pullToRefreshView.isHeaderRefreshing()) {
                    pullToRefreshView.onHeaderRefreshComplete();
                }
                if (e != null) {
                    toastShortInfo(e.getMessage());
                } else {
                    msgCount = appMesseges.size();
                    titleName.setText(title + "(" + msgCount + "条)");
                    // The adapter data is replaced even by an empty result, which also shows the
                    // placeholder.
                    adapter.replaceData(appMesseges);
                    if (appMesseges.size() == 0) {
                        noSource.setVisibility(View.VISIBLE);
                    } else {
                        noSource.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled tasks do not run onPostExecute, so no views, dialogs or activity result are
        // touched after destruction.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        if (delMsgAsyncTask != null) {
            delMsgAsyncTask.cancel(true);
            delMsgAsyncTask = null;
            progressDialog.dismiss();
        }
        if (clearMsgTask != null) {
            clearMsgTask.cancel(true);
            clearMsgTask = null;
        }
    }
}
