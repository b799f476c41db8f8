package windows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Windows registry's HKEY_CLASSES_ROOT, which the OS and Lib stand-ins share. Key and
 * value names compare without case, subkeys enumerate in name order, and a value is text whose size in
 * bytes counts its closing NUL. The store is the text file named by the system property
 * "windows.registry", read at first use and written after each change: a line "[key\subkey]" a key,
 * then its values as "name=text" lines, "@" naming the default value. Without the property the store
 * lives in memory only.
 */
public class Registry {
  public static final int HKEY_CLASSES_ROOT = 0x80000000;
  public static final int ERROR_FILE_NOT_FOUND = 2;
  public static final int ERROR_ACCESS_DENIED = 5;
  public static final int ERROR_INVALID_HANDLE = 6;
  public static final int ERROR_MORE_DATA = 234;
  public static final int ERROR_NO_MORE_ITEMS = 259;

  private static final String FILE_PROPERTY = "windows.registry";

  private static Key root;
  private static Map handles = new HashMap();
  private static int nextHandle = 0x100;

  private static class Key {
    TreeMap keys = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    TreeMap values = new TreeMap(String.CASE_INSENSITIVE_ORDER);
  }

  /**
   * The text of a NUL-terminated name; null stands for the default value or the key itself.
   */
  public static String text (char[] chars) {
    int length = 0;
    while (chars != null && length < chars.length && chars[length] != 0) {
      ++length;
    }
    return length == 0 ? "" : new String(chars, 0, length);
  }

  private static Key key (int hKey) {
    if (root == null) {
      root = new Key();
      String file = System.getProperty(FILE_PROPERTY);
      if (file != null && Files.exists(Paths.get(file))) {
        try {
          Key key = root;
          for (Iterator i = Files.readAllLines(Paths.get(file)).iterator(); i.hasNext();) {
            String line = (String)i.next();
            int index = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
              key = find(root, line.substring(1, line.length() - 1), true);
            }
            else if (index > 0) {
              String name = line.substring(0, index);
              key.values.put("@".equals(name) ? "" : name, line.substring(index + 1));
            }
          }
        }
        catch (IOException ex) {
          throw new IllegalStateException(ex);
        }
      }
    }
    // Only HKEY_CLASSES_ROOT is a root here; other predefined keys give ERROR_INVALID_HANDLE,
    // unlike Windows.
    return hKey == HKEY_CLASSES_ROOT ? root : (Key)handles.get(Integer.valueOf(hKey));
  }

  private static Key find (Key key, String path, boolean create) {
    String[] names = path.split("\\\\");
    for (int i = 0; key != null && i < names.length; ++i) {
      if (names[i].length() > 0) {
        Key subkey = (Key)key.keys.get(names[i]);
        if (subkey == null && create) {
          subkey = new Key();
          key.keys.put(names[i], subkey);
        }
        key = subkey;
      }
    }
    return key;
  }

  private static void save () {
    String file = System.getProperty(FILE_PROPERTY);
    if (file != null) {
      StringBuffer text = new StringBuffer();
      write(root, "", text);
      try {
        Files.write(Paths.get(file), text.toString().getBytes("UTF-8"));
      }
      catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  private static void write (Key key, String path, StringBuffer text) {
    if (path.length() > 0) {
      text.append('[').append(path).append("]\n");
    }
    for (Iterator i = key.values.entrySet().iterator(); i.hasNext();) {
      Map.Entry value = (Map.Entry)i.next();
      String name = (String)value.getKey();
      text.append(name.length() == 0 ? "@" : name).append('=').append(value.getValue()).append('\n');
    }
    for (Iterator i = key.keys.entrySet().iterator(); i.hasNext();) {
      Map.Entry subkey = (Map.Entry)i.next();
      write((Key)subkey.getValue(), (path.length() > 0 ? path + "\\" : "") + subkey.getKey(), text);
    }
  }

  /**
   * Opens, or with create also makes, a key below hKey; the disposition is 1 for a new key, 2 for an
   * existing one.
   */
  public static synchronized int open (int hKey, String path, boolean create, int[] phkResult, int[] lpdwDisposition) {
    Key parent = key(hKey);
    if (parent == null) {
      return ERROR_INVALID_HANDLE;
    }
    Key key = find(parent, path, false);
    if (key == null && !create) {
      return ERROR_FILE_NOT_FOUND;
    }
    if (lpdwDisposition != null) {
      lpdwDisposition[0] = key == null ? 1 : 2;
    }
    if (key == null) {
      key = find(parent, path, true);
      save();
    }
    phkResult[0] = nextHandle++;
    // A handle stays valid after its key is deleted, whereas Windows fails calls on a deleted key.
    handles.put(Integer.valueOf(phkResult[0]), key);
    return 0;
  }

  /**
   * Gives the size in bytes, with the closing NUL, and copies the text with its NUL when lpData is
   * given and the size it is said to hold suffices.
   */
  public static synchronized int query (int hKey, String name, char[] lpData, int[] lpcbData) {
    Key key = key(hKey);
    if (key == null) {
      return ERROR_INVALID_HANDLE;
    }
    String value = (String)key.values.get(name);
    if (value == null) {
      return ERROR_FILE_NOT_FOUND;
    }
    int size = (value.length() + 1) * 2;
    int room = lpcbData[0];
    lpcbData[0] = size;
    if (lpData == null) {
      return 0;
    }
    if (room < size) {
      return ERROR_MORE_DATA;
    }
    value.getChars(0, value.length(), lpData, 0);
    lpData[value.length()] = 0;
    return 0;
  }

  /**
   * Stores the first cbData bytes of lpData as the value's text, up to a NUL among them.
   */
  public static synchronized int set (int hKey, String name, char[] lpData, int cbData) {
    Key key = key(hKey);
    if (key == null) {
      return ERROR_INVALID_HANDLE;
    }
    // Every value is stored as text whatever type the caller gives, whereas Windows keeps the type
    // and the raw bytes.
    key.values.put(name, text(new String(lpData, 0, cbData / 2).toCharArray()));
    save();
    return 0;
  }

  /**
   * Copies the name of the subkey at index with its NUL and sets lpcchName to its length without it.
   */
  public static synchronized int enumKey (int hKey, int index, char[] lpName, int[] lpcchName) {
    Key key = key(hKey);
    if (key == null) {
      return ERROR_INVALID_HANDLE;
    }
    if (index >= key.keys.size()) {
      return ERROR_NO_MORE_ITEMS;
    }
    // Subkeys come in name order here; Windows promises no order.
    String name = (String)key.keys.keySet().toArray()[index];
    if (name.length() >= lpcchName[0]) {
      return ERROR_MORE_DATA;
    }
    name.getChars(0, name.length(), lpName, 0);
    lpName[name.length()] = 0;
    lpcchName[0] = name.length();
    return 0;
  }

  /**
   * Deletes a key that has no subkeys.
   */
  public static synchronized int delete (int hKey, String path) {
    int index = path.lastIndexOf('\\');
    String name = path.substring(index + 1);
    Key parent = key(hKey);
    parent = parent == null ? null : find(parent, path.substring(0, Math.max(0, index)), false);
    Key key = parent == null ? null : (Key)parent.keys.get(name);
    if (key == null) {
      return ERROR_FILE_NOT_FOUND;
    }
    if (key.keys.size() > 0) {
      return ERROR_ACCESS_DENIED;
    }
    parent.keys.remove(name);
    save();
    return 0;
  }

  public static synchronized int close (int hKey) {
    return handles.remove(Integer.valueOf(hKey)) == null ? ERROR_INVALID_HANDLE : 0;
  }
}
