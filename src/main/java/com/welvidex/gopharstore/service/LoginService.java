/*
 * Sends one heartbeat to the store server per start command, but only while a login token exists.
 * onStartCommand checks the token, takes a partial wake lock and a foreground notification, then
 * runs the heartbeat on a new thread. That thread's run method releases the lock once the call
 * finishes or fails.
 */
package com.welvidex.gopharstore.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.welvidex.appclient.StoreAppClient;
import com.welvidex.appclient.store.StoreUserInfo;

public class LoginService extends BaseService implements Runnable
{
    private static final String TAG = "LoginService";

    private Thread thread;

    private PowerManager.WakeLock wakeLock = null; // 设备电源锁

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        StoreUserInfo userInfo = getLoginInfo().getUserInfo();
        // Both a missing user info and an empty token count as logged out, so the service stops
        // without touching the network.
        if (TextUtils.isEmpty(userInfo == null ? null : userInfo.getTokenId()))
        {
            stopSelf();
        } else
        {
            acquireWakeLock();
            showNotify();

            thread = new Thread(this);
            thread.start();
        }

        // If the process is killed, the system restarts the service with the last intent, so the
        // token check runs again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void run()
    {
        StoreAppClient storeAppClient = getStoreAppClient();
        try
        {
            storeAppClient.storeHeart();
            Log.e(TAG, "发送心跳成功");
        } catch (Exception e)
        {
            String message = e.getMessage();
            Log.e(TAG, String.valueOf(message));
        }

        // The lock is released after either outcome, because the catch above swallows every
        // exception. The foreground notification stays until the service is destroyed.
        releaseWakeLock();
    }

    /**
     * 执行任务的时候,防止设备睡眠
     */
    private void acquireWakeLock()
    {
        // The null check keeps repeated start commands from acquiring a second lock while one is
        // held, since the field tracks only one.
        if (null == this.wakeLock)
        {
            Log.e(TAG, "wake lock");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
                    .getCanonicalName());
            this.wakeLock.acquire();
        }
    }

    /**
     * 释放设备电源锁
     */
    private void releaseWakeLock()
    {
        Log.e(TAG, "release  wake lock");
        if (null != this.wakeLock && this.wakeLock.isHeld())
        {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }
}
