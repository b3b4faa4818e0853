/*
 * Wait dialog showing a fixed "please wait" message, which the back key can dismiss and a touch
 * outside cannot.
 */
package com.welvidex.gopharstore.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 可取消的等待对话框
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
		setMessage("请稍候...");
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}
}
