/*
 * Reports network state from the platform connectivity and telephony services, mostly for native
 * code. getNetworkType sorts the active connection into the NetType enum. The other methods are
 * built on that result: an ordinal for native code, a cellular yes or no, and a short name for a
 * URL parameter. The constructor fetches both system services once and keeps them for later calls.
 */
package com.solvarex.ajlive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

class NetMgr
{
	/**
	 * Native code receives these values as ordinals through getNetworkTypeAsInt, and
	 * isConnectedThroughCellular tests an ordinal range, so the order of the constants fixes both
	 * results.
	 */
	public enum NetType
	{
		NET_TYPE_UNKNOWN,
	    NET_TYPE_1G,	// GSM
	    NET_TYPE_2G,	// GPRS
	    NET_TYPE_2G5,	// EDGE
	    NET_TYPE_3G,	// UMTS
	    NET_TYPE_3G5,	// HSPA
	    NET_TYPE_WIFI
	};
	
    private ConnectivityManager connMgr = null;
    private TelephonyManager telMgr = null;

    private NetMgr(Appli appli, long appref)
    {
        connMgr = (ConnectivityManager) appli.getSystemService(Context.CONNECTIVITY_SERVICE);
        telMgr = (TelephonyManager) appli.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // Called by native
    @SuppressWarnings("unused")
	boolean isConnected()
    {
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        // No active network, or one not yet connected, counts as disconnected.
        if (netInfo != null && netInfo.isConnected())
            return true;

        return false;
    }

    // Called by native
    @SuppressWarnings("unused")
	int getNetworkTypeAsInt()
    {
        return getNetworkType().ordinal();
    }

    NetType getNetworkType()
    {
    	NetType result = NetType.NET_TYPE_UNKNOWN;

        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected())
        {
            int type = netInfo.getType();

            if (type == ConnectivityManager.TYPE_WIFI)
                result = NetType.NET_TYPE_WIFI;
            else if (type == ConnectivityManager.TYPE_MOBILE && telMgr != null)
            {
                switch (telMgr.getNetworkType())
                {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        result = NetType.NET_TYPE_2G5;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        result = NetType.NET_TYPE_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        result = NetType.NET_TYPE_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        result = NetType.NET_TYPE_3G5;
                        break;
               }
            }
        }

        return result;
    }

    boolean isConnectedThroughCellular()
    {
        if (!isConnected())
        	return false;

        int nettype = getNetworkTypeAsInt();

        // Cellular means an ordinal from NET_TYPE_1G through NET_TYPE_3G5, that is 1 to 5; UNKNOWN
        // (0) and WIFI (6) fall outside, so a mobile link of an unlisted type yields false.
        return (NetType.NET_TYPE_1G.ordinal() <= nettype && nettype <= NetType.NET_TYPE_3G5.ordinal());
    }

	// Called by native
    @SuppressWarnings("unused")
	String getNetworkTypeAsUrlParam()
    {
        String result = null;

        // NET_TYPE_UNKNOWN has no case, so the result for it is null.
        switch (getNetworkType())
        {
	        case NET_TYPE_WIFI:
	        	result = "wifi";
	        	break;
	        case NET_TYPE_1G:
	        	result = "gsm";
	        	break;
	        case NET_TYPE_2G:
	        	result = "gprs";
	        	break;
	        case NET_TYPE_2G5:
	        	result = "edge";
	        	break;
	        case NET_TYPE_3G:
	        	result = "3g";
	        	break;
	        case NET_TYPE_3G5:
	        	result = "hsdpa";
	        	break;
        }

        return result;
    }
}
