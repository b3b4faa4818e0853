/*
 * Lets the user edit the webservice address and port, prefilled from getNetConfig. The confirm
 * button runs checkData, which reads both trimmed fields into the serviceAddr and servicePort
 * fields and reports the first empty one. Only when both are filled does save store them, clear
 * the saved user info, finish and restart the application, so it starts again with no saved user.
 */
package com.welvidex.gopharstore.ui.mycenter;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;

public class NetConfigActivity extends BaseActivity {

    private Button mBtnComfirm;
    private EditText editServiceUrl;
    private EditText editServicePort;
    private String serviceAddr;
    private String servicePort;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate, the layout and the listener are all run only when isInitialized() is
        // true.
        if(isInitialized())
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.mycenter_netconfig_activity);
            mBtnComfirm = (Button) findViewById(R.id.btn_confirm);

            mBtnComfirm.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if(checkData())
                    {
                        save();
                        toastShortInfo("修改成功!");
                    }

                }
            });

            editServiceUrl = (EditText) findViewById(R.id.editServiceAddr);
            editServicePort = (EditText) findViewById(R.id.editServicePort);
            editServiceUrl.setText(getNetConfig().getServiceAddr());
            editServicePort.setText(getNetConfig().getServicePort().toString());

        }
    }

    private String getEditText(int id)
    {
        // Looks the view up by id on each call rather than using the stored EditText fields.
        EditText editText = (EditText) findViewById(id);
        return editText.getText().toString().trim();
    }


    private void save()
    {

        getNetConfig().setServiceAddr(serviceAddr);
        getNetConfig().setServicePort(Integer.parseInt(servicePort));
        getNetConfig().save();
        // Clearing the saved user before restarting means the app comes back with no logged-in
        // user for the new address.
        getLoginInfo().setUserInfo(null);
        getLoginInfo().save();
        finish();
        getGopharStoreApplication().restart();
    }


    private boolean checkData()
    {
        boolean isOk = false;

        serviceAddr = getEditText(R.id.editServiceAddr);
        servicePort = getEditText(R.id.editServicePort);
        // The address is checked first, so when both fields are empty only the address gets the
        // error and the focus.
        if (TextUtils.isEmpty(serviceAddr)) {
            setEditError(R.id.editServiceAddr, "请输入正确的webservice地址！");
        }
        else if (TextUtils.isEmpty(servicePort)) {
            setEditError(R.id.editServicePort, "请输入正确的webservice端口！");
        }
        else
        {
            isOk = true;
        }
        return isOk;
    }

    private void setEditError(int id,String error)
    {
        EditText editText = (EditText) findViewById(id);
        // The error text is wrapped in a blue font tag and passed through Html.fromHtml, then the
        // field takes focus.
        editText.setError(Html.fromHtml("<font color='blue'>" + error + "</font>"));
        editText.requestFocus();
    }
}
