/*
 * Lifecycle hooks, run as load, start, stop, then unload.
 */
package io.qualerio.waphs;

interface Pluggable extends BasePlugin {

	public void load();
	
	public void start();
	
	public void stop();
	
	public void unload();
	
}
