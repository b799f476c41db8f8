package org.eclipse.swt.internal.win32;

/**
 * Stand-in for SWT's Win32 TCHAR, which cannot load off Windows: the Unicode form only (sizeof 2), a
 * buffer of UTF-16 characters that a NUL may end. Only the members that API calls.
 */
public class TCHAR {
  public static final int sizeof = 2;

  public char[] chars;
  public byte[] bytes;

  public TCHAR (int codePage, int length) {
    chars = new char[length];
  }

  public TCHAR (int codePage, String string, boolean terminate) {
    this(codePage, string.length() + (terminate ? 1 : 0));
    string.getChars(0, string.length(), chars, 0);
  }

  public int length () {
    return chars.length;
  }

  public int strlen () {
    int length = 0;
    while (length < chars.length && chars[length] != 0) {
      ++length;
    }
    return length;
  }

  public int tcharAt (int index) {
    return chars[index];
  }

  public String toString (int start, int length) {
    return new String(chars, start, length);
  }
}
