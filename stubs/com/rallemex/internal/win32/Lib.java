package com.rallemex.internal.win32;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import windows.Registry;

/**
 * Stand-in for the native library of the same name (a Windows DLL in the product), which is not here:
 * the registry writes, on the registry stand-in windows.Registry, and the launcher's file hand-off, a
 * Unix-domain socket named by the monitor id in the temp folder, on which each connection hands over
 * one ';'-separated file list in UTF-8. The A forms take single-byte text and go through the W forms.
 */
public class Lib {
  private static ServerSocketChannel channel;

  private static char[] chars (byte[] bytes) {
    return bytes == null ? null : new String(bytes).toCharArray();
  }

  public static boolean startupW (char[] id) {
    try {
      Path path = Paths.get(System.getProperty("java.io.tmpdir"), Registry.text(id));
      // A socket left behind by an instance that ended without shutdown would refuse the bind.
      Files.deleteIfExists(path);
      channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
      channel.bind(UnixDomainSocketAddress.of(path));
      return true;
    }
    catch (IOException ex) {
      return false;
    }
  }

  public static boolean startupA (byte[] id) {
    return startupW(chars(id));
  }

  /**
   * Blocks until a file list arrives and copies as much of it as the buffer holds; -1 when the channel
   * fails.
   */
  public static int waitForFileW (char[] buffer) {
    try (SocketChannel client = channel.accept()) {
      String list = new String(Channels.newInputStream(client).readAllBytes(), "UTF-8");
      int length = Math.min(list.length(), buffer.length);
      list.getChars(0, length, buffer, 0);
      return length;
    }
    catch (IOException ex) {
      return -1;
    }
  }

  public static int waitForFileA (byte[] buffer) {
    char[] chars = new char[buffer.length];
    int length = waitForFileW(chars);
    for (int i = 0; i < length; ++i) {
      buffer[i] = (byte)chars[i];
    }
    return length;
  }

  public static void shutdown () {
    try {
      if (channel != null) {
        channel.close();
        channel = null;
      }
    }
    catch (IOException ex) {
    }
  }

  public static int RegCreateKeyExW (int hKey, char[] lpSubKey, int Reserved, int samDesired, int[] phkResult, int[] lpdwDisposition) {
    return Registry.open(hKey, Registry.text(lpSubKey), true, phkResult, lpdwDisposition);
  }

  public static int RegCreateKeyExA (int hKey, byte[] lpSubKey, int Reserved, int samDesired, int[] phkResult, int[] lpdwDisposition) {
    return RegCreateKeyExW(hKey, chars(lpSubKey), Reserved, samDesired, phkResult, lpdwDisposition);
  }

  public static int RegSetValueExW (int hKey, char[] lpValueName, int dwType, char[] lpData, int cbData) {
    return Registry.set(hKey, Registry.text(lpValueName), lpData, cbData);
  }

  public static int RegSetValueExA (int hKey, byte[] lpValueName, int dwType, byte[] lpData, int cbData) {
    return RegSetValueExW(hKey, chars(lpValueName), dwType, chars(lpData), cbData * 2);
  }

  public static int RegDeleteKeyW (int hKey, char[] lpSubKey) {
    return Registry.delete(hKey, Registry.text(lpSubKey));
  }

  public static int RegDeleteKeyA (int hKey, byte[] lpSubKey) {
    return RegDeleteKeyW(hKey, chars(lpSubKey));
  }
}
