/*
 * Abstract servlet base whose subclasses are found as extensions and served at getPath.
 */
package io.qualerio.waphs;

import javax.servlet.http.HttpServlet;

@Extension
public abstract class ApiHttpServlet extends HttpServlet implements ExtensionPoint {
	
	private static final long serialVersionUID = -1519857909859952727L;

	@Override
	public abstract String getPath();

}
