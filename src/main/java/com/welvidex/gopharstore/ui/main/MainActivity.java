/*
 * Hosts a five-tab bottom bar that swaps five fragments in one container and keeps the unread mark
 * and message list up to date. onClick picks a tab, restyles every tab and calls showFragment,
 * which hides the current fragment and adds or shows the chosen one. loadMessageInfo drives a
 * chain of background tasks: with no server address known it first fetches the address list, and
 * that task's result calls loadMessageInfo again, which then runs the unread-count and
 * group-status tasks. Each task field stays non-null while its task runs, so repeated triggers
 * start no second copy. The PushReceiver listener is registered in onResume and removed in
 * onPause, so pushes reach onNewMessage only while this screen is in front.
 */
package com.welvidex.gopharstore.ui.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvidex.appclient.app.ServerAddress;
import com.welvidex.appclient.message.GroupStatus;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.service.UpdateService;
import com.welvidex.gopharstore.ui.account.StoreAccountFragment;
import com.welvidex.gopharstore.ui.history.HistoryOrderFragment;
import com.welvidex.gopharstore.ui.message.MessageFragment;
import com.welvidex.gopharstore.ui.message.PushReceiver;
import com.welvidex.gopharstore.ui.mycenter.MyCenterFragment;
import com.welvidex.gopharstore.ui.pending.WaitForDealFragment;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        Handler.Callback,PushReceiver.OnNewMessageListener{
    /**
     * Tab containers, icons and labels are numbered 1 to 5 in the same order and are restyled
     * together by every branch of onClick.
     */
    private LinearLayout tab1, tab2, tab3, tab4, tab5;
    private ImageView img1, img2, img3, img4, img5;
    private TextView txt1, txt2, txt3, txt4, txt5;
    private ImageView imgNotRead;
    private WaitForDealFragment waitForDealFragment;
    private HistoryOrderFragment historyOrderFragment;
    private StoreAccountFragment storeAccountFragment;
    private MyCenterFragment myCenterFragment;
    private MessageFragment messageFragment;

    /**
     * Each holds the running task of its kind, or null when none runs; the getX helpers start a
     * task only when the field is null, and each onPostExecute sets it back to null.
     */
    private AsyncTask getServerAddrTask;
    private AsyncTask getCountAsyncTask;
    private AsyncTask groupInfoTask;
    /**
     * The message server picked from the fetched list (the first entry of type 3); while it is
     * null, loadMessageInfo fetches the list instead of messages.
     */
    private ServerAddress serverAddress;

    /**
     * Fragment currently shown in R.id.content, null before the first tab click; showFragment
     * compares against it to skip re-showing the same tab.
     */
    private Fragment nowFragment;
    private FragmentManager fm;
    /**
     * The what code that handleMessage treats as the signal to reset isLoginOut to false.
     */
    private final int WHAT = 1001;
    private Handler mHandler;
    private boolean isLoginOut = false;

    //检查更新服务Intent
    private Intent updateIntent;
    /**
     * Wall-clock time in ms of the last update-service start; onResume compares against it to
     * rerun the check about once a day.
     */
    private long lastCheckTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views, fragments and the handler are only created when BaseActivity reports the activity
        // initialized.
        if(isInitialized()){
            setContentView(R.layout.main_activity);
            tab1 = (LinearLayout) findViewById(R.id.layout_tab1);
            tab2 = (LinearLayout) findViewById(R.id.layout_tab2);
            tab3 = (LinearLayout) findViewById(R.id.layout_tab3);
            tab4 = (LinearLayout) findViewById(R.id.layout_tab4);
            tab5 = (LinearLayout) findViewById(R.id.layout_tab5);
            img1 = (ImageView) findViewById(R.id.img_1);
            img2 = (ImageView) findViewById(R.id.img_2);
            img3 = (ImageView) findViewById(R.id.img_3);
            img4 = (ImageView) findViewById(R.id.img_4);
            img5 = (ImageView) findViewById(R.id.img_5);
            txt1 = (TextView) findViewById(R.id.txt_1);
            txt2 = (TextView) findViewById(R.id.txt_2);
            txt3 = (TextView) findViewById(R.id.txt_3);
            txt4 = (TextView) findViewById(R.id.txt_4);
            txt5 = (TextView) findViewById(R.id.txt_5);
            imgNotRead = (ImageView) findViewById(R.id.img_not_read);
            tab1.setOnClickListener(this);
            tab2.setOnClickListener(this);
            tab3.setOnClickListener(this);
            tab4.setOnClickListener(this);
            tab5.setOnClickListener(this);
            // Fragments are created once and reused; showFragment adds each to the container on
            // its first show and only hides or shows it afterwards.
            waitForDealFragment = new WaitForDealFragment();
            historyOrderFragment = new HistoryOrderFragment();
            storeAccountFragment = new StoreAccountFragment();
            myCenterFragment = new MyCenterFragment();
            messageFragment = new MessageFragment();
            fm = getFragmentManager();
            mHandler = new Handler(this);

            // The update check starts first and sets lastCheckTime itself; the simulated click on
            // tab1 then goes through onClick to show waitForDealFragment as the start page.
            startUpdateService();
            tab1.performClick();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any new intent delivered to the running activity switches to the message tab by
        // simulating a click on tab4; the intent's contents are not read.
        tab4.performClick();
    }

    /**
     * 启动更新服务
     */
    private void startUpdateService(){
        // Each call builds a fresh intent with KEY_IS_SHOW set to false, starts the service with
        // it, then stamps lastCheckTime with the current time.
        updateIntent = new Intent(this, UpdateService.class);
        updateIntent.putExtra(UpdateService.KEY_IS_SHOW,false);
        startService(updateIntent);
        lastCheckTime = Calendar.getInstance().getTimeInMillis();
    }

        @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == WHAT){
            isLoginOut = false;
        }
        // Returning false lets the Handler go on to its own handleMessage after this callback.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Every branch does the same three steps for its tab: refresh messages if a push flagged
        // new ones, show that tab's fragment, then paint the chosen tab title_green with white
        // text and a checked icon while the other four go back to white with gray_1 text and
        // normal icons. Changing the tab count means editing every branch.
        switch (view.getId()){
            case R.id.layout_tab1:
                if(PushReceiver.hasNewMessage) loadMessageInfo(false);
                showFragment(waitForDealFragment);
                tab1.setBackgroundColor(getResources().getColor(R.color.title_green));
                tab2.setBackgroundColor(getResources().getColor(R.color.white));
                tab3.setBackgroundColor(getResources().getColor(R.color.white));
                tab4.setBackgroundColor(getResources().getColor(R.color.white));
                tab5.setBackgroundColor(getResources().getColor(R.color.white));
                img1.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_pending_checked));
                img2.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_history_order_normal));
                img3.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_bill_normal));
                img4.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_message_normal));
                img5.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_mycenter_normal));
                txt1.setTextColor(getResources().getColor(R.color.white));
                txt2.setTextColor(getResources().getColor(R.color.gray_1));
                txt3.setTextColor(getResources().getColor(R.color.gray_1));
                txt4.setTextColor(getResources().getColor(R.color.gray_1));
                txt5.setTextColor(getResources().getColor(R.color.gray_1));
                break;
            case R.id.layout_tab2:
                if(PushReceiver.hasNewMessage) loadMessageInfo(false);
                showFragment(historyOrderFragment);
                tab1.setBackgroundColor(getResources().getColor(R.color.white));
                tab2.setBackgroundColor(getResources().getColor(R.color.title_green));
                tab3.setBackgroundColor(getResources().getColor(R.color.white));
                tab4.setBackgroundColor(getResources().getColor(R.color.white));
                tab5.setBackgroundColor(getResources().getColor(R.color.white));
                img1.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_pending_normal));
                img2.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_history_order_checked));
                img3.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_bill_normal));
                img4.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_message_normal));
                img5.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_mycenter_normal));
                txt1.setTextColor(getResources().getColor(R.color.gray_1));
                txt2.setTextColor(getResources().getColor(R.color.white));
                txt3.setTextColor(getResources().getColor(R.color.gray_1));
                txt4.setTextColor(getResources().getColor(R.color.gray_1));
                txt5.setTextColor(getResources().getColor(R.color.gray_1));
                break;
            case R.id.layout_tab3:
                if(PushReceiver.hasNewMessage) loadMessageInfo(false);
                showFragment(storeAccountFragment);
                tab1.setBackgroundColor(getResources().getColor(R.color.white));
                tab2.setBackgroundColor(getResources().getColor(R.color.white));
                tab3.setBackgroundColor(getResources().getColor(R.color.title_green));
                tab4.setBackgroundColor(getResources().getColor(R.color.white));
                tab5.setBackgroundColor(getResources().getColor(R.color.white));
                img1.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_pending_normal));
                img2.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_history_order_normal));
                img3.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_bill_checked));
                img4.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_message_normal));
                img5.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_mycenter_normal));
                txt1.setTextColor(getResources().getColor(R.color.gray_1));
                txt2.setTextColor(getResources().getColor(R.color.gray_1));
                txt3.setTextColor(getResources().getColor(R.color.white));
                txt4.setTextColor(getResources().getColor(R.color.gray_1));
                txt5.setTextColor(getResources().getColor(R.color.gray_1));
                break;
            case R.id.layout_tab4:
                if(PushReceiver.hasNewMessage) loadMessageInfo(false);
                showFragment(messageFragment);
                tab1.setBackgroundColor(getResources().getColor(R.color.white));
                tab2.setBackgroundColor(getResources().getColor(R.color.white));
                tab3.setBackgroundColor(getResources().getColor(R.color.white));
                tab4.setBackgroundColor(getResources().getColor(R.color.title_green));
                tab5.setBackgroundColor(getResources().getColor(R.color.white));
                img1.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_pending_normal));
                img2.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_history_order_normal));
                img3.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_bill_normal));
                img4.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_message_checked));
                img5.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_mycenter_normal));
                txt1.setTextColor(getResources().getColor(R.color.gray_1));
                txt2.setTextColor(getResources().getColor(R.color.gray_1));
                txt3.setTextColor(getResources().getColor(R.color.gray_1));
                txt4.setTextColor(getResources().getColor(R.color.white));
                txt5.setTextColor(getResources().getColor(R.color.gray_1));
                break;
            case R.id.layout_tab5:
                if(PushReceiver.hasNewMessage) loadMessageInfo(false);
                showFragment(myCenterFragment);
                tab1.setBackgroundColor(getResources().getColor(R.color.white));
                tab2.setBackgroundColor(getResources().getColor(R.color.white));
                tab3.setBackgroundColor(getResources().getColor(R.color.white));
                tab4.setBackgroundColor(getResources().getColor(R.color.white));
                tab5.setBackgroundColor(getResources().getColor(R.color.title_green));
                img1.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_pending_normal));
                img2.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_history_order_normal));
                img3.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_bill_normal));
                img4.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_message_normal));
                img5.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_mycenter_checked));
                txt1.setTextColor(getResources().getColor(R.color.gray_1));
                txt2.setTextColor(getResources().getColor(R.color.gray_1));
                txt3.setTextColor(getResources().getColor(R.color.gray_1));
                txt4.setTextColor(getResources().getColor(R.color.gray_1));
                txt5.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    private void showFragment(Fragment fragment){
        // A transaction is begun on every call but committed only when the target differs from
        // nowFragment, so clicking the tab that is already open changes nothing.
        FragmentTransaction ft = fm.beginTransaction();
        if(fragment != nowFragment){
            if(nowFragment != null){
                ft.hide(nowFragment);
            }
            nowFragment = fragment;
            // A fragment is added only on its first show; later switches hide and show it, so its
            // views are kept rather than rebuilt.
            if(!fragment.isAdded()){
                ft.add(R.id.content, fragment);
            }else {
                ft.show(fragment);
            }
            // Committing with state loss allowed keeps a tab switch after onSaveInstanceState,
            // such as one from onNewIntent, from throwing; such a switch may be lost if the
            // activity is later restored.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back never finishes this activity; the whole task moves to the background and the
            // activity stays alive with its fragments.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // The update check reruns when more than 24 hours (86,400,000 ms) have passed or the clock
        // went backwards; with the last check at 1,000 and now at 86,401,001 the gap is
        // 86,400,001, so the service starts again, and startUpdateService stamps lastCheckTime
        // anew.
        if(nowTime < lastCheckTime || (nowTime - lastCheckTime) > 24*60*60*1000){
            lastCheckTime = nowTime;
            startUpdateService();
        }
        // Notifications are cleared and the listener registered each time the screen comes back to
        // the front, and messages flagged by a push while it was away are loaded now.
        PushReceiver.clearNotification();
        PushReceiver.setOnNewMessageListener(this);
        if(PushReceiver.hasNewMessage){
            loadMessageInfo(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so PushReceiver holds no listener from this
        // activity while it is paused.
        PushReceiver.clearOnNewMessageListener();
    }

    @Override
    public void onNetRecovery() {
        // After connectivity returns, messages reload through loadMessageInfo and three fragments
        // call initData; myCenterFragment is left as it is.
        loadMessageInfo(false);
        waitForDealFragment.initData();
        historyOrderFragment.initData();
        storeAccountFragment.initData();
    }

    @Override
    public void onNewMessage() {
        // A push vibrates the device, plays the default notification sound and reloads the unread
        // count and group list, showing no errors.
        showVibrator();
        showSounds();
        loadMessageInfo(false);
    }

    /**
     * Does nothing while logged out. With no server address, the call only starts the address
     * fetch; that task calls back here once an address is found, and only this second pass loads
     * the unread count and group status. showError is not carried through the address fetch, whose
     * follow-up call always passes false.
     */
    public void loadMessageInfo(boolean showError){
        if(isLogin()){
            if(serverAddress == null) getServerAddress();
            else {
                getUnreadMsgCount();
                getGroupInfo(showError);
            }
        }
    }

    private void getServerAddress(){
        // Null means no fetch is running, so triggers that arrive while one is in flight are
        // dropped rather than queued.
        if(getServerAddrTask == null){
            getServerAddrTask = getServerAddressAsyncTask();
        }
    }

    private void getUnreadMsgCount(){
        if(getCountAsyncTask == null){
            getCountAsyncTask = getUnreadMsgCountAsyncTask();
        }
    }

    private void getGroupInfo(boolean showError){
        if(groupInfoTask == null){
            groupInfoTask = getGroupStatusList(showError);
        }
    }

    private AsyncTask getServerAddressAsyncTask(){
        // The exception from the background thread is kept in field e and read on the UI thread in
        // onPostExecute, which tells success from failure by it, not by the returned list.
        AsyncTask<Void,Void,List<ServerAddress>> task = new AsyncTask<Void, Void,
                List<ServerAddress>>() {
            Exception e;
            @Override
            protected List<ServerAddress> doInBackground(Void... params) {
                List<ServerAddress> addresses = null;
                try {
                    addresses = getStoreAppClient().getServerAddress();
                } catch (Exception e1) {
                    e = e1;
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<ServerAddress> serverAddresses) {
                super.onPostExecute(serverAddresses);
                // Cleared first so that the loadMessageInfo call below, or a later trigger, may
                // start tasks again.
                getServerAddrTask = null;
                if(e == null){
                    for(int i = 0; i < serverAddresses.size(); i++){
                        // Only the first address whose type is 3 is kept and handed to the message
                        // client; entries of other types are skipped.
                        if(serverAddresses.get(i).getType() == 3){
                            serverAddress = serverAddresses.get(i);
                            getMessageClient().setServiceInfo(serverAddress);
                            break;
                        }
                    }
                    // Without a message server (type 3) there is nothing to load, and the pull ends.
                    if(serverAddress != null){
                        loadMessageInfo(false);
                    }else {
                        messageFragment.loadFinish();
                    }
                }else {
                    // On failure messageFragment is told that loading ended; serverAddress stays
                    // null, so the next loadMessageInfo retries the fetch.
                    Log.e("MainAct", String.valueOf(e.getMessage()));
                    messageFragment.loadFinish();
                }
            }
        };
        return task.execute();
    }

    private AsyncTask getUnreadMsgCountAsyncTask(){
        AsyncTask<Void,Void,Integer> task = new AsyncTask<Void, Void,
                Integer>() {
            Exception e;
            @Override
            protected Integer doInBackground(Void... params) {
                Integer count = null;
                try {
                    count = getMessageClient().getUnreadMessagesCount();
                } catch (Exception e1) {
                    e = e1;
                }
                return count;
            }

            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                // The count task and the group task both call loadFinish and clear the push flag,
                // so whichever succeeds first clears it; if both fail the flag stays set and the
                // next tab click or resume retries the load.
                getCountAsyncTask = null;
                messageFragment.loadFinish();
                if(e == null){
                    setUnreadMsgCountSign(count);
                    PushReceiver.clearNewMessageFlag();
                }
            }
        };
        return task.execute();
    }

    private AsyncTask getGroupStatusList(final boolean showError){
        AsyncTask<Void,Void,List<GroupStatus>> task = new AsyncTask<Void, Void,
                List<GroupStatus>>() {
            Exception e;
            @Override
            protected List<GroupStatus> doInBackground(Void... params) {
                List<GroupStatus> groupStatus = null;
                try {
                    groupStatus = getMessageClient().getGroupStatus();
                } catch (Exception e1) {
                    e = e1;
                }
                return groupStatus;
            }

            @Override
            protected void onPostExecute(List<GroupStatus> groupStatuses) {
                super.onPostExecute(groupStatuses);
                groupInfoTask = null;
                // Errors are toasted only when showError is true; every call inside this activity
                // passes false.
                messageFragment.loadFinish();
                if(e != null){
                    if(showError){
                        toastShortInfo(e.getMessage());
                    }
                }else {
                    // On success the fetched list goes to messageFragment and the push flag is
                    // cleared.
                    messageFragment.setData(groupStatuses);
                    PushReceiver.clearNewMessageFlag();
                }
            }
        };
        return task.execute();
    }

    private void showVibrator(){
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 100 ms, then vibrates for 300 ms; repeat index -1 plays it once.
        long[] pattern = {100, 300};
        vibrator.vibrate(pattern, -1);
    }

    private void showSounds(){
        // The Ringtone for the default notification sound is looked up on each call and played
        // once.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone rt = RingtoneManager.getRingtone(this, uri);
        rt.play();
    }

    private void setUnreadMsgCountSign(int count){
        // Any positive count shows imgNotRead; zero or a negative count hides it.
        if(count > 0){
            imgNotRead.setVisibility(View.VISIBLE);
        }else {
            imgNotRead.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onLogin() {
        // After login the messages and waitForDealFragment's data are reloaded; the other
        // fragments are not touched here.
        super.onLogin();
        loadMessageInfo(false);
        waitForDealFragment.initData();
    }


}
