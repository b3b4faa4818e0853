/*
 * Changes the logged-in user's password. onClick runs its checks in a fixed order, reports only
 * the first one that fails, and starts modifyPassword only when every check passes; losing focus
 * on the new or confirm field gives an early format hint. On success the stored user info is
 * cleared and saved and the application restarts; a wrong old password clears all three fields.
 * asyncTask is non-null only while the request runs, which blocks a second submit and lets the
 * dialog or onDestroy cancel the request.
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

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.common.CustomProgressDialog;

public class PwdModifyActivity extends BaseActivity implements View.OnFocusChangeListener, DialogInterface.OnCancelListener {
	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText confirmPwdEdit;
	private Button btnCommit;
	private String oldPwd;
	private String newPwd;
	private String confirmPwd;
	private AsyncTask asyncTask;
	private CustomProgressDialog progressDialog;
	private TextView txtLogo;
	private TextView txtName;
	private LinearLayout returnLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycenter_pwd_modify_activity);
		oldPwdEdit = (EditText)findViewById(R.id.edit_old_pwd);
		newPwdEdit = (EditText)findViewById(R.id.edit_new_pwd);
		confirmPwdEdit = (EditText)findViewById(R.id.edit_confirm_pwd);
		btnCommit = (Button)findViewById(R.id.btn_commit);
		txtLogo = (TextView)findViewById(R.id.text);
		txtName = (TextView)findViewById(R.id.title_name);
		returnLayout = (LinearLayout) findViewById(R.id.return_layout);
		txtLogo.setVisibility(View.GONE);
		returnLayout.setVisibility(View.VISIBLE);
		txtName.setText("修改密码");
		returnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressDialog = new CustomProgressDialog(this);
		// Cancelling the progress dialog with back cancels the running request through onCancel.
		progressDialog.setOnCancelListener(this);
		
		oldPwdEdit.setOnFocusChangeListener(this);
		newPwdEdit.setOnFocusChangeListener(this);
		confirmPwdEdit.setOnFocusChangeListener(this);
	}
	
	public void onCancel(DialogInterface dialog) {
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
		
	}
	
	/**
	 * Checks run in this order: old empty, new empty, new format, confirm empty, mismatch, confirm
	 * format; each failure sets an error on its field and moves focus there.
	 */
	public void onClick(View v) {
		oldPwd = getOldPwd();
		newPwd = getNewPwd();
		confirmPwd = getconfirmPwd();
		if(oldPwd.equals("")){
			oldPwdEdit.setError("请输入原密码");
			oldPwdEdit.requestFocus();
		}else if(newPwd.equals("")){
			newPwdEdit.setError("请输入新密码");
			newPwdEdit.requestFocus();
		}else if(!isPassWord(newPwd)){
			newPwdEdit.setError("密码由6~16位字母、数字、下划线组成");
			newPwdEdit.requestFocus();
		}else if(confirmPwd.equals("")){
			confirmPwdEdit.setError("请再次输入新密码");
			confirmPwdEdit.requestFocus();
		}else if(!newPwd.equals(confirmPwd)){
			// On a mismatch both new-password fields are emptied so the user types them again.
			newPwdEdit.setError("两次新密码输入不相同,请重新输入");
			newPwdEdit.setText("");
			confirmPwdEdit.setText("");
			newPwdEdit.requestFocus();
		}else if(!isPassWord(confirmPwd)){
			confirmPwdEdit.setError("密码由6~16位字母、数字、下划线组成");
			confirmPwdEdit.requestFocus();
		}else{
			// Further taps while a request is running are ignored.
			if (asyncTask == null) {
				progressDialog.show();
				asyncTask = modifyPassword(oldPwd, newPwd);
			}
		}
	}
	
	private AsyncTask modifyPassword(final String oldPwd, final String newPwd) {
		return new AsyncTask<Void, Void, Void>() {
			Exception e;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					getStoreAppClient().changePassword(oldPwd, newPwd);
				} catch (Exception e) {
					this.e = e;
				}
				return null;
			}
			
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				progressDialog.dismiss();
				asyncTask = null;
				if (e != null) {
					// The server's bad-username-or-password message is matched exactly and shown
					// as a wrong-old-password hint.
					if("用户名或密码错误".equals(e.getMessage())){
						toastShortInfo("原密码错误,请核对后再试");	
						clearTextData();					
					}else{
						toastShortInfo(e.getMessage());
					}
				} else {
					toastShortInfo("密码修改成功");
					// The user info is cleared and persisted before the restart, so the restart
					// begins without the saved user info.
					getLoginInfo().setUserInfo(null);
					getLoginInfo().save();
					getGopharStoreApplication().restart();
				}
			}
		}.execute();
	}
	
	private boolean isPassWord(String pwd){
		// The whole string must be 6 to 16 letters, digits or underscores: abc_12 passes, while
		// abc12 (five characters) and abc-123 fail.
		String regex = "[A-Za-z0-9_]{6,16}";			
		return pwd.matches(regex);
	}
	
	@Override
	protected void onDestroy() {
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
		super.onDestroy();
	}
	
	private void clearTextData(){
		oldPwdEdit.setText("");
		newPwdEdit.setText("");
		confirmPwdEdit.setText("");
	}
	
	/**
	 * Writing the trimmed text back means the field shows exactly what gets validated and sent.
	 * Unchanged text is not written, so the cursor stays. The other two getters do the same.
	 */
	private String getOldPwd(){
		String txt = oldPwdEdit.getText().toString().trim();
		if(!txt.equals(oldPwdEdit.getText().toString())){
			oldPwdEdit.setText(txt);
		}
		return txt;
	}
	
	private String getNewPwd(){
		String txt = newPwdEdit.getText().toString().trim();
		if(!txt.equals(newPwdEdit.getText().toString())){
			newPwdEdit.setText(txt);
		}
		return txt;
	}
	
	private String getconfirmPwd(){
		String txt = confirmPwdEdit.getText().toString().trim();
		if(!txt.equals(confirmPwdEdit.getText().toString())){
			confirmPwdEdit.setText(txt);
		}
		return txt;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		//hasFocus为false表示失去焦点
		if(!hasFocus){
			oldPwd = getOldPwd();
			newPwd = getNewPwd();
			confirmPwd = getconfirmPwd();
			switch (v.getId()) {
			case R.id.edit_new_pwd:
				if(!newPwd.equals("")&&!isPassWord(newPwd)){
					newPwdEdit.setError("密码由6~16位字母、数字、下划线组成");
				}
				break;
			case R.id.edit_confirm_pwd:
				if(!confirmPwd.equals("")&&!isPassWord(confirmPwd)){
					confirmPwdEdit.setError("密码由6~16位字母、数字、下划线组成");
				}
				break;
			default:
				break;
			}
		}
		
	}
}
