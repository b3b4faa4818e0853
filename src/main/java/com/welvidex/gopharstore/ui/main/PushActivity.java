/*
 * Tears the app down: on creation it shows push_activity, calls uninitialize on the
 * GopharStoreApplication, finishes itself and then kills its own process, so nothing runs after
 * onCreate.
 */
package com.welvidex.gopharstore.ui.main;

import android.app.Activity;
import android.os.Bundle;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.GopharStoreApplication;

public class PushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_activity);
        this.getGopharStoreApplication().uninitialize();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public GopharStoreApplication getGopharStoreApplication() {
        return (GopharStoreApplication) getApplication();
    }
}
