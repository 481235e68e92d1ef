/*
 * Date helpers that make a name stamped to the second and compare two date strings in a shared
 * pattern. Both use the Constant.LOCAL locale.
 */
package org.peltevia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.peltevia.Constant;

public class DateUtil {

  public static String getSimpleDateString(String prefix, String suffix) {
    // A null prefix or suffix becomes empty, and the time is formatted as 14 digits, down to
    // seconds.
    Date curDate = java.util.Calendar.getInstance(Constant.LOCAL).getTime();
    if (prefix == null)
      prefix = "";
    if (suffix == null)
      suffix = "";
    return prefix
        + new SimpleDateFormat("yyyyMMddHHmmss", Constant.LOCAL)
            .format(curDate) + suffix;
  }

  /**
   * 比較日期，如果dateA>dateB，1 dateA=dateB，0 dateA<dateB, -1
   * 
   * @param dateA
   * @param dateB
   * @param format
   *          ， 格式
   * @return 如果dateA>dateB，1 dateA=dateB，0 dateA<dateB, -1
   */
  public static int compare(String dateA, String dateB, final String format)
      throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat(format, Constant.LOCAL);
    // Both strings must match the same format, otherwise a ParseException is thrown. Fields the
    // format leaves out take their defaults, so with "yyyy-MM" both dates fall on day 1.
    Date a = sdf.parse(dateA);
    Date b = sdf.parse(dateB);

    Calendar cA = Calendar.getInstance();
    cA.setTime(a);

    Calendar cB = Calendar.getInstance();
    cB.setTime(b);

    // Calendar.compareTo compares the millisecond instants and returns 1, 0 or -1.
    return cA.compareTo(cB);
  }
}
