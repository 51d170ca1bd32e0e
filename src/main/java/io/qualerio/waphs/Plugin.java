/*
 * No-op lifecycle base; direct subclasses in plugin jars become plugins.
 */
package io.qualerio.waphs;

public class Plugin implements Pluggable {

	@Override
	public void load() {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void unload() {
	}

}
