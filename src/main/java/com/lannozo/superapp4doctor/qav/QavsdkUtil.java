/*
 * Classifies the device's active network for the AV call code into the NETTYPE_ codes.
 * getNetWorkType asks ConnectivityManager for the active network. For a mobile link it hands the
 * TelephonyManager subtype to getMobileType, which maps it to a generation.
 */
package com.lannozo.superapp4doctor.qav;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Helpers for the AV call code.
 */
public class QavsdkUtil {
    /** No usable network. */
    public static final int NETTYPE_NONE = 0;
    /**
     * The mobile codes 2 to 4 equal their generation number.
     */
    public static final int NETTYPE_WIFI = 1;
    public static final int NETTYPE_2G = 2;
    public static final int NETTYPE_3G = 3;
    public static final int NETTYPE_4G = 4;
    /** Connected, but neither Wi-Fi nor a known mobile generation (e.g. ethernet). */
    public static final int NETTYPE_OTHER = 5;

    /**
     * The kind of the active network as one of the NETTYPE_ constants, from ConnectivityManager:
     * NETTYPE_NONE when nothing is connected, mobile networks by generation of their subtype.
     */
    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no network rather than failing.
        if (cm == null) {
            return NETTYPE_NONE;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, gives NETTYPE_NONE.
        if (info == null || !info.isConnected()) {
            return NETTYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETTYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // For example, an HSPA link reports TYPE_MOBILE with subtype NETWORK_TYPE_HSPA,
                // which getMobileType turns into NETTYPE_3G.
                return getMobileType(info.getSubtype());
            default:
                return NETTYPE_OTHER;
        }
    }

    private static int getMobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETTYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NETTYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETTYPE_4G;
            // Unlisted subtypes, including NETWORK_TYPE_UNKNOWN, give NETTYPE_OTHER; the link is
            // connected, so it is not NETTYPE_NONE.
            default:
                return NETTYPE_OTHER;
        }
    }
}
