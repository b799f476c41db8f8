package com.rallemex.ide.internal;

/**
 * Receives the file lists that the launcher hands to this running instance: run it on a thread of its
 * own, and shutdown stops it.
 */
public interface IMonitor extends Runnable {
	/**
	 * Ends run(); IDEPlugin.stop calls it before the bundle stops.
	 */
	public void shutdown();
}
