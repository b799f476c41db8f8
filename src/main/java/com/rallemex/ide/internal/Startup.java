package com.rallemex.ide.internal;

import org.eclipse.ui.IStartup;

/**
 * Loaded by the workbench's early startup, which starts this bundle, and with it IDEPlugin's monitor.
 */
public class Startup implements IStartup {
  /**
   * Empty on purpose: loading this class starts the bundle.
   */
  public void earlyStartup () {
  }
}
