package com.rallemex.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
  /**
   * Splits text at each separator. Without keepEmpty, the empty parts, as between two separators in a
   * row or after a closing one, are left out.
   */
  public static String[] split (String text, char separator, boolean keepEmpty) {
    List parts = new ArrayList();
    int start = 0;
    // Runs one past the end so that the last part is closed without a separator; "a;;b" gives [a,
    // b], or [a, "", b] with keepEmpty.
    for (int i = 0; i <= text.length(); ++i) {
      if (i == text.length() || text.charAt(i) == separator) {
        if (keepEmpty || i > start) {
          parts.add(text.substring(start, i));
        }
        start = i + 1;
      }
    }
    return (String[])parts.toArray(new String[parts.size()]);
  }

  /**
   * Parses a decimal integer, or gives defaultValue for text that is not one.
   */
  public static int toInt (String text, int defaultValue) {
    try {
      // Surrounding blanks are allowed: " 42 " gives 42. Null text throws, since only
      // NumberFormatException is caught.
      return Integer.parseInt(text.trim());
    }
    catch (NumberFormatException ex) {
      return defaultValue;
    }
  }
}
