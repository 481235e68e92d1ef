/*
 * Static helpers: one builds a JSON string identifying the device, one reformats a compact
 * timestamp string, and one dismisses a support-library dialog fragment only when it is attached.
 */
package org.peltevia.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

public final class CommonUtils {

    /**
     * The JSON holds "mac" and "device_id"; device_id is the telephony device ID, else the Wi-Fi
     * MAC, else the Android ID. Any exception is printed and yields null.
     */
    public static String buildDeviceInfo(Context context) {
        String deviceInfo = null;
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);


            // fall back to the MAC address, then to the Android ID
            if (TextUtils.isEmpty(imei)) {
                imei = mac;
            }

            json.put("device_id", TextUtils.isEmpty(imei) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : imei);

            deviceInfo = json.toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return deviceInfo;
    }

    /**
     * Reads fixed positions: characters 2–3 as a two-digit year, 4–5 month, 6–7 day, 8–9 hour,
     * 10–11 minute; input shorter than 12 characters throws inside the try, and the input is
     * returned unchanged.
     */
    public static final String formatDateTime(String dateTime) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(dateTime.substring(2, 4));
            sb.append("年");
            sb.append(dateTime.substring(4, 6));
            sb.append("月");
            sb.append(dateTime.substring(6, 8));
            sb.append("日");
            sb.append(" ");
            sb.append(dateTime.substring(8, 10));
            sb.append(":");
            sb.append(dateTime.substring(10, 12));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return dateTime;
        }
    }

    public static void dismissIfShowing(android.support.v4.app.DialogFragment dialog) {
        // isAdded skips fragments that are not attached; allowing state loss lets dismissal
        // proceed even after the host has saved its state.
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
