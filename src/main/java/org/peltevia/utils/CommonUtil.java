/*
 * Static Android and string helpers with no shared state. They close streams, strip a character
 * from both ends of a string, and show, hide or set the behaviour of the soft keyboard. They also
 * build names stamped with the time, release drawables from a tree of views, and swap slash
 * directions. The two getTimeBasedStr overloads and the no-argument getDefaultFormatTime all end
 * in getDefaultFormatTime(Long).
 */
package org.peltevia.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Closeable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * commen util for some operation.
 */
public class CommonUtil {

  public static void closeQuitely(Closeable... closeable) {
    // A null array and null elements are skipped. A RuntimeException is rethrown at once, so later
    // closeables stay open, while checked exceptions are swallowed and closing moves on.
    if (null != closeable) {
      for (Closeable c : closeable) {
        if (null != c) {
          try {
            c.close();
          } catch (RuntimeException e) {
            throw e;
          } catch (Exception e) {
            // nothing！
          }
        }
      }
    }
  }

  /**
   * str must be non-null. For example, "--ab-" with '-' gives st 2 and len 4, so the result is
   * "ab". A string made only of ig returns "". If nothing is stripped, the same instance is
   * returned.
   */
  public static String trim(String str, char ig) {
    char[] val = str.toCharArray();

    int st = 0;
    int len = val.length;
    while ((st < len) && (val[st] == ig)) {
      st++;
    }
    while ((st < len) && (val[len - 1] == ig)) {
      len--;
    }
    return ((st > 0) || (len < val.length)) ? str.substring(st, len) : str;
  }

  /**
   * 設置軟鍵盤彈出時平移窗口內容
   * 
   * @param act
   *          需要调整的Activity
   * @param state
   *          无用
   */
  public static void setSoftKeyboardState(Activity act, int state) {
    // The given mode replaces the window's whole soft input mode, whatever state is passed.
    act.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  /**
   * 顯示/隱藏軟鍵盤
   * 
   * @param tv
   *          当前使用軟鍵盤的view
   * @param on
   *          true=顯示,false=隱藏
   */
  public static void toggleSoftKeyBoard(TextView tv, boolean on) {
    InputMethodManager imm = (InputMethodManager) tv.getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);

    if (on) {
      imm.showSoftInput(tv, 0);
    } else {
      // Hiding goes through the view's window token rather than the view itself.
      imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
    }
  }

  /**
   * 使用當然時間，獲得字符串名字，等於 getTimeBasedStr(prix,surffix,System.currentTimeMillis())
   * 
   * @param prefix
   *          前綴
   * @param suffix
   *          後綴
   * @return 名字
   * @see #getTimeBasedStr(String, String, Long)
   */
  public static final String getTimeBasedStr(String prefix, String suffix) {
    return getTimeBasedStr(prefix, suffix, System.currentTimeMillis());
  }

  /**
   * 根據時間生成名字，格式為<prefix><date-varible|yyyyMMddHHmmssSSS><surffix>
   * 
   * @param prefix
   *          前綴
   * @param suffix
   *          後級
   * @param timestamp
   *          用於生成name的時間戳
   * @return 名字
   * @see #getDefaultFormatTime()
   */
  public static final String getTimeBasedStr(String prefix, String suffix,
      Long timestamp) {
    // A null prefix or suffix is concatenated as the text "null".
    return prefix + getDefaultFormatTime(timestamp) + suffix;
  }

  /**
   * 獲取預設的時間格式化結果,格式為yyyyMMddHHmmssSSS
   * 
   * @return yyyyMMddHHmmssSSS格式的時間字符串
   * @see #getTimeBasedStr(String, String, Long)
   */
  public static final String getDefaultFormatTime() {
    return getDefaultFormatTime(System.currentTimeMillis());
  }

  /**
   * 獲取預設的時間格式化結果,格式為yyyyMMddHHmmssSSS
   * 
   * @param timestamp
   *          時間戳
   * @return yyyyMMddHHmmssSSS格式的時間字符串
   * @see #getTimeBasedStr(String, String, Long)
   */
  public static final String getDefaultFormatTime(Long timestamp) {
    // A new formatter is built on each call, using the default locale and time zone. The pattern
    // gives 17 digits, down to milliseconds. A null timestamp fails when it is unboxed for Date.
    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS",
        Locale.getDefault());
    return df.format(new Date(timestamp));
  }

  public static final void releaseResource(View... view) {
    if (view != null) {
      for (View v : view) {
        unbindDrawables(v);
      }
    }
  }

  public static final void unbindDrawables(View view) {
    if (null != view) {
      if (view.getBackground() != null) {

        // The callback is cleared so the drawable no longer refers back to the view, and then the
        // background is removed.
        view.getBackground().setCallback(null);

        view.setBackgroundDrawable(null);
      }
      if (view instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup) view;

        int size = vg.getChildCount();
        for (int i = 0; i < size; i++) {
          // Children are handled before removeAllViews so that every descendant is released.
          unbindDrawables(vg.getChildAt(i));
        }

        // AdapterView does not support removeAllViews and throws, so its children are released but
        // left attached.
        if (!(vg instanceof AdapterView)) {
          vg.removeAllViews();
        }
      } else if (view instanceof ImageView) {
        ImageView iv = (ImageView) view;
        iv.setImageDrawable(null);
      }
    }
  }

  /**
   * 將 '\'轉換為'/'
   * 
   * @param str
   *          源字符串
   * @return 返回将 '\'轉換為'/'的字符串
   */
  public static String toLeftSlash(String str) {
    // In the Java string "\\\\" is the regex \\, which matches one backslash. "a\b" becomes "a/b".
    return str.replaceAll("\\\\", "/");
  }

  public static String toRightSlash(String str) {
    // In a replacement string a backslash escapes the next character, so "\\\\" inserts one
    // backslash. "a/b" becomes "a\b".
    return str.replaceAll("/", "\\\\");
  }
}
