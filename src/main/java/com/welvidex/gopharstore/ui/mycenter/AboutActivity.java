/*
 * Shows the about screen with a title, the version read from the application object and a back
 * control, and routes taps to the back, user agreement and options handlers. A run of quick logo
 * taps, tracked by two fields, opens NetConfigActivity.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;

public class AboutActivity extends BaseActivity {
    private LinearLayout returnLayout;
    private TextView txtTitle;
    private TextView mTitleImage;
    private TextView txtVersion;
    /**
     * Uptime of the previous logo tap, and the count of taps that each came within 400 ms of the
     * one before. Only logoClick changes either field.
     */
    private long lastTime = 0;
    private int clickTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycenter_about_activity);

        mTitleImage = (TextView) findViewById(R.id.text);
        returnLayout = (LinearLayout)findViewById(R.id.return_layout);
        txtTitle = (TextView)findViewById(R.id.title_name);
        txtVersion = (TextView)findViewById(R.id.txtVersion);

        txtVersion.setText("版本号：" + getGopharStoreApplication().getSoftWareVersion());
        txtTitle.setText("关 于");
        returnLayout.setVisibility(View.VISIBLE);
        mTitleImage.setVisibility(View.GONE);
    }

    public void onBackClick(View v){
        finish();
    }

    // Rapid taps on the logo open the hidden network configuration screen
    public void logoClick(View view){
        long nowTime = SystemClock.uptimeMillis();
        // Because lastTime starts at 0, the first tap resets the count. Taps at 0, 300, 600, 900
        // and 1200 ms give counts 0, 1, 2, 3 and 4, so the fifth tap opens the screen. A sixth
        // quick tap makes the count 5, which does not open it again.
        if( nowTime - lastTime < 400 ){
            clickTimes ++;
        }else{
            clickTimes = 0;
        }
        lastTime = SystemClock.uptimeMillis();

        if(clickTimes ==  4){
            Intent intent = new Intent(this,NetConfigActivity.class);
            startActivity(intent);
        }
    }

    public void onUserAgreementClick(View v){
        startActivity(new Intent(this,UserAgreementActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            bRet = true;
        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }
}
