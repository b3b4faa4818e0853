/*
 * Reduces connectivity to two states, read live on each call: NET_NONE when there is no active
 * network and NET_OTHERS otherwise.
 */
package com.welvidex.gopharstore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStatus {

	public static final int NET_NONE = 0;
	public static final int NET_OTHERS = 5;

	final ConnectivityManager connectivityManager;

	public NetStatus(Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public int getNetType() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A non-null active network counts as NET_OTHERS even while it is still connecting.
		if (networkInfo == null) {
			return NET_NONE;
		} else {
			return NET_OTHERS;
		}
	}
}
