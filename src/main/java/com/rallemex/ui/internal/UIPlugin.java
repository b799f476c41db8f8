package com.rallemex.ui.internal;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class UIPlugin {
  /**
   * The workbench's active window, or null; call it on the UI thread.
   */
  public static IWorkbenchWindow getActiveWorkbenchWindow () {
    // PlatformUI throws IllegalStateException before the workbench exists.
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
  }
}
