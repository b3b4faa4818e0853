/*
 * Persists the account name and the logged-in user in private SharedPreferences named by the
 * class's toString. The constructor loads both at once. Setters change only memory until save()
 * writes them, with the user stored as JSON.
 */
package com.welvidex.gopharstore.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welvidex.appclient.store.StoreUserInfo;

import org.json.JSONObject;

public class LoginInfo {
	private Context context;
	private String account;
	private StoreUserInfo userInfo;

	public LoginInfo(Context context) {
		super();
		this.context = context;

		load();
	}

	public StoreUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(StoreUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public synchronized String getAccount() {
		return account;
	}

	public synchronized void setAccount(String account) {
		this.account = account;
	}

	private void load() {

		SharedPreferences preferences = context.getSharedPreferences(
				getClass().toString(), Context.MODE_PRIVATE);
		account = preferences.getString("account", "");
		String strUserInfo = preferences.getString("userInfo", "");
		// A missing key yields the empty default, meaning no user is stored.
		if (TextUtils.isEmpty(strUserInfo)) {
			userInfo = null;
		} else {
			userInfo = new StoreUserInfo();
			try {
				// If parsing throws, the error is printed and userInfo stays as the object created
				// just above.
				userInfo.deserialize(new JSONObject(strUserInfo));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void save() {
		SharedPreferences preferences = context.getSharedPreferences(
				getClass().toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("account", account);
		if (userInfo == null) {
			// Removing the key makes the next load return a null user.
			edit.remove("userInfo");
		} else {
			// 序列化
			JSONObject jsonObject = new JSONObject();
			userInfo.serialize(jsonObject);
			edit.putString("userInfo", jsonObject.toString());
		}
		// commit writes synchronously before returning.
		edit.commit();
	}

	/**
	 * 清除UserInfo的缓存
	 */
	public void clear() {
		SharedPreferences preferences = context.getSharedPreferences(
				getClass().toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		// Removes only the stored user; the account and the in-memory userInfo are kept, so a
		// later save writes the user back if it is still set.
		edit.remove("userInfo");
		edit.commit();
	}
}
