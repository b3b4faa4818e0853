/*
 * Shows a version-update prompt built from intent extras: the version text, the release notes and
 * a mode in KEY_RET that sets the left button's label. Each button, and Back when it is allowed,
 * reports the choice by starting UpdateService again with KEY_BUTTON_ID, then closes the dialog.
 * Touching outside does not dismiss it.
 */
package com.welvidex.gopharstore.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;
import com.welvidex.gopharstore.service.UpdateService;

/**
 * 更新版本提示框
 */
public class UpdateDialogActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra keys the sender fills; a missing KEY_RET reads as 0, which leaves the left button with
     * its layout label.
     */
    public static final String KEY_LOG = "log";
    public static final String KEY_RET = "ret";
    public static final String KEY_VERSION_CODE = "version";

    private TextView txtVersion;
    private TextView txtLog;
    private Button btnLeft;
    private Button btnRight;
    private String log;
    private int ret;
    private String versionCode;

    private final static int NOTIFICATION_REF = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog_layout);
        log = getIntent().getStringExtra(KEY_LOG);
        ret = getIntent().getIntExtra(KEY_RET, 0);
        versionCode = getIntent().getStringExtra(KEY_VERSION_CODE);
        txtLog = (TextView) findViewById(R.id.txt_log);
        btnLeft = (Button) findViewById(R.id.btn_left);
        btnRight = (Button) findViewById(R.id.btn_right);
        txtVersion = (TextView) findViewById(R.id.txt_version);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        txtLog.setMovementMethod(ScrollingMovementMethod.getInstance());
        if(versionCode != null){
            txtVersion.setText("最新版本:v"+versionCode);
        }
        if(txtLog != null) {
            txtLog.setText("版本特性:\n"+log);
        }
        setBtnStr();
        setFinishOnTouchOutside(false);
    }

    private void setBtnStr(){
        // A ret of 1 labels the left button as exit and a ret of 2 as cancel; any other value
        // keeps the layout's text.
        if(ret == 1){
            btnLeft.setText("退  出");
        }else if(ret == 2){
            btnLeft.setText("取  消");
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_left){
            setBackValue(UpdateService.CODE_LEFT_BUTTON_ID);
            finish();
        }else if(v.getId() == R.id.btn_right){
            setBackValue(UpdateService.CODE_RIGHT_BUTTON_ID);
            finish();
        }
    }

    /**
     * The choice goes back as a new service start rather than as an activity result, so
     * UpdateService receives it in its start intent.
     */
    private void setBackValue(int btnId){
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra(UpdateService.KEY_BUTTON_ID, btnId);
        startService(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than Back behave normally; Back is always consumed, and when ret is 1 it does
        // nothing, so the dialog can only be left by a button; otherwise Back reports -1 and
        // closes.
        if(keyCode != KeyEvent.KEYCODE_BACK){
            return super.onKeyDown(keyCode, event);
        }else if(ret != 1){
            setBackValue(-1);
            finish();
        }
        return true;
    }
}
