/*
 * Builds image spans and works out scaled image sizes. getSpannableString picks the span's text
 * from the requested type and covers that text with a MetricsImageSpan, so the drawable stands in
 * for the whole text. calScaledSize fits a source size to a requested width, height or both while
 * keeping the aspect ratio. It then replaces results that are far too large or too small with a
 * square of the larger requested side.
 */
package org.peltevia.handwrite.utils;

import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;

import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.span.MetricsImageSpan;
import org.peltevia.utils.CommonUtil;

public class ParseUtil {

    private static final String IOS_DEFINED_CHAR = "p";

    /**
     * 获得SpannableString
     * @param spannableType SpannableString的类型
     * @param drawable 图片
     * @param xmlStr xml字符串
     * @param fm 行高相关（可选，可传null）
     */
    public static SpannableString getSpannableString(AGestureParseTask.SpanStrType spannableType, Drawable drawable, String xmlStr, Paint.FontMetricsInt fm) {
        SpannableString ss;
        // Every branch spans from 0 to ss.length() with SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at
        // either edge is not taken into the image span.
        switch (spannableType) {
            // 时间戳
            case TIMESTAMP: {
                ss = new SpannableString(CommonUtil.getTimeBasedStr("svg-", ".svg"));
                ss.setSpan(new MetricsImageSpan(drawable, fm), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
            // xmlStr
            case XMLSTR: {
                ss = new SpannableString(xmlStr);
                ss.setSpan(new MetricsImageSpan(drawable, fm), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
            // 约定性字符 可变
            case P:
            default: {
                ss = new SpannableString(IOS_DEFINED_CHAR);
                ss.setSpan(new MetricsImageSpan(drawable, fm), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }


    public static RectF calScaledSize(Float originWidth, Float originHeight, Float reqWidth, Float reqHeight) {
        Float scaledWidth = originWidth;
        Float scaledHeight = originHeight;
        // 计算图片的大小

        // 目标分辨率较大的边给定，则以此为基准进行原比例缩放
        // 只有高的
        if (reqWidth == 0 && reqHeight > 0) {
            // With only a height given, the width follows the ratio. For example, origin 200x50
            // and reqHeight 100 give a width of 100 / 50 * 200 = 400.
            scaledWidth = reqHeight / originHeight * originWidth;
            scaledHeight = reqHeight;
        }
        // 只有宽的
        else if (reqWidth > 0 && reqHeight == 0) {
            scaledHeight = reqWidth / originWidth * originHeight;
            scaledWidth = reqWidth;
        }
        // 有宽又有高的
        else if (reqWidth > 0 && reqHeight > 0) {
            float wRadio = originWidth / reqWidth;
            float hRadio = originHeight / reqHeight;
            // The side with the larger ratio fixes the scale. Origin 200x50 into 100x100 gives
            // wRadio 2 and hRadio 0.5, so the width becomes 100 and the height 50 / 2 = 25.
            if (wRadio > hRadio) {
                scaledHeight = originHeight / wRadio;
                scaledWidth = reqWidth;
            } else {
                scaledWidth = originWidth / hRadio;
                scaledHeight = reqHeight;
            }
        }
        else if (reqWidth == 0 && reqHeight == 0) {
        }

        // 给定一个范围 如果超过既定范围，则统一处理为maxLen（给定的边长）
        float maxLen = Math.max(reqWidth, reqHeight);

        // The allowed range runs from half to five times the larger requested side. When both
        // requested sides are 0, the range collapses to 0 and any positive size is clamped to 0x0.
        float allowedMaxLen = maxLen * 5;
        float allowedMinlen = maxLen / 2;
        if (scaledWidth > allowedMaxLen || scaledHeight > allowedMaxLen
                || scaledWidth < allowedMinlen || scaledHeight < allowedMinlen) {
            // Continuing the 200x50 into 100x100 case, a height of 25 is below 50, so the result
            // becomes 100x100.
            scaledWidth = scaledHeight = maxLen;
        }
        return new RectF(0, 0, scaledWidth, scaledHeight);
    }
}
