/*
 * Runs a loop that waits for lists of file names and opens them in the workbench. The constructor
 * calls API.startup and throws if it fails. run blocks on API.waitForFile until shutdown clears
 * the running flag, then calls Lib.shutdown in its finally block. Each non-null list goes to the
 * SWT display thread as an OpenJob. The job splits the list on semicolons, opens each existing
 * non-directory file, and reports the rest in one error dialog.
 */
package com.rallemex.ide.internal.win32;

import com.rallemex.ide.internal.IDEPlugin;
import com.rallemex.ide.internal.IMonitor;
import com.rallemex.internal.win32.Lib;
import com.rallemex.ui.internal.UIMessages;
import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.ui.util.Message;
import com.rallemex.util.StringUtils;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class Monitor implements IMonitor {
	private Display display;
	/**
	 * Volatile so that a false set by shutdown on another thread is seen by the loop in run.
	 */
	private volatile boolean running;

	public Monitor() {
		running = API.startup();
		if (!running) {
			// Called here because run, whose finally block would otherwise do it, is never
			// reached.
			Lib.shutdown();
			throw new IllegalStateException("..."); //$NON-NLS-1$
		}
	}

	public void run() {
		try {
			// The flag is checked only between waits, so shutdown takes effect once waitForFile
			// returns.
			while (running) {
				String fileName = API.waitForFile();

				if (fileName != null) {
					// Resolved once, on the first file; if no display exists, run returns and the
					// finally block still runs.
					if (display == null) {
						display = Display.getCurrent();
						if (display == null) {
							display = Display.getDefault();
							if (display == null) {
								return;
							}
						}
					}

					// Rechecked so a name arriving after shutdown is not opened; asyncExec queues
					// the job without blocking this loop.
					if (running && !display.isDisposed()) {
						display.asyncExec(new OpenJob(fileName));
					}
				}
			}
		} finally {
			Lib.shutdown();
		}
	}

	public void shutdown() {
		running = false;
	}

	private static class OpenJob implements Runnable {

		private String fileName;

		public OpenJob(String fileName) {
			this.fileName = fileName;
		}

		public void run() {
			if (fileName == null) {
				return;
			}
			openFile(fileName);
		}

		protected void openFile(String fileList) {
			IWorkbenchWindow window = UIPlugin.getActiveWorkbenchWindow();
			if (window == null) {
				return;
			}
			Shell shell = window.getShell();
			if ((shell == null) || shell.isDisposed()) {
				return;
			}
			shell.forceActive();

			int notFoundCount = 0;
			StringBuffer notFoundNames = new StringBuffer();
			String[] fileNames = StringUtils.split(fileList, ';', false);
			for (int i = 0; i < fileNames.length; i++) {
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(fileNames[i]));

				// For "a.txt;docs;b.txt" where docs is a directory and b.txt is missing, the count
				// ends at 2 and the names are "docs\nb.txt".
				if ((fileStore.fetchInfo().isDirectory()) || (!fileStore.fetchInfo().exists())) {
					notFoundCount++;
					if (notFoundCount > 1) {
						notFoundNames.append('\n');
					}
					notFoundNames.append(fileStore.getName());
				} else {
					IWorkbenchPage activePage = window.getActivePage();
					try {
						IDE.openEditorOnFileStore(activePage, fileStore);
					} catch (PartInitException e) {
						String message = Message.format(
								UIMessages.OpenExternalFileAction_message_errorOnOpen,
								fileStore.getName());
						IDEPlugin.logErrorMessage(message);
						IDEPlugin.log(e.getStatus());
						MessageDialog.openError(shell,
								UIMessages.OpenExternalFileAction_title, message);
					}
				}
			}

			if (notFoundCount > 0) {
				// A count of one picks the singular message; any higher count picks the plural.
				String notFoundMessage = (notFoundCount == 1 ?
						UIMessages.OpenExternalFileAction_message_fileNotFound
						: UIMessages.OpenExternalFileAction_message_filesNotFound);

				String message = Message.format(notFoundMessage, notFoundNames.toString());
				MessageDialog.openError(shell, UIMessages.OpenExternalFileAction_title, message);
			} else {
				shell.setActive();
			}
		}
	}
}
