/*
 * Shows the user agreement, read whole from a raw UTF-8 resource, under the common title bar,
 * where both the back area and the OK button close the page.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;

import java.util.Scanner;

/**
 * 用户协议，正文取自 res/raw/user_agreement
 */
public class UserAgreementActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycenter_user_agreement_activity);
        // The title bar's right-hand text is hidden and its back area is shown; the back area and
        // btnOk both go to onClick below.
        findViewById(R.id.text).setVisibility(View.GONE);
        findViewById(R.id.return_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.return_layout).setOnClickListener(this);
        findViewById(R.id.btnOk).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_name)).setText("用户协议");

        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // resource as one token; an empty resource makes next() throw NoSuchElementException.
        Scanner scanner = new Scanner(getResources().openRawResource(R.raw.user_agreement), "UTF-8");
        ((TextView) findViewById(R.id.txt_content)).setText(scanner.useDelimiter("\\A").next());
        // Closing the scanner also closes the resource stream it wraps.
        scanner.close();
    }

    /** 返回和“同意”都关闭本页 */
    @Override
    public void onClick(View v) {
        finish();
    }
}
