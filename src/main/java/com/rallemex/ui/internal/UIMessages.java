/*
 * NLS.initializeMessages fills each public static String field with the bundle entry of the same
 * key, once, when the class first initializes.
 */
package com.rallemex.ui.internal;

import org.eclipse.osgi.util.NLS;

public class UIMessages extends NLS {
  private static final String BUNDLE_NAME = "com.rallemex.ui.internal.messages";

  public static String OpenExternalFileAction_title;
  public static String OpenExternalFileAction_message_errorOnOpen;
  public static String OpenExternalFileAction_message_fileNotFound;
  public static String OpenExternalFileAction_message_filesNotFound;

  static {
    NLS.initializeMessages(BUNDLE_NAME, UIMessages.class);
  }
}
