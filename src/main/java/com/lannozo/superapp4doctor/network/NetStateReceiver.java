/*
 * Turns each connectivity broadcast into one boolean signal: it asks ConnectivityManager for the
 * mobile and Wi-Fi network info and reports true when at least one is connected, false otherwise.
 * The listener is set separately and may be null, in which case broadcasts are still examined but
 * nothing is reported.
 */
package com.lannozo.superapp4doctor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStateReceiver extends BroadcastReceiver{

	OnNetStateListener mListener;

	public interface OnNetStateListener {
		public void onNetworkChanged(boolean isAvailable);
	}

	public void setNetStateListener(OnNetStateListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no ConnectivityManager the listener is not called at all, not even with false.
		if (connectivityManager != null) {
			NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// devices without a mobile or wifi radio return null here
			if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
				// Either branch checks for a listener, so a receiver registered before
				// setNetStateListener drops those broadcasts.
				if (mListener != null) {
					mListener.onNetworkChanged(false);
				}
			} else {
				if (mListener != null) {
					mListener.onNetworkChanged(true);
				}
			}
		}	
	}
}
