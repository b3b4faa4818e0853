/*
 * Shows the "me" tab: the logged-in user's name, the store name, and a list of actions wrapped by
 * a header and a footer view. The names are read from the application's saved login info. Item
 * clicks open management screens, start UpdateService for a manual update check, or show a confirm
 * dialog. That dialog either logs out (clear login info, stop push, restart the app) or exits
 * (uninitialize, finish MainActivity, kill the process two seconds later).
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseFragment;
import com.welvidex.gopharstore.service.UpdateService;
import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.message.PushReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我
 */
public class MyCenterFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {

    private ListView mListview;
    private TextView mTxtUserName;
    private View headerView;
    private View footerView;
    /**
     * Set in onAttach by casting the host activity, so this fragment must be attached to a
     * MainActivity or the cast fails.
     */
    private MainActivity mainActivity;
    private TextView mTxtStoreName;
    private String storeName;

    /**
     * These codes tell showConfirmDialog which dialog to build and which action its confirm button
     * runs.
     */
    private final int CODE_LOGIN_OUT = 100;
    private final int CODE_EXIT =101;

    private Intent updateIntent;
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mycenter, null);
        mTxtStoreName = (TextView) v.findViewById(R.id.txt_store_name);
        mListview = (ListView) v.findViewById(R.id.listview);
        headerView = inflater.inflate(R.layout.mycenter_header_view, null);
        footerView = inflater.inflate(R.layout.mycenter_footer_view, null);
        mTxtUserName = (TextView) headerView.findViewById(R.id.txt_username);
        // Read once when the view is created. showStoreName later changes the text only when this
        // value differs from what is shown.
        storeName = getGopharStoreApplication().getLoginInfo().getUserInfo().getStoreName();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
            showUserName();
        //分几个部分 : header footer
        mListview.addFooterView(footerView);
        mListview.addHeaderView(headerView);

        //显示药店名
        mTxtStoreName.setVisibility(View.VISIBLE);
        // The text is set here already, so the showStoreName call below finds it equal and leaves
        // it unchanged.
        mTxtStoreName.setText(storeName);
        bindListViewData();
        mListview.setOnItemClickListener(this);
        showStoreName();
    }

    private void showUserName(){
        String userName = getGopharStoreApplication().getLoginInfo().getUserInfo().getUserName();
        mTxtUserName.setText(userName);
    }
    private void showStoreName()
    {
        if(mTxtStoreName != null)
        {
            if(storeName != null && !storeName.equals(mTxtStoreName.getText().toString()))
            {
                mTxtStoreName.setVisibility(View.VISIBLE);
                mTxtStoreName.setText(storeName);
            }
        }
    }

    /**
     * 初始化listview数据
     */
    private void bindListViewData() {
        // title and icons are parallel arrays indexed by the same i, so they must have the same
        // length and order.
        String [] title = {"配送人管理","修改密码","意见反馈","检查更新","关于","退出程序"};
        int[] icons = {R.drawable.icon_deliver, R.drawable.icon_pwd, R.drawable.ic_suggestion,
                R.drawable.ic_check_update,R.drawable.ic_about,R.drawable.ic_login_out};

        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < title.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("title", title[i]);
            map.put("icon", icons[i]);
            data.add(map);
        }
        // Each map's "title" string goes to R.id.title and its "icon" drawable id goes to
        // R.id.image in every row.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.item_mycenter_layout,
                new String[]{"title", "icon"}, new int[]{R.id.title, R.id.image});
        mListview.setAdapter(adapter);
    }


    /**
     * listview监听
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so tapping it asks to log out, and position 7 is the footer,
        // which opens PopularizeActivity. The six titles occupy positions 1 to 6, so position 1
        // shows the first title and position 6 the last.
        switch (position)
        {
            case 0:
                showConfirmDialog(CODE_LOGIN_OUT);
                break;
            case 1:
                Intent deliverIntent = new Intent(getActivity(), DeliverManageActivity.class);
                startActivity(deliverIntent);
                break;
            case 2:
                Intent pwdIntent = new Intent(getActivity(), PwdModifyActivity.class);
                startActivity(pwdIntent);
                break;
            case 3:
                //意见反馈
                Intent suggestionIntent = new Intent(getActivity(), SuggestionActivity.class);
                startActivity(suggestionIntent);
                break;
            case 4:
                //检查更新
                startUpdateService();
                break;
            case 5:
                //关于
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case 6:
                //退出程序
                showConfirmDialog(CODE_EXIT);
                break;
            case 7:
                Intent popularizeIntent = new Intent(getActivity(), PopularizeActivity.class);
                startActivity(popularizeIntent);
                break;
            default:
                break;

        }
    }

    /**
     * 启动更新服务
     */
    private void startUpdateService()
    {
        // The KEY_IS_SHOW flag is passed to UpdateService with this manual check.
        updateIntent = new Intent(getActivity(), UpdateService.class);
        // The intent is kept in updateIntent and replaced on every manual check.
        updateIntent.putExtra(UpdateService.KEY_IS_SHOW, true);
        getActivity().startService(updateIntent);
    }

    /**
     * 显示dialog，实现登出 退出功能
     */
    private void showConfirmDialog(final int type)
    {
        String title = null;
        String message = null;

        // Any other type leaves title and message null, giving a dialog without them.
        if(type == CODE_EXIT)
        {
            title = "退出";
            message = "确认退出?";
        }
        else if(type == CODE_LOGIN_OUT)
        {
            title = "注销";
            message = "确认注销当前账号?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The negative slot carries the confirm label and the positive slot the cancel label, so
        // the action runs from the negative button.
        builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(type == CODE_LOGIN_OUT)
                {
                    //清除登陆信息
                    getGopharStoreApplication().getLoginInfo().clear();
                    loginOut();
                }
                else if(type == CODE_EXIT)
                {
                    // Uninitialize and finish run first; the process kill is posted to a Handler
                    // on the calling thread with a 2000 ms delay.
                    getGopharStoreApplication().uninitialize();
                    mainActivity.finish();
                    //延时结束当前进程
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Process.killProcess(Process.myPid());
                        }
                    }, 2000);
                }
            }
        });
        // The cancel button does no work; the dialog simply closes.
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    /**
     *   登出操作
     *   关闭推送服务
     *   结束当前Activity
     *   重启应用程序
     */
    private void loginOut()
    {
        // Push is stopped, the alias flag is reset and notifications are cleared before the host
        // activity finishes and the application restarts.
        JPushInterface.stopPush(getActivity());
        PushReceiver.setSetAlisaSuccess(false);
        //清除通知消息
        PushReceiver.clearNotification();
        getActivity().finish();
        getGopharStoreApplication().restart();
    }

}
