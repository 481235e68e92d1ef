/*
 * Builds a name from a prefix, the current time as yyyyMMddHHmmss digits, and an extension.
 */
package org.peltevia.timestamp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.peltevia.AppConstants;

/**
 * 时间戳工具类
 */
public final class TimestampUtils {
    /** 在前缀与后缀之间插入当前时间戳 */
    public static String appendTimestamp(String path, String ext) {
        Calendar calendar = Calendar.getInstance(AppConstants.defaultLocale);
        Date date = calendar.getTime();

        // A null prefix becomes empty, so the result then starts with the digits.
        if (path == null) path = "";

        // A new formatter is made on each call, so no instance is shared between threads.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMddHHmmss", AppConstants.defaultLocale);
        return path + dateFmt.format(date) + ext;
    }
}
