/*
 * Checks the server for a newer client version, asks the user through UpdateDialogActivity, then
 * either downloads the APK in the background or opens the download link. The first start command
 * launches an AsyncTask that fetches ClientVersion. Its onPostExecute validates the result,
 * checkUpdate computes ret, and the dialog is started with that ret. A later start command
 * carrying KEY_BUTTON_ID is routed by the stored ret: optional updates download with progress
 * notifications, while forced updates open the link and shut the app down. isChecked keeps a
 * repeated start from launching a second check, and every path that ends a check resets it and
 * calls stopSelf.
 */
package com.welvidex.gopharstore.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welvidex.appclient.app.ClientVersion;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.ui.main.UpdateDialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends BaseService
{
    /**
     * Boolean extra. When it is false, failures and the already-latest case end silently without a
     * toast.
     */
    public static final String KEY_IS_SHOW = "isShow";

    /**
     * Int extra naming the pressed button. It is compared with the two codes below, and -1 only
     * stops the service.
     */
    public static final String KEY_BUTTON_ID = "BUTTON";

    public static final int CODE_LEFT_BUTTON_ID = 0X0b;

    public static final int CODE_RIGHT_BUTTON_ID = 0X16;

    private AsyncTask getClientVersionTask;

    private AsyncTask downloadTask;

    private ClientVersion clientVersion;

    private static final int NOTIFICATION_REF = 1001;

    /**
     * True once a start command has been handled. Every path that ends a check sets it back to
     * false, so the next start performs a fresh check.
     */
    private boolean isChecked;

    private boolean isShowToast;

    /**
     * Result of checkVersion: 0 means no update, 1 a forced update and 2 an optional one.
     * onStartCommand reads it to decide what each button does.
     */
    private int ret;

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (isInitialized())
        {
            isChecked = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only the first command of a check reads KEY_IS_SHOW and starts the version fetch. Later
        // commands, such as button presses, reuse the flag and ret from that check.
        if (!isChecked)
        {
            isShowToast = intent.getBooleanExtra(KEY_IS_SHOW, false);
            startCheck();
        }
        int buttonValue = intent.getIntExtra(KEY_BUTTON_ID, 0);
        // With ret 1, left shuts the app down and right opens the download link. With ret 2, left
        // dismisses and stops, and right starts the background download. With ret 0, neither
        // button does anything.
        if (buttonValue == CODE_LEFT_BUTTON_ID)
        {
            if (ret == 1)
            {
                getGopharStoreApplication().shutdown();
            } else if(ret == 2)
            {
                isChecked = false;
                stopSelf();
            }
        } else if (buttonValue == CODE_RIGHT_BUTTON_ID)
        {
            if (ret == 1)
            {
                mustForUpdate();
            } else if(ret == 2)
            {
                canUpdate();
            }
        } else if(buttonValue == -1)
        {
            stopSelf();
        }

        // Set even when a branch above called stopSelf; a new service instance starts with the
        // field false.
        isChecked = true;

        // Not sticky: if the process is killed, the check is not restarted automatically.
        return START_NOT_STICKY;
    }

    /**
     * 开始检测更新
     */
    public void startCheck()
    {
        // A fetch already in flight is kept. Its onPostExecute clears the field so that a later
        // check can start.
        if (getClientVersionTask == null)
        {
            getClientVersionTask = getClientVersionAsyncTask();
        }
    }

    /**
     * 检查版本号,有3种状态:2,1,0 分别表示:有最新的更新,推荐更新;有最新的更新,强制更新;无更新
     *
     * @return 更新状态
     */
    public int checkVersion()
    {
        int ret = 0;
        if (compareVersion("1.3.1.1219", clientVersion.getVersion()) >= 0)
        {
            ret = 0;
        } else if (isVersionStr(clientVersion.getCompatibleVersion()))
        {
            if (compareVersion("1.3.1.1219", clientVersion.getCompatibleVersion()) < 0)
            {
                ret = 1;
            } else
            {
                ret = 2;
            }
        } else
        {
            ret = 2;
        }

        return ret;
    }

    public void downloadForMust()
    {
        Uri uri = Uri.parse(getUpdateAddress());
        // Hands the absolute URL to whatever app handles ACTION_VIEW. NEW_TASK is needed because a
        // service context has no task to start an activity into.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 返回下载地址
     *
     * @return 地址
     */
    private String getUpdateAddress()
    {
        // The client turns the server's download address into an absolute URL. Both the browser
        // route and the in-app download use it.
        return getStoreAppClient().getHttpAbsoluteUrl(clientVersion.getDownloadAddress());
    }

    /**
     * 获得更新的文件
     *
     * @return file
     */
    private File getUpdateFile()
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "gophar/update");
        dir.mkdirs();
        // Every download reuses this same fixed file on external storage, and the stream opened
        // later truncates it.
        return new File(dir, "gophar.apk");
    }

    /**
     * 显示通知
     *
     * @param message     显示的信息
     * @param contentInfo 显示内容信息
     * @param pendingIntent  PI
     * @param isComplete  是否完成
     */
    private void showNotification(String message, String contentInfo, PendingIntent pendingIntent, boolean isComplete)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.app_icon)
                .setTicker("开始下载" + getResources().getString(R.string.app_name)
                        + "更新程序")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setContentInfo(contentInfo)
                .setLargeIcon((Bitmap) null)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        // Progress notifications are ongoing and cannot be swiped away. The final one plays the
        // default sound and is removed when tapped. Every call uses id 1001, so each update
        // replaces the previous notification.
        if (isComplete)
        {
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
        }
        notificationManager.notify(UpdateService.NOTIFICATION_REF, builder.getNotification());
    }

    /**
     * 下载
     */
    public void download()
    {
        File file = getUpdateFile();
        try
        {
            // createNewFile returns false if the file already exists, which is not treated as an
            // error. Only an exception ends the update here.
            file.createNewFile();
        } catch (Exception e)
        {
            toastLongInfo("创建更新文件失败");
            isChecked = false;
            stopSelf();
            return;
        }

        // Prevents a second concurrent download; onPostExecute clears the field when the download
        // finishes.
        if (downloadTask == null)
        {
            downloadTask = downloadFileAsync(file);
        }
    }

    /**
     * 执行异步下载
     */
    private AsyncTask downloadFileAsync(final File file)
    {
        return new AsyncTask<Void, Integer, Boolean>()
        {
            long fileSize = 0;

            int readSize = 0;

            // Remembers the last published value, so progress is published only when the whole
            // percent changes.
            int percent = 0;

            @Override
            protected void onPreExecute()
            {
                showNotification("开始下载", "0%", null, false);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean ret = false;
                HttpURLConnection httpConn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try
                {

                    URL url = new URL(getUpdateAddress());
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestProperty("User-Agent", "PacificHttpClient");

                    if (readSize > 0)
                    {
                        httpConn.setRequestProperty("RANGE", "bytes=" + readSize + "-");
                    }
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(20000);
                    // If the server sends no length, this is -1. The percentages then come out
                    // negative, and the completeness check below passes whenever the stream ends
                    // normally.
                    fileSize = httpConn.getContentLength();
                    // Only 404 is checked explicitly. For other error codes, getInputStream
                    // throws, and the catch turns that into a failed result.
                    if (httpConn.getResponseCode() == 404)
                    {
                        throw new Exception("404 fileUrl can't be find in service");
                    }
                    is = httpConn.getInputStream(); // 文件流
                    fos = new FileOutputStream(file, false); // 文件输出流
                    byte[] bufferBytes = new byte[4096]; // 定义存取文件时的缓存
                    int size = 0;
                    int percent;
                    while ((size = is.read(bufferBytes)) > 0)
                    {
                        fos.write(bufferBytes, 0, size);
                        readSize += size;
                        // Example: 1,048,576 of 4,194,304 bytes gives 25. The long literal keeps
                        // readSize * 100 from overflowing int once more than about 21 MB has been
                        // read.
                        percent = (int) (readSize * 100L / fileSize);
                        if (percent != this.percent)
                        {
                            publishProgress(percent);
                            this.percent = percent;
                        }
                    }
                    // The download counts as complete only if at least the advertised length
                    // arrived; a stream cut short returns false.
                    ret = readSize >= fileSize;
                } catch (Exception e)
                {
                    // Any failure, including a timeout from the limits above, ends as a failed
                    // download instead of propagating.
                    ret = false;
                } finally
                {
                    if (httpConn != null)
                    {
                        httpConn.disconnect();
                    }
                    try
                    {
                        if (is != null)
                        {
                            is.close();
                        }
                        if (fos != null)
                        {
                            fos.close();
                        }
                    } catch (Exception ex)
                    {
                    }
                }
                return ret;
            }

            @Override
            protected void onProgressUpdate(Integer ... values)
            {
                showNotification("正在下载", values[0] + "%", null, false);
            }

            @Override
            protected void onPostExecute(Boolean ret)
            {
                // Cleared first, so that a new download can start later.
                downloadTask = null;
                if (ret)
                {
                    // A file Uri typed as an APK is wrapped in the notification's PendingIntent,
                    // so tapping the finished notification opens the installer.
                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    PendingIntent pendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
                    showNotification("下载完成,点击安装", "", pendingIntent, true);
                } else
                {
                    showNotification("下载失败", "", null, true);
                }
                // Whether the download succeeded or failed, the check cycle ends here and the
                // service stops, leaving the final notification visible.
                isChecked = false;
                stopSelf();
            }
        }.execute();
    }

    /**
     * 获得客户端版本信息的异步任务
     *
     * @return AsyncTask
     */
    private AsyncTask getClientVersionAsyncTask()
    {
        return new AsyncTask<Void, Void, ClientVersion>()
        {
            Exception e;

            @Override
            protected ClientVersion doInBackground(Void... params)
            {
                ClientVersion clientVersion = null;
                try
                {
                    // Runs on a background thread. An exception is stored in the field instead of
                    // being thrown, so onPostExecute on the main thread can report it.
                    clientVersion = getStoreAppClient().getClientVersion(1);
                } catch (Exception e)
                {
                    this.e = e;
                }
                return clientVersion;
            }

            @Override
            protected void onPostExecute(ClientVersion clientVersion)
            {
                // Cleared before branching, so startCheck can start a new fetch later.
                getClientVersionTask = null;
                // Each rejection path below resets isChecked and stops the service, with toasts
                // only when isShowToast is set. Only a valid version that has a download address
                // proceeds to checkUpdate.
                if (e == null)
                {
                    if (clientVersion == null)
                    {
                        isChecked = false;
                        stopSelf();
                    } else if (!isVersionStr(clientVersion.getVersion()))
                    {
                        if (isShowToast)
                        {
                            toastLongInfo("获取版本号错误,非法版本号!");
                        }
                        isChecked = false;
                        stopSelf();
                    } else if (TextUtils.isEmpty(clientVersion.getDownloadAddress()))
                    {
                        if (isShowToast)
                        {
                            toastLongInfo("获取版本号错误,无下载地址!");
                        }
                        isChecked = false;
                        stopSelf();
                    } else
                    {
                        UpdateService.this.clientVersion = clientVersion;
                        checkUpdate();
                    }
                } else
                {
                    if (isShowToast)
                    {
                        toastShortInfo("获取版本号：" + e.getMessage());
                    }
                    isChecked = false;
                    stopSelf();
                }
            }
        }.execute();
    }

    /**
     * 格式验证版本号合法性
     *
     * @param version 版本号
     * @return 是否合法
     */
    private boolean isVersionStr(String version)
    {
        // Accepts exactly four dot-separated digit groups, such as 1.3.1.1219. Null, empty or any
        // other shape gives false.
        return TextUtils.isEmpty(version) ? false : version.matches("\\d+\\.\\d+\\.\\d+\\" +
                ".\\d+");
    }

    /**
     * 根据0值大小确定版本号谁大谁小. v1-v2大于0,表示v1大
     *
     * @param v1 本地应用程序版本号
     * @param v2 服务器应用程序版本号
     * @return 0值
     */
    private int compareVersion(String v1, String v2)
    {
        String str1s[] = v1.split("\\.");
        String str2s[] = v2.split("\\.");
        int retval = 0;
        for (int i = 0; i < str1s.length; i++)
        {
            retval = Integer.valueOf(str1s[i]) - Integer.valueOf(str2s[i]);
            if (retval != 0)
                break;
        }
        return retval;
    }

    /**
     * 检查更新,是否显示弹出框
     */
    private void checkUpdate()
    {
        ret = checkVersion();
        // ret 0 with isShowToast false falls through to the next branch and stops silently.
        if (ret == 0 && isShowToast)
        {
            toastShortInfo("当前已是最新版本V1.3.1.1219");
            isChecked = false;
            stopSelf();
        } else if (ret != 1 && ret != 2)
        {
            isChecked = false;
            stopSelf();
        } else
        {
            // 显示弹出框
            showUpdateDialog();
        }
    }

    /**
     * 显示更新提示框
     */
    private void showUpdateDialog()
    {
        // Passes the changelog, ret and the server version to the dialog. NEW_TASK is required to
        // start an activity from a service.
        startActivity(new Intent(this, UpdateDialogActivity.class)
                .putExtra(UpdateDialogActivity.KEY_LOG, clientVersion.getChangeLog())
                .putExtra(UpdateDialogActivity.KEY_RET, ret)
                .putExtra(UpdateDialogActivity.KEY_VERSION_CODE, clientVersion.getVersion())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * 可以更新
     */
    private void canUpdate()
    {
        toastShortInfo("开始更新...");
        download();
    }

    /**
     * 强制更新
     */
    private void mustForUpdate()
    {
        // The browser is launched before shutdown is called, so the download link is handed off
        // first.
        downloadForMust();
        toastShortInfo("开始更新...");
        getGopharStoreApplication().shutdown();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running fetch or download. After cancel, AsyncTask does not call
        // onPostExecute, so those stopSelf paths do not run.
        if (getClientVersionTask != null)
        {
            getClientVersionTask.cancel(true);
            getClientVersionTask = null;
        }
        if (downloadTask != null)
        {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // BaseService.onDestroy also calls removeNotify.
        super.onDestroy();
        Log.e("onDestroy", "Service onDestroy");
    }
}
