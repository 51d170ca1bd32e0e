package io.qualerio.waphs;

import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WaphsProgram {

	/**
	 * Loads the plugins directory given first (default "plugins"), serves each servlet extension at
	 * its path on the port given second (default 8080) and starts the plugins; they are stopped and
	 * unloaded when the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		final PluginManager pluginManager = new PluginManager(Paths.get(args.length > 0 ? args[0] : "plugins"));
		pluginManager.loadPlugins();
		final ServletContextHandler context = new ServletContextHandler();
		for (final ExtensionPoint extensionPoint : pluginManager.getExtensionsPoints()) {
			if (extensionPoint instanceof ApiHttpServlet) {
				context.addServlet(new ServletHolder((ApiHttpServlet) extensionPoint), extensionPoint.getPath());
			}
		}
		final Server server = new Server(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		server.setHandler(context);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			pluginManager.stopPlugins();
			pluginManager.unloadPlugins();
		}));
		pluginManager.startPlugins();
		// Jetty's threads are not daemons, so the process runs on after main returns.
		server.start();
	}
}
