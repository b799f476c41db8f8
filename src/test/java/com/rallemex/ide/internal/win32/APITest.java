/*
 * Checks how API creates, reads, lists and removes file associations under HKEY_CLASSES_ROOT,
 * seeding keys with setValue and setting the launcher before each test. The store is static and
 * carries over between tests, so each test works on extensions of its own.
 */
package com.rallemex.ide.internal.win32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.junit.Before;
import org.junit.Test;

/**
 * API's registry rules, on the registry stand-in in memory.
 */
public class APITest {
  static final String LAUNCHER = "/opt/ide/launcher";

  /**
   * Writes the default value of a key, making the key as needed.
   */
  static void setValue (String key, String value) {
    int[] hKey = new int[1];
    API.RegCreateKeyEx(OS.HKEY_CLASSES_ROOT, new TCHAR(0, key, true), 0, 0, hKey, new int[1]);
    TCHAR data = new TCHAR(0, value, true);
    // A null name sets the default value, and the size counts the NUL: "txtfile" is 8 chars with
    // it, so 16 bytes.
    API.RegSetValueEx(hKey[0], null, 1, data, data.length() * TCHAR.sizeof);
    OS.RegCloseKey(hKey[0]);
  }

  @Before
  public void setLauncher () {
    System.setProperty("eclipse.launcher", LAUNCHER);
  }

  @Test
  public void createsListsReadsBackAndRemovesWithTheBackupRestored () {
    setValue(".txt", "txtfile");
    // The extension is taken with or without its dot, and the second call also succeeds on the
    // existing association.
    assertTrue(API.createFileAssociation("txt", "Text", 3));
    assertTrue(API.createFileAssociation(".txt", "Text", 3));

    assertEquals("rallemex.txt", API.getAppType(".txt"));
    assertTrue(Arrays.asList(API.getFileAssociations()).contains(".txt"));
    App app = API.getApplication("txt");
    assertEquals(LAUNCHER, app.executor);
    assertEquals("Text", app.description);
    // The icon index 3 reads back as Integer.MAX_VALUE, while Integer.MIN_VALUE at 341 reads back
    // as given.
    assertEquals(Integer.MAX_VALUE, app.icon);

    // The second creation kept the backup of the first.
    assertTrue(API.removeFileAssociation(".txt"));
    assertEquals("txtfile", API.getAppType(".txt"));
    // With the old type restored, no association is left to remove.
    assertFalse(API.removeFileAssociation(".txt"));
  }

  @Test
  public void removalWithoutBackupDeletesTheExtension () {
    assertTrue(API.createFileAssociation(".css", null, Integer.MIN_VALUE));
    App app = API.getApplication(".css");
    // A null description reads back as the type name.
    assertEquals("rallemex.css", app.description);
    assertEquals(Integer.MIN_VALUE, app.icon);

    assertTrue(API.removeFileAssociation("css"));
    // With no backup, removal deletes the .css key itself, so neither a type nor an application
    // remains.
    assertNull(API.getAppType(".css"));
    assertNull(API.getApplication(".css"));
  }

  @Test
  public void onlyRallemexTypesAreListed () {
    setValue(".a", "rallemex");
    setValue(".b", "rallemexa");
    setValue(".c", "text.rallemex.c");
    setValue("d", "rallemex.d");
    setValue(".e", "rallemex.e");
    List assocs = Arrays.asList(API.getFileAssociations());
    assertTrue(assocs.contains(".e"));
    // Only a dotted extension whose type starts with "rallemex." is listed. The bare word, a
    // longer prefix, the name in the middle and an undotted key are all left out.
    assertFalse(assocs.contains(".a") || assocs.contains(".b") || assocs.contains(".c") || assocs.contains("d"));
  }

  @Test
  public void applicationFollowsTheDefaultVerbAndDropsTheArgument () {
    setValue(".log", "logfile");
    setValue("logfile\\shell", "view");
    setValue("logfile\\shell\\open\\command", "wrong.exe %1");
    setValue("logfile\\shell\\view\\command", "%PATH%\\viewer.exe %1");
    setValue("logfile\\DefaultIcon", "viewer.exe,1");
    App app = API.getApplication(".log");
    // The shell key's default names the verb, so view wins over open; %PATH% is expanded and the
    // %1 argument dropped.
    assertEquals(System.getenv("PATH") + "\\viewer.exe", app.executor);
    // The logfile key has no default value of its own, so the description falls back to the type
    // name.
    assertEquals("logfile", app.description);
    assertEquals(Integer.MAX_VALUE, app.icon);

    // An executable type's command runs the file itself and names no executor.
    setValue(".bat", "batfile");
    setValue("batfile\\shell\\open\\command", "\"%1\" %*");
    assertEquals("", API.getApplication(".bat").executor);

    setValue(".nocmd", "nocmdfile");
    setValue("nocmdfile", "No command");
    // A type with a description but no shell command gives no application.
    assertNull(API.getApplication(".nocmd"));
  }

  @Test
  public void nothingIsWrittenWithoutALauncher () {
    System.clearProperty("eclipse.launcher");
    assertFalse(API.createFileAssociation(".md", "Markdown", 0));
    // Without the launcher property, creation fails and nothing is written.
    assertNull(API.getAppType(".md"));
  }
}
