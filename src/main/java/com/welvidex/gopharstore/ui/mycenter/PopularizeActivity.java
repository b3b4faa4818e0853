/*
 * Lets a store user promote the app to a customer by binding that customer to the logged-in user's
 * store, using either a typed mobile number or a scanned QR code. onCreate starts a background
 * load of the binding statistics, and the counts panel appears when that load succeeds. Typed
 * numbers arrive through onCommitClick and scanned codes through onActivityResult, and both start
 * the same bind task via commitUserInfo. Each task field is non-null only while its task runs, so
 * a second bind is ignored until the first ends or is cancelled from the dialog or onDestroy.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvidex.appclient.store.BindStatistics;
import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.common.CustomProgressDialog;
import com.welvidex.qrcode.activity.QRCodeCaptureActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PopularizeActivity extends BaseActivity implements DialogInterface.OnCancelListener{
	private ScrollView dataLayout;
	private TextView txtStoreCount;
	private TextView txtMyCount;
	private LinearLayout loadView;
	private LinearLayout returnLayout;
	private TextView titleName;
	private TextView titleLogo;
	private EditText editNum;
	/**
	 * Non-null only while the statistics load runs; its onPostExecute clears it and onDestroy
	 * cancels it.
	 */
	private AsyncTask loadCountAsyncTask;
	/**
	 * Both bind entry points check this field and start a bind only when it is null, so binds
	 * never overlap.
	 */
	private AsyncTask bindUserAsyncTask;
	private CustomProgressDialog progressDialog;
	/**
	 * Hosts whose QR links carry a Base64 phone number; getPhoneNum compares the parsed host
	 * exactly against these two, and WWZ_PARAM and GYY_PARAM name the query key for each host.
	 */
	private final String WWZ_URL = "app.storeclient.example";
	private final String GYY_URL = "www.partnerhost.example";
	private final String WWZ_PARAM = "gophar";
	private final String GYY_PARAM = "guiyicloud";
	/**
	 * Query key for the other kind of QR payload; getFlegId reads it whatever the link's host.
	 */
	private final String FLEG_ID = "flegId";
	/**
	 * Passed to the scanner, but onActivityResult checks only the result code, not this value.
	 */
	private final int CODE_REQUEST  = 1111;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycenter_popularize_activity);
		titleLogo = (TextView)findViewById(R.id.text);
		returnLayout = (LinearLayout)findViewById(R.id.return_layout);
		titleName = (TextView)findViewById(R.id.title_name); 
		txtStoreCount = (TextView)findViewById(R.id.txt_store_count);
		txtMyCount = (TextView)findViewById(R.id.txt_my_count);
		editNum = (EditText)findViewById(R.id.edit_num);
		dataLayout = (ScrollView)findViewById(R.id.scroll_layout);
		loadView = (LinearLayout) findViewById(R.id.loading_view);
		//设置标题
		titleLogo.setVisibility(View.GONE);
		returnLayout.setVisibility(View.VISIBLE);
		titleName.setText("用户推广");
		progressDialog = new CustomProgressDialog(this);
		// Cancelling the dialog with back cancels a running bind through onCancel; the statistics
		// load is not affected.
		progressDialog.setOnCancelListener(this);
		// The loading view is shown inside getStoreStatisticsAsyncTask and hidden again when the
		// task ends.
		loadCountAsyncTask = getStoreStatisticsAsyncTask();
	}
	
	public void onCancel(DialogInterface dialog) {
		if (bindUserAsyncTask != null) {
			// After cancel(true) the AsyncTask skips onPostExecute, so the field is cleared here
			// to let a new bind start.
			bindUserAsyncTask.cancel(true);
			bindUserAsyncTask = null;
		}
		
	}
	public void onQRClick(View v){
		int netState =  getGopharStoreApplication().getNetStatus().getNetType();
		startActivityForResult(new Intent(PopularizeActivity.this, QRCodeCaptureActivity.class)
									.putExtra("netState", netState), CODE_REQUEST);
	}
	
	public void onBackClick(View v) {
		finish();
	}
	
	public void onCommitClick(View v) {
		String num = editNum.getText().toString().trim();
		// The number must be 1, then a digit from 3 to 9, then nine more digits; 13 followed by
		// nine digits passes, while 12 followed by nine digits fails.
		if (TextUtils.isEmpty(num) || !isMobileNO(num)) {
			toastShortInfo("电话号码格式不正确");
			return;
		}
		// A tap while a bind is running is silently ignored.
		if (bindUserAsyncTask == null) {
			progressDialog.show();
			bindUserAsyncTask = commitUserInfo(num,null);
		}
	}
	
	/**
	 * Binds by phone when phone is non-empty and otherwise records the promotion by flegId; both
	 * calls send the logged-in user's store name.
	 */
	private AsyncTask commitUserInfo(final String phone, final String flegId) {
		return new AsyncTask<Void, Void, Void>() {
			Exception e;
			String storeName;
			Exception queryError;
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if(!TextUtils.isEmpty(phone)){
						getStoreAppClient().bindUser(phone,getLoginInfo().getUserInfo().getStoreName());
					} else {
						getStoreAppClient().appStoreSavePromotionByFleg(flegId,getLoginInfo().getUserInfo().getStoreName());
					}
				} catch (Exception e) {
					this.e = e;
				}
				// When the server reports the user as already bound (matched on the exact message
				// text), a second call fetches the name of the store that holds the binding; if
				// that lookup throws, queryError is set and storeName stays null.
				if (e != null && "用户已被绑定".equals(e.getMessage())) {
					try {
						storeName = getStoreAppClient().getBindStoreName(phone);
					} catch (Exception e) {
						queryError = e;
					}
				}
				return null;
			}
			
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Cleared before anything else so that the next bind can start whatever the
				// outcome.
				bindUserAsyncTask = null;
				progressDialog.dismiss();
				// Already bound with a known store names that store; any other error shows the
				// server message; success raises both displayed counters locally instead of
				// reloading them.
				if (e != null && storeName != null) {
					toastLongInfo("该用户已被\"" + storeName + "\"推广");
				} else if (e != null) {
					toastShortInfo(e.getMessage());
				} else {
					toastLongInfo("亲，推广成功，谢谢");
					updateInfo();
				}
			}
		}.execute();		
	}
	
	/**
	 * Runs on the UI thread: it shows the loading view and then returns the task it has already
	 * started.
	 */
	private AsyncTask getStoreStatisticsAsyncTask() {
		loadView.setVisibility(View.VISIBLE);
		return new AsyncTask<Void, Void, BindStatistics>() {
			Exception e;
			@Override
			protected BindStatistics doInBackground(Void... params) {
				BindStatistics bindStatistics = null;
				try {
					 bindStatistics = getStoreAppClient().getBindStatistics();		
				} catch (Exception e) {
					this.e = e;
				}
				return bindStatistics;
			}
			
			protected void onPostExecute(BindStatistics result) {
				super.onPostExecute(result);
				loadCountAsyncTask = null;
				loadView.setVisibility(View.GONE);
				// On error the counts panel stays hidden, because only the success branch reaches
				// showInfo.
				if (e != null) {
					toastShortInfo(e.getMessage());
				} else {
					showInfo(result);
				}
			}
		}.execute();
	}
	
	private void showInfo(BindStatistics bindStatistics) {
		// A null result leaves the panel as it was.
		if (bindStatistics != null) {
			if (!dataLayout.isShown()) {				
				dataLayout.setVisibility(View.VISIBLE);
			}
			txtStoreCount.setText(""+bindStatistics.getStoreCount());
			txtMyCount.setText(""+bindStatistics.getMyCount());
		}
	}
	
	private void updateInfo() {
		// Adds one to both displayed counts, parsing the integers that showInfo wrote; for example
		// 12 and 3 become 13 and 4.
		int storeCount = Integer.parseInt(txtStoreCount.getText().toString())+1;
		int myCount =Integer.parseInt(txtMyCount.getText().toString())+1;
		txtMyCount.setText(myCount+"");
		txtStoreCount.setText(storeCount+"");
	}
	
	private boolean isMobileNO(String mobiles) {     
        Pattern p = Pattern                       
                .compile("(1[3-9])\\d{9}");     
        Matcher m = p.matcher(mobiles);       
        return m.matches();    
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled scan, is ignored.
        if (resultCode == RESULT_OK) {
            if(data != null){
            	Bundle bundle = data.getExtras();
                // The scanner returns its decoded text under the result key; a missing key becomes
                // an empty string.
                String result = bundle.getString("result","");
                String tel =  getPhoneNum(result);
                String flegId = getFlegId(result);
                // A code may carry a phone number, a flegId or both; when a phone number is found,
                // commitUserInfo uses it and ignores flegId.
                if(tel == null && flegId == null){
                	toastShortInfo("无效的二维码名片");   
                }else{
                	if (bindUserAsyncTask == null) {
                		progressDialog.show();
                		bindUserAsyncTask = commitUserInfo(tel,flegId);
            		}
                }
            }
        }
    }
	
	/**
	 * Returns a phone number only when the host is one of the two known hosts and the decoded
	 * value passes isMobileNO; otherwise it returns null.
	 */
	private String getPhoneNum(String param) {
		try {
			Uri uri = Uri.parse(param);
			String host = uri.getHost();
			String par = null;
			if(host != null && host.equals(WWZ_URL)){
				par = uri.getQueryParameter(WWZ_PARAM);
			}else if(host != null && host.equals(GYY_URL)){
				par = uri.getQueryParameter(GYY_PARAM);
			}
			String s = null;
			if(par != null){
				// The payload is URL-safe Base64 without '=' padding. The decoded text is trimmed
				// before the format check.
				s = new String(Base64.decode(par.getBytes(),
						Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING)).trim();  
			}
			// When no parameter was found, s is null and the matcher throws; the catch below then
			// returns null.
			if(isMobileNO(s)){
				return s;
			}else{
				return null;
			}
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Returns the flegId query value from any parseable link, or null when the key is absent or
	 * parsing throws.
	 */
	private String getFlegId(String param) {
		try {
			Uri uri = Uri.parse(param);
			String flegId = uri.getQueryParameter(FLEG_ID);
			if(flegId != null){
				return flegId;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Cancelling both tasks stops their onPostExecute from touching the views of a destroyed
		// activity.
		if (loadCountAsyncTask != null) {
			loadCountAsyncTask.cancel(true);
			loadCountAsyncTask = null;
		}
		if (bindUserAsyncTask != null) {
			bindUserAsyncTask.cancel(true);
			bindUserAsyncTask = null;
		}
		super.onDestroy();
	}
}
