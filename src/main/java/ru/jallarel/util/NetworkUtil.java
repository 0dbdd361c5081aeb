/*
 * Reports connectivity by scanning every network the ConnectivityManager lists, treating
 * CONNECTING the same as CONNECTED.
 */
package ru.jallarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/**
	 * Returns true as soon as any listed network is connected or connecting. An empty list gives
	 * false.
	 */
	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager conMgr  = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
		boolean isOnline=false;
		for (NetworkInfo ni: netInfo) {
			if ( (ni.getState()==NetworkInfo.State.CONNECTED) || (ni.getState()==NetworkInfo.State.CONNECTING) ) {
				isOnline=true;
				break;
			}
		}
		return isOnline;
	}

	/**
	 * Runs the same scan, but only Ethernet and Wi-Fi entries count, so a connected mobile network
	 * alone yields false.
	 */
	public static boolean isFastNetworkConnected(Context ctx) {
		ConnectivityManager conMgr  = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
		boolean isOnline=false;
		for (NetworkInfo ni: netInfo) {
			int type = ni.getType();
			if ((type==ConnectivityManager.TYPE_ETHERNET) || (type==ConnectivityManager.TYPE_WIFI))
				if (ni.getState()==NetworkInfo.State.CONNECTED || ni.getState()==NetworkInfo.State.CONNECTING) {
					isOnline=true; 
					break;
				}
			}
		return isOnline;
		}
}
