package com.rallemex.ui.util;

import org.eclipse.osgi.util.NLS;

public class Message {
  /**
   * Fills {0} of the message with the argument.
   */
  public static String format (String message, Object argument) {
    // Every {0} takes the argument; "Not found: {0}" with "a.txt" gives "Not found: a.txt".
    return NLS.bind(message, argument);
  }
}
