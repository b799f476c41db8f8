/*
 * Wraps Windows registry calls under HKEY_CLASSES_ROOT to list, read, create and remove
 * associations that point an extension at a type named "rallemex" plus the extension, such as
 * "rallemex.js", and to wait for files through the Lib native library. An extension key names its
 * type in its default value; the type key holds the description, its shell subkey the default
 * verb, shell\<verb>\command the command line and DefaultIcon the icon. createFileAssociation
 * saves an earlier type name in a "rallemex_backup" value so removeFileAssociation can put it
 * back. startup must succeed before waitForFile, since it allocates the buffer that waitForFile
 * reads.
 */
package com.rallemex.ide.internal.win32;

import com.rallemex.ide.internal.IDEPlugin;
import com.rallemex.internal.win32.Lib;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class API {
  /**
   * REG_SZ is the registry string value type, used for every value this class writes.
   */
  private static final int REG_SZ = 1;
  private static final int KEY_WRITE = 0x00020006;
  /**
   * In bytes; startup divides it by TCHAR.sizeof to get a character count.
   */
  private static final int BUFFER_SIZE = 0x2000;

  /**
   * Shared by startup and waitForFile; it stays null until startup succeeds.
   */
  private static TCHAR buffer;

  private static final String OPEN_COMMAND = "open";
  private static final String APP_PREFIX = "rallemex";
  private static final char[] APP_NAME = APP_PREFIX.toCharArray();
  private static final String APP_BACKUP = APP_PREFIX + "_backup";

  /**
   * Null or empty gives null; "js" becomes ".js" and ".js" is returned as is.
   */
  private static final String fixExtension (String ext) {
    if (ext == null || ext.length() == 0) {
      return null;
    }
    if (ext.charAt(0) != '.') {
      return '.' + ext;
    }
    return ext;
  }

  /**
   * True when the type name is "rallemex" followed by a dot and more text, for example "rallemex.js". A
   * bare "rallemex" does not match because it has no dot after the prefix.
   */
  private static final boolean isAppType (TCHAR ext) {
    int length = APP_NAME.length;
    if (ext.strlen() > length && ext.tcharAt(length) == '.') {
      for (int i=0; i<length; ++i) {
        if (ext.tcharAt(i) != APP_NAME[i]) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Reads the default value of a key under HKEY_CLASSES_ROOT, optionally expanding environment
   * variables such as %SystemRoot%.
   */
  private static String getKeyValue (String key, boolean expand) {
    TCHAR name = new TCHAR(0, key, true);

    int[] phkResult = new int[1];
    int result = OS.RegOpenKeyEx(OS.HKEY_CLASSES_ROOT, name, 0, OS.KEY_READ|OS.KEY_QUERY_VALUE, phkResult);
    if (result != 0) {
      return null;
    }

    String value = null;
  
    int[] lpcbData = new int[1];
    // A null buffer asks only for the value size, which comes back in bytes in lpcbData.
    result = OS.RegQueryValueEx(phkResult[0], null, 0, null, (TCHAR)null, lpcbData);
    if (result == 0) {
      // An existing but empty value yields ""; null is returned only when the key cannot be opened
      // or has no default value.
      value = "";

      // Bytes to characters: 24 bytes with a 2-byte TCHAR give 12 characters, the stored
      // terminator included.
      int size = lpcbData[0]/TCHAR.sizeof;
      if (size != 0) {
        TCHAR buffer = new TCHAR(0, size);
        result = OS.RegQueryValueEx(phkResult[0], null, 0, null, buffer, lpcbData);
        if (result == 0) {
            if (!OS.IsWinCE && expand) {
                // Called with a null target it returns the needed size including the terminator,
                // which the -1 below drops.
                size = OS.ExpandEnvironmentStrings(buffer, null, 0);
                if (size != 0) {
                    TCHAR lpDst = new TCHAR(0, size);
                    OS.ExpandEnvironmentStrings(buffer, lpDst, size);
                    value = lpDst.toString(0, Math.max(0, size - 1));
                }
            }
            else {
              // Drops the last character, the terminator stored with the string.
              value = buffer.toString(0, Math.max(0, buffer.length() - 1));
            }
        }
      }
    }
  
    if (phkResult[0] != 0) {
      OS.RegCloseKey(phkResult[0]);
    }

    return value;
  }

  /**
   * Returns false without a monitor id; the buffer is allocated only when the native startup
   * succeeds.
   */
  public static final boolean startup () {
    String monitorId = IDEPlugin.getMonitorId();
    if (monitorId != null && monitorId.length() > 0) {
      TCHAR id = new TCHAR (0, monitorId, true);
      boolean started = OS.IsUnicode ? Lib.startupW(id.chars) : Lib.startupA(id.bytes);
      if (started) {
        buffer = new TCHAR (0, BUFFER_SIZE/TCHAR.sizeof);
      }
      return started;
    }
    return false;
  }

  public static final String waitForFile () {
    if (OS.IsUnicode) {
      // Only the first length characters written by the native call form the file name; null is
      // returned when none is written.
      int length = Lib.waitForFileW(buffer.chars);
      if (length > 0) {
        return buffer.toString(0, length);
      }
    }
    else {
      if (Lib.waitForFileA(buffer.bytes) > 0) {
        ;
      }
    }
    return null;
  }

  /**
   * Reads the extension key's default value, its type name, into a 256-character buffer; null when
   * the key is absent or the query fails.
   */
  public static final String getAppType (String ext) {
    String extension = fixExtension(ext);

    int[] phkResult = new int[1];
    int result = OS.RegOpenKeyEx(OS.HKEY_CLASSES_ROOT, new TCHAR(0, extension, true), 0, OS.KEY_READ|OS.KEY_QUERY_VALUE, phkResult);
    if (result != 0) {
      return null;
    }

    int[] lpcbData = {256};
    TCHAR buffer = new TCHAR(0, lpcbData[0]);
    result = OS.RegQueryValueEx(phkResult[0], null, 0, null, buffer, lpcbData);
    OS.RegCloseKey(phkResult[0]);
    if (result != 0) {
      return null;
    }

    // strlen cuts at the first terminator, so trailing buffer space is not returned.
    return buffer.toString(0, buffer.strlen());
  }

  public static final App getApplication (String ext) {
    String extension = fixExtension(ext);

    TCHAR name = new TCHAR(0, extension, true);
    int[] phkResult = new int[1];
    int result = OS.RegOpenKeyEx(OS.HKEY_CLASSES_ROOT, name, 0, OS.KEY_READ|OS.KEY_QUERY_VALUE, phkResult);
    if (result != 0) {
      return null;
    }
  
    int[] lpcbData = {256};
    TCHAR buffer = new TCHAR(0, lpcbData[0]);
    result = OS.RegQueryValueEx(phkResult[0], null, 0, null, buffer, lpcbData);
    OS.RegCloseKey(phkResult[0]);
    if (result != 0) {
      return null;
    }
  
    String typeName = buffer.toString(0, buffer.strlen());

    // 读取关联类型描述
    String description = getKeyValue(typeName, false);
    if (description == null || description.length() == 0) {
      description = typeName;
    }

    // 读取打开指令
    String commandLine = getKeyValue(typeName + "\\shell", true);
    if (commandLine == null || commandLine.length() == 0) {
      commandLine = OPEN_COMMAND;
    }
    String topic = "\\shell\\" + commandLine + "\\command";
    commandLine = getKeyValue(typeName + topic, true);

    if (commandLine == null || commandLine.length() == 0) {
      return null;
    }
    // 读取图标
    String iconLocation = getKeyValue(typeName + "\\DefaultIcon", true);
    
    App app = new App();
    app.description = description;

    // Example: "C:\ide\launcher.exe" "%1" is cut before the quote that opens "%1" and trimmed to
    // "C:\ide\launcher.exe", whose quotes the block below strips; a command starting with %1 is
    // kept whole.
    int index = commandLine.indexOf("%1");
    if (index > 0) {
      char c = commandLine.charAt(index - 1);
      if (c == '"') {
        --index;
      }
      commandLine = commandLine.substring(0, index);
      commandLine = commandLine.trim();
    }
    // A command that still starts with a quote keeps what stands up to the closing quote, which
    // leaves the bare executable path that the page compares with the launcher. A command that was
    // only the quoted "%1" is empty here.
    if (commandLine.startsWith("\"")) {
      int end = commandLine.indexOf('"', 1);
      commandLine = commandLine.substring(1, end > 0 ? end : commandLine.length());
    }
    app.executor = commandLine;

    // The icon is not read here: MIN_VALUE marks no DefaultIcon and MAX_VALUE marks one, and
    // createFileAssociation writes no icon for either.
    if (iconLocation == null || iconLocation.length() == 0) {
      app.icon = Integer.MIN_VALUE;
    }
    else {
      app.icon = Integer.MAX_VALUE;
    }

    return app;
  }

  /**
   * Enumerates every top-level key by index until ERROR_NO_MORE_ITEMS, keeps names starting with a
   * dot whose default value is a rallemex type, and returns null rather than an empty array when
   * none match.
   */
  public static final String[] getFileAssociations () {
    List assocs = new ArrayList();

    int length = APP_NAME.length;
    int[] typeSize = new int[1];
    int[] hkResult = new int[1];
    TCHAR buffer;
    int[] nameSize = new int[1];

    // Key names longer than this buffer cannot be returned by the enumeration.
    TCHAR name = new TCHAR(0, 1024);
    nameSize[0] = name.length();

    int index;
    for (index = 0; ; ++index) {
      if (OS.RegEnumKeyEx (OS.HKEY_CLASSES_ROOT, index, name, nameSize, null, null, null, null) == OS.ERROR_NO_MORE_ITEMS) {
        break;
      }

      if (nameSize[0] > 0 && name.tcharAt(0) == '.') {
        if (OS.RegOpenKeyEx (OS.HKEY_CLASSES_ROOT, name, 0, OS.KEY_READ|OS.KEY_QUERY_VALUE, hkResult) == 0) {
          if (OS.RegQueryValueEx (hkResult[0], null, 0, null, (TCHAR)null, typeSize) == 0) {
            // The count includes the terminator: "rallemex.js" gives 12 > 8, while values no
            // longer than the prefix are skipped without reading them.
            int count = typeSize[0]/TCHAR.sizeof;
            if (count > length) {
              buffer = new TCHAR(0, count);
              if (OS.RegQueryValueEx (hkResult[0], null, 0, null, buffer, typeSize) == 0) {
                if (isAppType(buffer)) {
                  assocs.add(name.toString(0, nameSize[0]));
                }
              }
            }
          }
          OS.RegCloseKey(hkResult[0]);
        }
      }

      // RegEnumKeyEx overwrites nameSize with the length it returned, so it is reset to the full
      // buffer before the next key.
      nameSize[0] = name.length();
    }

    if (assocs.size() > 0) {
      String[] result = new String[assocs.size()];
      assocs.toArray(result);
      return result;
    }

    return null;
  }

  /**
   * Writes the command, default verb, description, icon and finally the extension's type name,
   * each step only after the previous one succeeded, so a failure leaves the extension still
   * pointing at its old type. Returns false when no launcher is known.
   */
  public static final boolean createFileAssociation (String ext, String desc, int icon) {
    String launcher = IDEPlugin.getLauncher();
    if (launcher == null) {
      return false;
    }

    boolean ok = false;
    int[] hkResult = new int[1];
    int[] lpdwDisposition = new int[1];

    String extension = fixExtension(ext);
    String typeName = APP_PREFIX + extension;
    String topic = typeName + "\\shell\\open\\command";

    // Creating the command key also creates the type and shell keys, which the opens below rely
    // on.
    ok = (RegCreateKeyEx(OS.HKEY_CLASSES_ROOT, new TCHAR(0, topic, true), 0, KEY_WRITE, hkResult, lpdwDisposition) == 0);
    if (ok) {
      // getApplication later parses this form back to the bare launcher path.
      TCHAR value = new TCHAR(0, "\"" + launcher + "\" \"%1\"", true);
      // The TCHAR was built with a terminator, so the byte size includes it.
      ok = (RegSetValueEx(hkResult[0], null, REG_SZ, value, value.length()*TCHAR.sizeof) == 0);
      OS.RegCloseKey(hkResult[0]);
    }

    if (ok) {
      ok = false;
      topic = typeName + "\\shell";
      if (OS.RegOpenKeyEx(OS.HKEY_CLASSES_ROOT, new TCHAR(0, topic, true), 0, KEY_WRITE, hkResult) == 0) {
        TCHAR value = new TCHAR(0, OPEN_COMMAND, true);
        ok = (RegSetValueEx(hkResult[0], null, REG_SZ, value, value.length()*TCHAR.sizeof) == 0);
        OS.RegCloseKey(hkResult[0]);
      }
    }

    // With no description the type key's default value is left as it was.
    if (ok && desc != null && desc.length() > 0) {
      ok = false;
      if (OS.RegOpenKeyEx(OS.HKEY_CLASSES_ROOT, new TCHAR(0, typeName, true), 0, KEY_WRITE, hkResult) == 0) {
        TCHAR value = new TCHAR (0, desc, true);
        ok = (RegSetValueEx(hkResult[0], null, REG_SZ, value, value.length()*TCHAR.sizeof) == 0);
        OS.RegCloseKey(hkResult[0]);
      }
    }

    if (ok && !(icon == Integer.MIN_VALUE || icon == Integer.MAX_VALUE)) {
      ok = false;
      topic = typeName + "\\DefaultIcon";
      if (RegCreateKeyEx(OS.HKEY_CLASSES_ROOT, new TCHAR(0, topic, true), 0, KEY_WRITE, hkResult, lpdwDisposition) == 0) {
        // The icon value is the quoted launcher path, a comma and the icon index, for example
        // "C:\ide\launcher.exe",3.
        TCHAR value = new TCHAR (0, "\"" + launcher + "\"," + icon, true);
        ok = (RegSetValueEx(hkResult[0], null, REG_SZ, value, value.length()*TCHAR.sizeof) == 0);
        OS.RegCloseKey(hkResult[0]);
      }
    }

    if (ok) {
      ok = false;
      // Creates the extension key when it is absent; read access is needed to query its previous
      // type name.
      if (RegCreateKeyEx(OS.HKEY_CLASSES_ROOT, new TCHAR(0, extension, true),
                         0, KEY_WRITE|OS.KEY_QUERY_VALUE|OS.KEY_READ, hkResult, lpdwDisposition) == 0) {
        int[] lpcbData = {256};
        TCHAR buffer = new TCHAR(0, lpcbData[0]);
        int result = OS.RegQueryValueEx(hkResult[0], null, 0, null, buffer, lpcbData);
        if (result == 0 && lpcbData[0] > 0) {
          String value = buffer.toString(0, buffer.strlen());
          // Any previous non-rallemex type name is copied into the "rallemex_backup" value before the
          // default value is overwritten, so removal can restore it. Re-creating an existing rallemex
          // type does not overwrite the backup.
          if (!typeName.equals(value)) {
            // keep the previous type name so it can be restored on removal
            TCHAR backupName = new TCHAR(0, APP_BACKUP, true);
            RegSetValueEx(hkResult[0], backupName, REG_SZ, buffer, lpcbData[0]);
          }
        }

        buffer = new TCHAR(0, typeName, true);
        // Points the extension at the rallemex type; ok reflects only this write, not the backup.
        ok = (RegSetValueEx(hkResult[0], null, REG_SZ, buffer, buffer.length()*TCHAR.sizeof) == 0);

        OS.RegCloseKey(hkResult[0]);
      }
    }

    return ok;
  }

  /**
   * Acts only when the extension currently points at a rallemex type. It restores the backed-up type
   * name if one exists; otherwise it deletes the whole extension key. The rallemex type key itself is
   * left in place.
   */
  public static final boolean removeFileAssociation (String ext) {
    boolean ok = false;

    String extension = fixExtension(ext);
    int[] hkResult = new int[1];
    TCHAR name = new TCHAR(0, extension, true);
    if (OS.RegOpenKeyEx(OS.HKEY_CLASSES_ROOT, name, 0, KEY_WRITE|OS.KEY_QUERY_VALUE|OS.KEY_READ, hkResult) == 0) {
      boolean restored = false;

      int[] lpcbData = {256};
      TCHAR buffer = new TCHAR(0, lpcbData[0]);
      int result = OS.RegQueryValueEx(hkResult[0], null, 0, null, buffer, lpcbData);
      // Any other type name leaves ok false, so performOk stops at an extension not owned by a
      // rallemex type.
      if (result == 0 && isAppType(buffer)) {
        lpcbData[0] = buffer.length();
        name = new TCHAR(0, APP_BACKUP, true);
        result = OS.RegQueryValueEx(hkResult[0], name, 0, null, buffer, lpcbData);
        if (result == 0) {
          if (lpcbData[0] > 0) {
            // A stored backup becomes the default value again, giving the extension back its
            // previous type; the backup value itself stays.
            ok = (RegSetValueEx(hkResult[0], null, REG_SZ, buffer, lpcbData[0]) == 0);
          }
          else {
            // An empty or missing backup means no earlier type existed, so the whole extension key
            // is deleted.
            restored = true;
          }
        }
        else {
          restored = true;
        }
      }

      OS.RegCloseKey(hkResult[0]);

      if (restored) {
        // The key is deleted after its handle was closed above.
        ok = (RegDeleteKey(OS.HKEY_CLASSES_ROOT, new TCHAR(0, extension, true)) == 0);
      }
    }

    return ok;
  }

  /**
   * Passes the wide or ANSI form of the key name to Lib as OS.IsUnicode selects; a null TCHAR
   * stays null.
   */
  public static final int RegCreateKeyEx (int hKey, TCHAR lpSubKey, int Reserved, int samDesired, int[] phkResult, int[] lpdwDisposition) {
    if (OS.IsUnicode) {
      return Lib.RegCreateKeyExW (hKey, lpSubKey == null ? null : lpSubKey.chars, Reserved, samDesired, phkResult, lpdwDisposition);
    }
    return Lib.RegCreateKeyExA (hKey, lpSubKey == null ? null : lpSubKey.bytes, Reserved, samDesired, phkResult, lpdwDisposition);
  }

  /**
   * A null value name sets the key's default value; cbData is the data size in bytes.
   */
  public static final int RegSetValueEx (int hKey, TCHAR lpSubKey, int dwType, TCHAR lpData, int cbData) {
    if (OS.IsUnicode) {
      return Lib.RegSetValueExW (hKey, lpSubKey == null ? null : lpSubKey.chars, dwType, lpData == null ? null : lpData.chars, cbData);
    }
    return Lib.RegSetValueExA (hKey, lpSubKey == null ? null : lpSubKey.bytes, dwType, lpData == null ? null : lpData.bytes, cbData);
  }

  /**
   * Deletes a subkey of hKey through the wide or ANSI native call, chosen the same way.
   */
  public static final int RegDeleteKey (int hKey, TCHAR lpSubKey) {
    if (OS.IsUnicode) {
      return Lib.RegDeleteKeyW (hKey, lpSubKey == null ? null : lpSubKey.chars);
    }
    return Lib.RegDeleteKeyA (hKey, lpSubKey == null ? null : lpSubKey.bytes);
  }
}
