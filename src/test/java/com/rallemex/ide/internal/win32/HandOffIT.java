/*
 * Starts Equinox on a copy of the assembled IDE's configuration in a daemon thread and waits for
 * the monitor's socket. It then sends one file list over the socket. It polls the workbench on its
 * UI thread until an editor and the error dialog show the expected texts. The system properties
 * set here are the ones IDEPlugin reads for the launcher and the monitor id.
 */
package com.rallemex.ide.internal.win32;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The file hand-off in the IDE workbench that ./ide assembles, started in this JVM: a list sent as the
 * launcher sends it opens the existing file and names the missing one in the error dialog. The
 * workbench's classes live in its bundles, so the test reaches them by reflection.
 */
public class HandOffIT {
  /**
   * Written by the startup thread and read by the test thread. startup returns it before the
   * workbench runs, so it is set by the time the socket exists.
   */
  private volatile BundleContext context;

  private static Object call (Object target, String name) throws Exception {
    Method method = target.getClass().getMethod(name);
    // The method is public, but its class may not be, and reflection refuses the call then without
    // this.
    method.setAccessible(true);
    return method.invoke(target);
  }

  /** Adds the text of the widget and of all the widgets in it. */
  private static void collect (Object widget, List texts) throws Exception {
    // Widgets without getText or getChildren are passed over through NoSuchMethodException, so any
    // object in the tree can be given.
    try {
      texts.add(call(widget, "getText"));
    }
    catch (NoSuchMethodException ex) {
    }
    try {
      Object[] children = (Object[])call(widget, "getChildren");
      for (int i = 0; i < children.length; ++i) {
        collect(children[i], texts);
      }
    }
    catch (NoSuchMethodException ex) {
    }
  }

  @Test
  public void existingFilesOpenAndMissingOnesAreNamed () throws Exception {
    Path config = Files.createTempDirectory("config");
    // The run writes into a fresh configuration area, not into target/ide.
    Files.copy(Paths.get("target/ide/configuration/config.ini"), config.resolve("config.ini"));
    // The pid makes the id, and with it the socket name, unique to this JVM.
    String id = "handoff-" + ProcessHandle.current().pid();
    System.setProperty("osgi.configuration.area", config.toString());
    System.setProperty("eclipse.launcher", new File("ide").getAbsolutePath());
    System.setProperty("com.rallemex.ide.monitorId", id);
    String[] args = {"-application", "org.eclipse.ui.ide.workbench", "-data", Files.createTempDirectory("workspace").toString(), "-nosplash"};
    Thread ide = new Thread(() -> {
      try {
        context = EclipseStarter.startup(args, null);
        EclipseStarter.run(null);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    });
    ide.setDaemon(true);
    ide.start();

    Path socket = Paths.get(System.getProperty("java.io.tmpdir"), id);
    // At most 600 polls of 200 ms, 120 seconds, for the monitor to bind its socket.
    for (int i = 0; i < 600 && !Files.exists(socket); ++i) {
      Thread.sleep(200);
    }
    Path file = Files.writeString(Files.createTempDirectory("files").resolve("hello.txt"), "hello");
    try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
      channel.connect(UnixDomainSocketAddress.of(socket));
      // Closing the channel ends the stream, which the monitor reads to its end before taking the
      // list.
      channel.write(ByteBuffer.wrap((file + ";;" + file.resolveSibling("missing.txt")).getBytes("UTF-8")));
    }

    Bundle bundle = null;
    Bundle[] bundles = context.getBundles();
    for (int i = 0; i < bundles.length; ++i) {
      if ("com.rallemex.ide".equals(bundles[i].getSymbolicName())) {
        bundle = bundles[i];
      }
    }
    // Loading through this bundle gets the PlatformUI class of the running workbench.
    Object workbench = bundle.loadClass("org.eclipse.ui.PlatformUI").getMethod("getWorkbench").invoke(null);
    Object display = call(workbench, "getDisplay");
    Method syncExec = display.getClass().getMethod("syncExec", Runnable.class);
    List texts = new ArrayList();
    // Up to 100 rounds of 200 ms, 20 seconds, ending early once both texts are seen.
    for (int i = 0; i < 100 && !(texts.contains("hello.txt") && texts.contains("The file was not found: missing.txt")); ++i) {
      Thread.sleep(200);
      // Each round starts empty, so only what is on screen now counts.
      texts.clear();
      // Widgets may be touched only on the UI thread, so the probe runs through syncExec.
      syncExec.invoke(display, (Runnable)() -> {
        try {
          Object[] editors = (Object[])call(call(call(workbench, "getActiveWorkbenchWindow"), "getActivePage"), "getEditorReferences");
          for (int j = 0; j < editors.length; ++j) {
            texts.add(call(editors[j], "getTitle"));
          }
          Object[] shells = (Object[])call(display, "getShells");
          for (int j = 0; j < shells.length; ++j) {
            collect(shells[j], texts);
          }
        }
        catch (Exception ex) {
          // A Runnable cannot throw checked exceptions, so they are wrapped.
          throw new IllegalStateException(ex);
        }
      });
    }
    assertTrue(texts.toString(), texts.contains("hello.txt"));
    assertTrue(texts.toString(), texts.contains("Open File") && texts.contains("The file was not found: missing.txt"));
    EclipseStarter.shutdown();
  }
}
