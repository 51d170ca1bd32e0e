/*
 * Tests how the plugin manager handles jars written into a temporary plugins folder: which classes
 * become plugins, which become extensions, the lifecycle order and a missing folder. Each test
 * starts from a fresh folder holding one real jar and one zip file, built by the jar writer in the
 * program test. The nested classes are the jar contents; a static list shared with them records
 * lifecycle calls.
 */
package io.qualerio.waphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest {

	/**
	 * Static, so the plugin instances the manager creates write into the list the test reads; it
	 * outlives each test and is therefore cleared before each one.
	 */
	private static final List<String> EVENTS = new ArrayList<>();

	/**
	 * Records each lifecycle step it is given.
	 */
	public static class RecordingPlugin extends Plugin {

		@Override
		public void load() {
			EVENTS.add("load");
		}

		@Override
		public void start() {
			EVENTS.add("start");
		}

		@Override
		public void stop() {
			EVENTS.add("stop");
		}

		@Override
		public void unload() {
			EVENTS.add("unload");
		}
	}

	/**
	 * An extension that names the interface itself.
	 */
	public static class DirectExtension implements ExtensionPoint {

		@Override
		public String getPath() {
			return "/direct";
		}
	}

	/**
	 * Stands only in a file that is not a jar, so it must never be found.
	 */
	public static class SkippedExtension extends DirectExtension implements ExtensionPoint {
	}

	/**
	 * Fails to initialize, so it fails to load.
	 */
	public static class FailingClass {

		static {
			// The condition is needed because a static initializer that can never complete
			// normally does not compile; loading this class always throws.
			if (true) {
				throw new IllegalStateException("fails to initialize");
			}
		}
	}

	/**
	 * Cannot be instantiated, being abstract.
	 */
	public abstract static class AbstractPlugin extends Plugin {
	}

	/**
	 * Cannot be instantiated from outside, its constructor being private.
	 */
	private static class HiddenPlugin extends Plugin {
	}

	/**
	 * A servlet base that cannot be instantiated, being abstract.
	 */
	public abstract static class AbstractServlet extends ApiHttpServlet {

		private static final long serialVersionUID = 1L;
	}

	@TempDir
	private Path pluginsRoot;

	private PluginManager pluginManager;

	@BeforeEach
	void writePluginJar() throws Exception {
		// Without this, events from an earlier test would break the exact four-event comparison.
		EVENTS.clear();
		WaphsProgramTest.writeJar(this.pluginsRoot.resolve("plugin.jar"), RecordingPlugin.class, WaphsProgramTest.HelloServlet.class, DirectExtension.class);
		// Written as a valid jar but named .zip, so only the file name keeps its class out of the
		// results.
		WaphsProgramTest.writeJar(this.pluginsRoot.resolve("skipped.zip"), SkippedExtension.class);
		this.pluginManager = new PluginManager(this.pluginsRoot);
	}

	/**
	 * The one plugin must see load, start, stop and unload in that order, one event per call.
	 */
	@Test
	void pluginsAreLoadedStartedStoppedAndUnloadedInOrder() {
		final Plugin[] plugins = this.pluginManager.loadPlugins();
		assertEquals(1, plugins.length);
		assertEquals(RecordingPlugin.class, plugins[0].getClass());
		this.pluginManager.startPlugins();
		this.pluginManager.stopPlugins();
		this.pluginManager.unloadPlugins();
		assertEquals(List.of("load", "start", "stop", "unload"), EVENTS);
	}

	/**
	 * The servlet and the direct implementation both count as extensions, while the plugin class
	 * does not, and nothing comes from the zip file.
	 */
	@Test
	void servletsAndDirectImplementationsAreExtensionsFromJarsOnly() {
		this.pluginManager.loadPlugins();
		final Set<Class<?>> extensionClasses = Arrays.stream(this.pluginManager.getExtensionsPoints()).map(Object::getClass).collect(Collectors.toSet());
		assertEquals(Set.of(WaphsProgramTest.HelloServlet.class, DirectExtension.class), extensionClasses);
	}

	@Test
	void classesThatCannotBeLoadedOrInstantiatedAreSkippedAlone() throws Exception {
		// A separate root, so the manager sees only this jar and not the one written before each
		// test.
		final Path root = Files.createDirectory(this.pluginsRoot.resolve("mixed"));
		WaphsProgramTest.writeJar(root.resolve("mixed.jar"), FailingClass.class, AbstractPlugin.class, HiddenPlugin.class, RecordingPlugin.class, AbstractServlet.class, DirectExtension.class);
		final PluginManager manager = new PluginManager(root);
		final Plugin[] plugins = manager.loadPlugins();
		// Of six classes, only the concrete plugin with a reachable constructor survives; the
		// failing, abstract and hidden ones are passed over without stopping the load.
		assertEquals(1, plugins.length);
		assertEquals(RecordingPlugin.class, plugins[0].getClass());
		final ExtensionPoint[] extensions = manager.getExtensionsPoints();
		assertEquals(1, extensions.length);
		assertEquals(DirectExtension.class, extensions[0].getClass());
	}

	@Test
	void aMissingPluginsFolderIsCreated() {
		final Path missing = this.pluginsRoot.resolve("missing/plugins");
		// The path is two levels deep, so the manager must create parent folders as well.
		assertEquals(0, new PluginManager(missing).loadPlugins().length);
		assertTrue(Files.isDirectory(missing));
	}
}
