/*
 * Collects feedback text and an optional contact, then submits them on a background task together
 * with the screen size and density. The save action validates the input through getViewData, shows
 * a cancellable spinner and starts savaData; savaDataTask is non-null only while the request runs,
 * so repeated taps are ignored. A text watcher keeps a remaining-characters counter in step with
 * the advice field. Success closes the screen, while failure shows the error message and keeps the
 * input.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;

public class SuggestionActivity extends BaseActivity{
    /**
     * The remaining-characters counter is computed from this value; getViewData does not check the
     * advice length against it.
     */
    private final static int ADVICE_MAX = 255;
    private TextView txtCount;
    private EditText editAdvice ;
    private TextView txtSave;
	private TextView txtLogo;
    private EditText editContact;
    private String advice;
    private String contact;
    private ProgressDialog dlgSave;
    private AsyncTask<Void,Void,Void> savaDataTask;
    private LinearLayout returnLayout ;
    private TextView txtName ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycenter_feedback_activity);
        txtCount = (TextView)findViewById(R.id.txtCount);
        editAdvice = (EditText)findViewById(R.id.editAdvice);
        txtSave = (TextView)findViewById(R.id.txt_option);
		txtLogo = (TextView)findViewById(R.id.text);
        editAdvice.addTextChangedListener(createAdviceTextWatcher());
        returnLayout = (LinearLayout) findViewById(R.id.return_layout);
        txtName = (TextView) findViewById(R.id.title_name);
        //设置标题
        returnLayout.setVisibility(View.VISIBLE);
        txtSave.setVisibility(View.VISIBLE);
        editContact = (EditText)findViewById(R.id.edit_contact);
        txtName.setText("意见反馈");
        
        returnLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtLogo.setVisibility(View.GONE);
        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }
	private TextWatcher createAdviceTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                int number = ADVICE_MAX - s.length();
                // Text over the limit shows 0 rather than a negative number; for example, 260
                // characters gives 0.
                if(number < 0){number = 0;}
                txtCount.setText("剩下字数"+number);
            }
        };
    }
    private void save() {
        if(savaDataTask == null){
            if(getViewData()){
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                feedBackProgressDialog();
                // Resolution is sent as height*width, for example 1920*1080 for a portrait 1080 by
                // 1920 screen, and density as the dpi value, such as 480.
                savaDataTask = savaData(String.format("%d*%d",metric.heightPixels,metric.widthPixels),String.valueOf(metric.densityDpi),advice,contact);
            }
        }
    }

    private boolean getViewData(){
        // Advice is required. The contact is optional, but when given it must look like a mobile
        // number, a 5 to 13 digit number not starting with 0, or an email address.
        boolean valid = false;
        advice = getEditText(R.id.editAdvice);
        String txtContact = editContact.getText().toString().trim();
        if(TextUtils.isEmpty(advice)){
            setEditError(R.id.editAdvice,"请输入您的建议或意见");
        }else if(TextUtils.isEmpty(txtContact)){
            valid = true;
            contact = null;
        }else if(txtContact.matches("[1][3456789]\\d{9}") || txtContact.matches("[1-9][0-9]{4,12}") ||
                txtContact.matches("[1][3456789]\\d{9}") ||txtContact.matches("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$")){
            valid = true;
            contact = txtContact;
        }else{
            setEditError(R.id.edit_contact,"请输入正确的联系方式");
        }
        return valid;
    }
    private AsyncTask<Void,Void,Void> savaData(final String resolution, final String dpi, final String advice, final String contact){
        return new AsyncTask<Void,Void,Void>(){
            Exception e;
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    // Sends a fixed client version string and a fixed type value of 1 along with
                    // the feedback.
                    getStoreAppClient().appFeedback(resolution,dpi,advice,contact,"1.3.1.1219",1);
                }catch (Exception e){
                    this.e = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Cleared first so that after a failure the user can tap save again to retry.
                savaDataTask = null;
                dlgSave.dismiss();
                if(e == null){
                    toastShortInfo("提交成功");
                    finish();
                }else{
                    toastShortInfo(e.getMessage());
                }
            }
        }.execute();

    }
    @Override
    public void onDestroy() {
        if(savaDataTask != null){
            savaDataTask.cancel(true);
            savaDataTask = null;
        }
        super.onDestroy();
    }
    private void feedBackProgressDialog() {
        dlgSave = new ProgressDialog(this);
        dlgSave.setTitle("提交反馈...");
        dlgSave.setMessage("提交中，请稍后");
        // Back cancels the request through the listener below, but touching outside the dialog
        // does not dismiss it.
        dlgSave.setCancelable(true);
        dlgSave.setCanceledOnTouchOutside(false);
        dlgSave.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                savaDataTask.cancel(true);
                savaDataTask = null;
            }
        });
        dlgSave.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlgSave.show();
    }
    private String getEditText(int editId){
        EditText edit = (EditText) findViewById(editId);
        return edit.getText().toString().trim();
    }
    private void setEditError(int editId,String error){
        EditText edit = (EditText) findViewById(editId);
        // The error text is wrapped in a white font tag and rendered with Html.fromHtml.
        edit.setError(Html.fromHtml("<font color='white'>"+error+"</font>"));
        edit.requestFocus();
    }
}
