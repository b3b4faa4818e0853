package com.welvidex.gopharstore.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidex.appclient.message.GroupStatus;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseFragment;
import com.welvidex.gopharstore.common.PullToRefreshView;
import com.welvidex.gopharstore.ui.main.MainActivity;

import java.util.List;

/**
 * 消息页面
 *
 */
public class MessageFragment extends BaseFragment implements
        PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Identifies the return from MessageListActivity in onActivityResult.
     */
    private final int CODE_REQUEST_MESSAGE = 123456;
    private TextView mTxtStoreName;
    private PullToRefreshView pullToRefreshView;
    private ListView groupListView;
    private MessageAdapter adapter;

    private List<GroupStatus> groupStatuses;
    private boolean isShow;
    private boolean hasNewData;

    private MainActivity activity;
    private TextView emptyTxt;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, otherwise this cast throws ClassCastException. Refresh
        // and reload calls go through it.
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_message_fragment, null);
        mTxtStoreName = (TextView) v.findViewById(R.id.txt_store_name);
        pullToRefreshView = (PullToRefreshView) v
                .findViewById(R.id.pull_to_refresh_view);
        groupListView = (ListView) v.findViewById(R.id.group_listview);
        emptyTxt = (TextView) v.findViewById(R.id.empty_text);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showStoreName();
        pullToRefreshView.setFooterRefreshEnable(false);
        pullToRefreshView.setOnHeaderRefreshListener(this);
        adapter = new MessageAdapter(getActivity(), getStoreAppClient());
        groupListView.setAdapter(adapter);
        groupListView.setOnItemClickListener(this);
    }

    /**
     * Skipped while the view is missing. The text is written only when the name is non-null and
     * differs from what is shown.
     */
    private void showStoreName() {
        if (mTxtStoreName != null) {
            String name = getGopharStoreApplication().getLoginInfo()
                    .getUserInfo().getStoreName();
            if (name != null) {
                if (!name.equals(mTxtStoreName.getText().toString())) {
                    mTxtStoreName.setVisibility(View.VISIBLE);
                    mTxtStoreName.setText(name);
                }
            }
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Loading is delegated to the host. loadFinish ends the pull indicator afterwards.
        activity.loadMessageInfo(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        long groupId = parent.getAdapter().getItemId(position);
        String title = ((GroupStatus) parent.getAdapter().getItem(position))
                .getGroupTitle();
        Intent intent = new Intent(activity, MessageListActivity.class);
        intent.putExtra(MessageListActivity.KEY_GROUP_ID, groupId);
        intent.putExtra(MessageListActivity.KEY_STRING_TITLE, title);
        startActivityForResult(intent, CODE_REQUEST_MESSAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MessageListActivity sets RESULT_OK only after the group's unread count was cleared, so
        // the group list is reloaded to show the new count.
        if (requestCode == CODE_REQUEST_MESSAGE && resultCode == Activity.RESULT_OK) {
            activity.loadMessageInfo(false);
        }
    }

    /**
     * The latest list is always kept. It goes to the adapter at once only while the fragment is
     * shown and the list is non-null. Otherwise hasNewData defers it to onHiddenChanged or
     * onResume, where reLoadData skips a null list.
     */
    public void setData(List<GroupStatus> list) {
        groupStatuses = list;
        if (isShow && list != null) {
            adapter.replaceData(list);
            emptyTxt.setVisibility(View.GONE);
        } else {
            hasNewData = true;
        }
    }

    /**
     * May be called before the view exists or when no refresh is running, hence both checks.
     */
    public void loadFinish() {
        if (pullToRefreshView != null && pullToRefreshView.isHeaderRefreshing()) {
            pullToRefreshView.onHeaderRefreshComplete();
        }
    }

    /**
     * Tracks hide and show from fragment transactions. onResume and onPause cover the lifecycle
     * side of the same isShow flag.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isShow = !hidden;
        if (isShow && hasNewData) {
            reLoadData();
            emptyTxt.setVisibility(View.GONE);
            hasNewData = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isShow = true;
        if (hasNewData) {
            reLoadData();
            emptyTxt.setVisibility(View.GONE);
            hasNewData = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isShow = false;
    }

    private void reLoadData() {
        if (groupStatuses != null) {
            adapter.replaceData(groupStatuses);
            emptyTxt.setVisibility(View.GONE);
        }
    }
}
