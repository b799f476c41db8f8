package com.rallemex.ide.internal;

import com.rallemex.ide.internal.win32.Monitor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. It runs the file hand-off's monitor on a daemon thread while the bundle is
 * active.
 */
public class IDEPlugin extends AbstractUIPlugin {
  /**
   * Stays the bundle's symbolic name: the status entries and the hand-off id property are built
   * from it.
   */
  public static final String PLUGIN_ID = "com.rallemex.ide";

  /**
   * The system property that holds the id under which the launcher hands files to this instance.
   */
  public static final String MONITOR_ID = PLUGIN_ID + ".monitorId";

  private static IDEPlugin plugin;

  private IMonitor monitor;

  public void start (BundleContext context) throws Exception {
    super.start(context);
    // Set before the monitor starts so that log() in the catch below has an instance to write to.
    plugin = this;
    try {
      monitor = new Monitor();
      Thread thread = new Thread(monitor, "File hand-off monitor");
      // Daemon, so a monitor blocked waiting for files never keeps the JVM from exiting.
      thread.setDaemon(true);
      thread.start();
    }
    catch (IllegalStateException ex) {
      // Without a monitor the bundle still starts; only the hand-off is missing.
      log(new Status(IStatus.WARNING, PLUGIN_ID, "The file hand-off is not available", ex));
    }
  }

  public void stop (BundleContext context) throws Exception {
    if (monitor != null) {
      monitor.shutdown();
      monitor = null;
    }
    // From here until the next start, log() and logErrorMessage() throw NullPointerException.
    plugin = null;
    super.stop(context);
  }

  /**
   * The path of this IDE's launcher executable, as Eclipse's native launcher sets it, or null.
   */
  public static String getLauncher () {
    return System.getProperty("eclipse.launcher");
  }

  public static String getMonitorId () {
    return System.getProperty(MONITOR_ID);
  }

  public static void logErrorMessage (String message) {
    log(new Status(IStatus.ERROR, PLUGIN_ID, message));
  }

  public static void log (IStatus status) {
    plugin.getLog().log(status);
  }
}
