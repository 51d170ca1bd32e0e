/*
 * Extension contract; getPath names the URL path an extension serves.
 */
package io.qualerio.waphs;

public interface ExtensionPoint {

	public String getPath();
	
}
