package org.eclipse.swt.internal.win32;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import windows.Registry;

/**
 * Stand-in for SWT's Win32 binding, which cannot load off Windows: the registry reads that API calls,
 * on the registry stand-in windows.Registry, and ExpandEnvironmentStrings. Unicode only: IsUnicode is
 * true and IsWinCE false.
 */
public class OS {
  public static final boolean IsUnicode = true;
  public static final boolean IsWinCE = false;

  public static final int HKEY_CLASSES_ROOT = Registry.HKEY_CLASSES_ROOT;
  public static final int KEY_QUERY_VALUE = 0x0001;
  public static final int KEY_READ = 0x20019;
  public static final int ERROR_NO_MORE_ITEMS = Registry.ERROR_NO_MORE_ITEMS;

  private static String text (TCHAR string) {
    return Registry.text(string == null ? null : string.chars);
  }

  public static final int RegOpenKeyEx (int hKey, TCHAR lpSubKey, int ulOptions, int samDesired, int[] phkResult) {
    // ulOptions and samDesired are ignored here; Windows checks the requested access.
    return Registry.open(hKey, text(lpSubKey), false, phkResult, null);
  }

  public static final int RegQueryValueEx (int hKey, TCHAR lpValueName, int lpReserved, int[] lpType, TCHAR lpData, int[] lpcbData) {
    // lpType is never written here, whereas Windows reports the value's type in it.
    return Registry.query(hKey, text(lpValueName), lpData == null ? null : lpData.chars, lpcbData);
  }

  public static final int RegEnumKeyEx (int hKey, int dwIndex, TCHAR lpName, int[] lpcName, int[] lpReserved, TCHAR lpClass, int[] lpcClass, int[] lpftLastWriteTime) {
    return Registry.enumKey(hKey, dwIndex, lpName.chars, lpcName);
  }

  public static final int RegCloseKey (int hKey) {
    return Registry.close(hKey);
  }

  /**
   * Replaces each %NAME% that names an environment variable with its value, and returns the size of
   * the result in characters with its NUL; lpDst gets the result only when nSize holds it.
   */
  public static final int ExpandEnvironmentStrings (TCHAR lpSrc, TCHAR lpDst, int nSize) {
    Matcher matcher = Pattern.compile("%([^%]+)%").matcher(text(lpSrc));
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String value = System.getenv(matcher.group(1));
      matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    matcher.appendTail(result);
    if (lpDst != null && nSize > result.length()) {
      result.getChars(0, result.length(), lpDst.chars, 0);
      lpDst.chars[result.length()] = 0;
    }
    return result.length() + 1;
  }
}
