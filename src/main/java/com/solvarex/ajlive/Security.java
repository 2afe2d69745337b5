/*
 * Collects device and locale details through the held application: a device identifier, a model
 * name, a language tag and an install id that is always 0. Each getter reads platform state when
 * called and caches nothing.
 */
package com.solvarex.ajlive;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class Security { 
	
	private Appli application;

	private Security(Appli app) {
		application = app;
	}
	
	String getImei() {
		TelephonyManager telMgr = (TelephonyManager)
				application.getSystemService(Context.TELEPHONY_SERVICE);
		
		String imei = telMgr.getDeviceId();
		
		// With no telephony id, the Wi-Fi MAC is used instead; if that is also missing, the result
		// is "" rather than null.
		if (imei == null) {
			WifiManager wifiMgr = (WifiManager)
					application.getSystemService(Context.WIFI_SERVICE);
			
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			
			if (wifiInfo != null) {
				String wifiMac = wifiInfo.getMacAddress();
				if (wifiMac != null) {
					imei = wifiMac;
				}
				else {
					imei = "";
				}
			}
			else {
				imei = "";
			}
		}
		
		return imei;
	}
	
	int getInstId() {
		return 0;
	}
	
	/**
	 * Returns the first non-empty value of MODEL, PRODUCT and DEVICE, or "" if all are empty.
	 */
	String getModelName() {
		return
				!TextUtils.isEmpty(android.os.Build.MODEL)
				? android.os.Build.MODEL
				: !TextUtils.isEmpty(android.os.Build.PRODUCT)
				? android.os.Build.PRODUCT
				: !TextUtils.isEmpty(android.os.Build.DEVICE)
				? android.os.Build.DEVICE
				: "";
	}
	
	String getLanguage() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		// Language "en" with country "US" gives "en_US"; an empty country gives just "en".
		return TextUtils.isEmpty(country) ? lang : lang + "_" + country;
	}
}
