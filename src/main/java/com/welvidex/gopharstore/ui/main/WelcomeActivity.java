/*
 * Shows the welcome layout and, after a fixed delay, opens MainActivity and closes itself.
 */
package com.welvidex.gopharstore.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;

/**
 * 启动页：短暂显示后进入主界面
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity decides whether this welcome screen goes on to the main screen. The start is
        // not cancelled on destroy, since a welcome screen it finished at once may still go on.
        if (isCreated()) {
            setContentView(R.layout.welcome_activity_layout);
            // A Handler made with no arguments posts to the creating thread's looper, here the
            // main thread, so the Runnable runs on the UI thread 1500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    // Finishing after startActivity takes the welcome screen out of the back
                    // stack, so Back from the main screen does not return to it.
                    finish();
                }
            }, 1500);
        }
    }
}
