/*
 * A form for adding a new postman or editing the one passed in under KEY_POSTMAN_INFO; whether
 * that extra is present picks the title and the server call. Both fields are trimmed when read,
 * checked for format on blur and checked fully on submit. A valid submit shows the progress dialog
 * and runs one AsyncTask, held in asyncTask, which the dialog's cancel or onDestroy can stop. On
 * success the screen sets RESULT_OK and closes, which makes DeliverManageActivity reload its list.
 * On failure it stays open and shows the exception message.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvidex.appclient.store.PostmanInfo;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.common.CustomProgressDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditDeliverInfoActivity extends BaseActivity implements View.OnFocusChangeListener,View.OnClickListener,DialogInterface.OnCancelListener{
    private Button btnAdd ;
    private EditText editUserName ;
    private EditText editPhone ;
    /**
     * Null in add mode. In edit mode it only supplies the id that is copied into the object sent
     * to the server.
     */
    private PostmanInfo mPostmanInfo ;
    private LinearLayout mReturnLayout;
    private TextView mTxtTitle;
    private TextView mTxtTitleDefault;

    public final static String KEY_POSTMAN_INFO = "POST_MAN_INFO";
    private CustomProgressDialog progressDialog ;
    private AsyncTask asyncTask ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycenter_add_deliver_activity);
        btnAdd = (Button)findViewById(R.id.btn_add);
        editUserName = (EditText)findViewById(R.id.username_edit);
        editPhone = (EditText) findViewById(R.id.phone_edit);
        mTxtTitle = (TextView)findViewById(R.id.title_name);
        mTxtTitleDefault = (TextView)findViewById(R.id.text);
        mReturnLayout = (LinearLayout)findViewById(R.id.return_layout);

        mTxtTitleDefault.setVisibility(View.GONE);
        mReturnLayout.setVisibility(View.VISIBLE);

        // Null when the screen is started by the add button; set when it is started from a list
        // row.
        mPostmanInfo = (PostmanInfo)getIntent().getSerializableExtra(KEY_POSTMAN_INFO);
        if( mPostmanInfo == null ){
            mTxtTitle.setText("添加配送人信息");
        }else{
            mTxtTitle.setText("修改配送人信息");
            showPostManInfo();
        }

        btnAdd.setOnClickListener(this);
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setOnCancelListener(this);
        editUserName.setOnFocusChangeListener(this);
        editPhone.setOnFocusChangeListener(this);
    }

    private void showPostManInfo(){
        editUserName.setText(mPostmanInfo.getName());
        editPhone.setText(mPostmanInfo.getPhone());
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_add){
            String name = getDeliverName();
            String phone = getPhoneNum();
            // Checks run in this order: name empty, name format, phone empty, phone format. The
            // first failure marks and focuses its field, and nothing is sent.
            if(name.equals("")){
                editUserName.setError("请输入配送人姓名");
                editUserName.requestFocus();
                return ;
            }else if(!isName(name)) {
                editUserName.setError("姓名可由2~20个中文、字母、数字、下划线、空格组成");
                editUserName.requestFocus();
                return ;
            }else if(phone.equals("")){
                editPhone.setError("请输入配送人手机");
                editPhone.requestFocus();
                return ;
            }else if(!isMobileNO(phone)) {
                editPhone.setError("请输入11位正确的手机号码");
                editPhone.requestFocus();
                return ;
            }

            // A new object is built from the trimmed text, so the object taken from the intent is
            // not changed.
            PostmanInfo postmanInfo = new PostmanInfo();
            postmanInfo.setName(name);
            postmanInfo.setPhone(phone);

            // The dialog is shown before the task starts, and it is dismissed by the task's
            // onPostExecute or by onDestroy.
            progressDialog.show();
            if( mPostmanInfo == null ){
                add(postmanInfo);
            }else{
                // Copying the id makes the update carry the edited record's id.
                postmanInfo.setId(mPostmanInfo.getId());
                update(postmanInfo);
            }
        }
    }

    private void add(PostmanInfo postmanInfo){
        asyncTask = addPostManAsyncTask(postmanInfo);
    }

    private void update(PostmanInfo postmanInfo){
        asyncTask = updatePostman(postmanInfo);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog stops the request. onPostExecute then does not run, so the screen
        // stays open without a result.
        if(asyncTask != null){
            asyncTask.cancel(true);
            asyncTask = null ;
        }
    }

    public void onBackClick(View v){
        finish();
    }

    private boolean isName(String name){
        // Two to twenty characters, each a digit, ASCII letter, underscore, space or CJK
        // ideograph. For example, "ab" passes, "a" fails on length and "ab!" fails on the "!"
        // character.
        Pattern pattern = Pattern.compile("[0-9a-zA-Z_ \\u4e00-\\u9fa5]{2,20}");
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    // Accepts 11-digit mobile numbers or 8-digit landline numbers
    private boolean isMobileNO(String mobiles) {
        // For example, 13812345678 matches the first pattern and 12345678 the second. 12812345678
        // fails because its second digit must be 3 to 9, and 01234567 fails because it starts with
        // 0.
        return mobiles.matches("(1[3-9])\\d{9}")||mobiles.matches("[1-9]\\d{7}");
    }

    private AsyncTask updatePostman(final PostmanInfo postmanInfo){
        return new AsyncTask<Void, Void, Void>() {
            Exception exception ;

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    getStoreAppClient().upDataPostman(postmanInfo);
                }catch (Exception e){
                    exception = e ;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The field is cleared before the result is handled, so an onDestroy after finish
                // finds nothing to cancel.
                asyncTask = null ;
                progressDialog.dismiss();
                if( exception != null ){
                    toastShortInfo(exception.getMessage());
                }else{
                    toastShortInfo("操作成功");
                    // RESULT_OK makes DeliverManageActivity reload its list.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }

    private AsyncTask addPostManAsyncTask(final PostmanInfo postmanInfo){
        return new AsyncTask<Void, Void, Void>() {
            Exception e ;

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    getStoreAppClient().addPostman(postmanInfo);
                }catch (Exception ee){
                    e = ee ;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                asyncTask = null ;
                progressDialog.dismiss();
                if( e != null ){
                    toastShortInfo(e.getMessage());
                }else{
                    toastShortInfo("操作成功");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Only a running task needs its dialog dismissed here; a finished task has already
        // dismissed it.
        if( asyncTask != null ){
            asyncTask.cancel(true);
            asyncTask = null ;
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private String getDeliverName(){
        // The trimmed value is written back, so the field shows exactly what will be validated and
        // sent. Unchanged text is not written, so the cursor stays.
        String userName = editUserName.getText().toString().trim();
        if(!userName.equals(editUserName.getText().toString())){
            editUserName.setText(userName);
        }
        return userName ;
    }

    private String getPhoneNum(){
        // Same trim-and-write-back rule as getDeliverName.
        String userPhone = editPhone.getText().toString().trim();
        if(!userPhone.equals(editPhone.getText().toString())){
            editPhone.setText(userPhone);
        }
        return userPhone ;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On blur both fields are trimmed, but only the field losing focus is checked. Empty text
        // is not flagged here; that is left to submit, which also uses its own messages.
        if( !hasFocus ){
            String name = getDeliverName();
            String phone = getPhoneNum();

            switch (v.getId()){
                case R.id.username_edit:
                    if( !name.equals("") && !isName(name)){
                        editUserName.setError("姓名可由2~20个中文、字母、数字、下划线、空格组成");
                    }
                    break ;
                case R.id.phone_edit:
                    if(!phone.equals("") && !isMobileNO(phone)){
                        editPhone.setError("手机号码为8位或11位数字组成");
                    }
                    break ;
            }
        }
    }
}
