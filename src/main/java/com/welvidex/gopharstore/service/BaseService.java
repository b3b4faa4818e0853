/*
 * A base Android service that gives subclasses shortcuts to the shared application object, toast
 * helpers and a foreground notification saying the app is running. Each accessor casts
 * getApplication() to GopharStoreApplication and forwards to it, so every getter reaches the same
 * app-wide client, login info and network state. A subclass calls showNotify to enter the
 * foreground state. onDestroy always calls removeNotify, so that state ends when the service does.
 */
package com.welvidex.gopharstore.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.welvidex.appclient.StoreAppClient;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.GopharStoreApplication;
import com.welvidex.gopharstore.common.LoginInfo;
import com.welvidex.gopharstore.common.NetConfig;
import com.welvidex.gopharstore.common.NetStatus;
import com.welvidex.gopharstore.ui.main.MainActivity;

public class BaseService extends Service
{

    /**
     * Notification id passed to startForeground. UpdateService declares its own private id for its
     * download notification.
     */
    public static final int NOTIFICATION_REF = 5555;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind to the service, so subclasses are driven only
        // through start commands.
        return null;
    }

    public GopharStoreApplication getGopharStoreApplication()
    {
        // The cast holds only if the manifest names GopharStoreApplication as the application
        // class; otherwise it throws ClassCastException.
        return (GopharStoreApplication) getApplication();
    }

    public StoreAppClient getStoreAppClient()
    {
        return getGopharStoreApplication().getStoreAppClient();
    }

    public LoginInfo getLoginInfo()
    {
        return getGopharStoreApplication().getLoginInfo();
    }

    public NetConfig getNetConfig()
    {
        return getGopharStoreApplication().getNetConfig();
    }

    public NetStatus getNetStatus()
    {
        return getGopharStoreApplication().getNetStatus();
    }

    public boolean isInitialized()
    {
        return getGopharStoreApplication().isInitialized();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    public void toastShortInfo(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void toastLongInfo(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showNotify()
    {
        Notification.Builder builder = new Notification.Builder(this);
        // CLEAR_TOP plus SINGLE_TOP reuse an existing MainActivity instead of stacking a new one
        // when the notification is tapped. FLAG_CANCEL_CURRENT replaces any earlier pending intent
        // with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent
                .FLAG_CANCEL_CURRENT);

        builder.setSmallIcon(R.drawable.icon_notification)
                .setTicker(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name) + "正在运行")
                .setContentInfo("")
                .setLargeIcon((Bitmap) null)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        // The ongoing notification plus startForeground raise the process priority, so the system
        // is less likely to kill the service while its work runs.
        startForeground(NOTIFICATION_REF, builder.getNotification());
    }

    public void removeNotify()
    {
        // Passing true also removes the notification that showNotify posted.
        stopForeground(true);

    }

    @Override
    public void onDestroy()
    {
        Log.e("LoginService", "loginServer onDestroy");
        super.onDestroy();
        removeNotify();
    }
}
