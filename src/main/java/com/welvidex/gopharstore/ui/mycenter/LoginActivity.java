/*
 * Takes an account and password, checks them locally, and signs the store user in on a background
 * AsyncTask. It then returns RESULT_OK to its caller and finishes. The login button and the
 * keyboard Done action both call userLogin, which starts a request only when none is pending.
 * Cancelling the progress dialog cancels that pending request. On success the returned user info
 * and account are saved through getLoginInfo, and the token is given to the message and store
 * clients. Tapping the icon quickly several times in a row opens NetConfigActivity instead.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvidex.appclient.store.StoreUserInfo;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.common.CustomProgressDialog;

public class LoginActivity extends BaseActivity implements View.OnClickListener,View.OnFocusChangeListener,
        TextView.OnEditorActionListener,DialogInterface.OnCancelListener

{
    private String userAccount;
    private String userPassWord;
    private Button btnLogin;
    /**
     * Non-null only while a login request is running. userLogin uses it to refuse a second
     * request, and both onPostExecute and onCancel set it back to null.
     */
    private AsyncTask userLogionAsyncTask;
    private CustomProgressDialog progressDialog;
    private EditText editAccount;
    private EditText editPassword;

    /**
     * Uptime of the previous icon tap, paired with clickTimes, the count of consecutive taps less
     * than 400 ms apart, used by onImgClick.
     */
    private long lastTime = 0;
    private int clickTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views and listeners are set up only when isInitialized() is true; otherwise none of the
        // view fields are assigned.
        if(isInitialized())
        {
            setContentView(R.layout.mycenter_login_activity);
            editAccount = (EditText) findViewById(R.id.editAccount);
            editPassword = (EditText) findViewById(R.id.editPassword);
            btnLogin = (Button) findViewById(R.id.btnLogin);
            editPassword.setOnEditorActionListener(this);
            btnLogin.setOnClickListener(this);
            progressDialog = new CustomProgressDialog(this);
            progressDialog.setOnCancelListener(this);
            editAccount.setOnFocusChangeListener(this);
            editPassword.setOnFocusChangeListener(this);
            // Prefills the account field from the saved login info so a returning user only types
            // the password.
            loadEditdata();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) 
    {
        if(userLogionAsyncTask != null)
        {
            // Cancelling the task means onPostExecute is not called for it. Clearing the field
            // here is therefore what lets the next userLogin start a fresh request.
            userLogionAsyncTask.cancel(true);
            userLogionAsyncTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1234 passes a RESULT_OK straight through to this activity's own caller and
        // finishes; any other result for that code is ignored.
        if(requestCode == 1234)
        {
            if(resultCode == RESULT_OK)
            {
                setResult(RESULT_OK);
                finish();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if(id == R.id.btnLogin)
        {
            userLogin();
        }
    }

    private void userLogin()
    {
        // Both getters trim their field and write the trimmed text back, so stray spaces also
        // disappear from what the user sees.
        userAccount = getAccount();
        userPassWord = getPassword();
        // Checks run in order: account not empty, account at most 32 characters, password not
        // empty, password 6 to 16 characters. The first failing check sets an error on its field
        // and focuses it, so a 5-character password with a valid account reports only on the
        // password field.
        if(userAccount.equals(""))
        {
            editAccount.setError("请输入账号");
            editAccount.requestFocus();
        }
        else if(userAccount.length() > 32 )
        {
            editAccount.setError("账号错误");
            editAccount.requestFocus();
        }
        else if(userPassWord.equals(""))
        {
            editPassword.setError("请输入密码");
            editPassword.requestFocus();
        }
        else if(userPassWord.length() < 6 || userPassWord.length() > 16)
        {
            editPassword.setError("密码错误");
            editPassword.requestFocus();
        }
        else
        {

            // A tap while a request is already pending does nothing, so at most one login runs at
            // a time.
            if (userLogionAsyncTask == null) {
                progressDialog.show();
                userLogionAsyncTask = userLoginAsyncTask();
            }

        }
    }

    private void setSavePassword(boolean save) {

        SharedPreferences preferences = getSharedPreferences(getClass().toString(), MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("savePassword", save);
        edit.commit();
    }



    private String getAccount() {

        String userName = editAccount.getText().toString().trim();
        editAccount.setText(userName);
        return userName;
    }

    private String getPassword()
    {
        String passWord = editPassword.getText().toString().trim();
        editPassword.setText(passWord);
        return passWord;
    }



    private AsyncTask userLoginAsyncTask()
    {
        return new AsyncTask<Void, Void,  StoreUserInfo>() {

            // Holds any exception from storeLogin so that onPostExecute, on the UI thread, can
            // tell failure from success.
            Exception e;
            @Override
            protected StoreUserInfo doInBackground(Void... params) {
                try
                {

                    // Runs off the UI thread and sends the account, the password and the
                    // application's software version.
                    return  getStoreAppClient().storeLogin(userAccount, userPassWord, getGopharStoreApplication().getSoftWareVersion());

                }
                catch (Exception e)
                {
                    this.e = e;
                }

                return  null;
            }

            @Override
            protected void onPostExecute( StoreUserInfo storeUserInfo)
            {
                // Cleared before anything else so a new login can be started after a failure.
                userLogionAsyncTask = null;
                progressDialog.dismiss();
                if(e == null)
                {
                    // On success the user info and the trimmed account are saved first, then the
                    // token is set on both clients, and RESULT_OK tells the caller the login
                    // finished.
                    getLoginInfo().setUserInfo(storeUserInfo);
                    getLoginInfo().setAccount(getAccount());
                    getLoginInfo().save();
                    //设置tokenId
                    getMessageClient().setTokenId(storeUserInfo.getTokenId());
                    getStoreAppClient().setToken(storeUserInfo.getTokenId());

                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    // On failure the exception's message is shown as a long toast and the activity
                    // stays open for another try.
                    toastLongInfo(e.getMessage());
                }

            }
        }.execute();
    }

    /**启动网络配置界面**/
    public void gotoNetConfig()
    {
        Intent intent = new Intent(this, NetConfigActivity.class);
        startActivity(intent);

    }

    /**连续快速点击图标时启动网络配置**/
    public void onImgClick(View v)
    {
        // Taps at 0, 300, 600, 900 and 1200 ms give clickTimes 0, 1, 2, 3 and 4, so the fifth
        // quick tap opens the config screen. A gap of 400 ms or more resets the count to 0, and a
        // sixth quick tap makes it 5 and does nothing.
        long nowTime = SystemClock.uptimeMillis();

        if(nowTime-lastTime < 400)
        {
            clickTimes++;
        }
        else
        {
            clickTimes = 0;
        }
        lastTime = SystemClock.uptimeMillis();
        if(clickTimes == 4)
        {
            gotoNetConfig();

        }
    }


    private void loadEditdata()
    {
        editAccount.setText(getLoginInfo().getAccount());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if(actionId == EditorInfo.IME_ACTION_DONE)
        {
            userLogin();
        }

        // Returning false leaves the editor's default Done handling in place after userLogin runs.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Runs on both focus gain and focus loss and trims both fields each time.
        String userName = getAccount();
        String passWord = getPassword();

        if(v.getId() == R.id.editAccount)
        {
            if(userName.length() > 32)
            {
                editAccount.setError("账号错误");
            }
        }
        else if(v.getId() == R.id.editPassword)
        {
            // An empty password is not flagged here; only userLogin reports it.
            if(!passWord.equals(""))
            {
                if(passWord.length() > 16 || passWord.length() < 6)
                {
                    editPassword.setError("密码错误");
                }
            }
        }
    }
}
