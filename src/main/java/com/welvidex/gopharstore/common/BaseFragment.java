/*
 * Fragment counterpart of the activity base: it keeps the host activity as its context for toasts
 * and reaches the shared client, login record, config and network status through the host's
 * application object. It does no startup gating or login flow of its own.
 */
package com.welvidex.gopharstore.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.welvidex.appclient.StoreAppClient;
import com.welvidex.appclient.message.StoreMessageClient;

public class BaseFragment extends Fragment {
	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept from attach and used only as the context for toasts.
		this.mContext = activity;
	}

	public boolean isLogin() {
		// Same rule as the activity base: a stored user with a non-empty token id.
		return getLoginInfo().getUserInfo() != null
				&& !TextUtils.isEmpty(getLoginInfo().getUserInfo().getTokenId());
	}

	protected void onLogin() {
	}

	public void toastShortInfo(String value) {
		Toast.makeText(mContext, value, Toast.LENGTH_SHORT).show();
	}

	public void toastLongInfo(String value) {
		Toast.makeText(mContext, value, Toast.LENGTH_LONG).show();
	}

	public GopharStoreApplication getGopharStoreApplication() {
		// Relies on getActivity(), so calling this before attach or after detach gets null and
		// throws.
		return (GopharStoreApplication) getActivity()
				.getApplication();
	}

	public StoreAppClient getStoreAppClient() {
		return getGopharStoreApplication().getStoreAppClient();
	}

	public LoginInfo getLoginInfo() {
		return getGopharStoreApplication().getLoginInfo();
	}

	public NetConfig getNetConfig() {
		return getGopharStoreApplication().getNetConfig();
	}

	public boolean isInitialized() {
		return getGopharStoreApplication().isInitialized();
	}

	public NetStatus getNetStatus() {
		return getGopharStoreApplication().getNetStatus();
	}

	public StoreMessageClient getMessageClient() {
		return getGopharStoreApplication().getMessageClient();
	}

}
