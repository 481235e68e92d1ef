/*
 * Builds a JSON string that identifies the device, with a "mac" field read from a network
 * interface address file and a "device_id" field chosen by fallback. hasPermission gates the
 * telephony device id on the phone-state permission and checks that grant differently before and
 * after Android M. Any Exception while assembling the data makes getDeviceInfo return null instead
 * of JSON.
 */
package org.peltevia.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class DeviceInfo {

    public static String getDeviceInfo(Context context) {

        try {

            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // device_id stays null when READ_PHONE_STATE is not granted, so the fallbacks below
            // decide the value.
            String device_id = null;

            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                device_id = tm.getDeviceId();
            }

            String mac = null;
            Reader addressReader;
            // The wlan0 address file is tried first, then the eth0 one.
            try {
                addressReader = new FileReader("/sys/class/net/wlan0/address");
            } catch (FileNotFoundException e) {
                try {
                    addressReader = new FileReader("/sys/class/net/eth0/address");
                } catch (FileNotFoundException e2) {
                    // If eth0 cannot be opened either, an empty reader leaves mac null, so
                    // ANDROID_ID is used below.
                    addressReader = new StringReader("");
                }
            }

            BufferedReader in = null;

            try {
                in = new BufferedReader(addressReader, 1024);
                // Only the first line is kept; an empty reader gives null.
                mac = in.readLine();
            } catch (IOException e) {
                // 读取失败时 mac 为 null
            } finally {
                try {
                    addressReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            // org.json removes a key that is put with a null value, so when no address was read
            // the output has no "mac" field.
            json.put("mac", mac);
            // The fallback order is telephony id, then MAC, then ANDROID_ID; TextUtils.isEmpty
            // treats null and an empty string alike, so both fall through to the next source.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static boolean hasPermission(Context context, String permission) {

        // From M on, permissions can be revoked at runtime, so the app's own grant state is
        // checked through Context.checkSelfPermission, called by reflection; any reflection
        // failure counts as not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = false;
            try {
                // 通过反射调用 checkSelfPermission
                Class<?> clazz = Class
                        .forName("android.content.Context");
                Method method = clazz.getMethod("checkSelfPermission",
                        String.class);
                int state = (Integer) method.invoke(context, permission);
                if (state == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                }
            } catch (Exception e) {
                granted = false;
            }
            return granted;
        } else {
            // Before M, permissions are granted at install, so PackageManager is asked about this
            // app's own package.
            PackageManager pm = context.getPackageManager();

            return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
    }

}
