/*
 * Finds plugin and extension classes in the .jar files of one directory, instantiates the plugins
 * and drives their lifecycle. The constructor creates the directory if absent and records the jars
 * present then; later jars are never seen. loadPlugins fills the plugin and extension state that
 * getExtensionsPoints and the start, stop and unload methods use, so it must run first.
 */
package io.qualerio.waphs;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PluginManager {
	
	private static final String PLUGIN_EXTENSION_PATTERN = ".jar";
	
	private Set<Plugin> plugins;
	private Set<File> jarOrZipFiles;
	private Set<Class<Plugin>> mainPluginsClasses;
	private Set<Class<ExtensionPoint>> extensionsPointsClasses;
	
	private Path pluginsRootDirectory;
	
	public PluginManager(final Path pluginsRootDirectory) {
		this.pluginsRootDirectory = pluginsRootDirectory;
		initialize();
	}
	
	private final void initialize() {
		this.plugins = new HashSet<>();
		this.jarOrZipFiles = new HashSet<>();
		this.mainPluginsClasses = new HashSet<>();
		this.extensionsPointsClasses = new HashSet<>();
		createIfNotExistsPluginsRootDirectory();
		retrieveJarAndZipFiles();
	}

	private final void createIfNotExistsPluginsRootDirectory() {
		if (!this.pluginsRootDirectory.toFile().exists()) {
			this.pluginsRootDirectory.toFile().mkdirs();
		}
	}
	
	private final void retrieveJarAndZipFiles() {
		// If mkdirs failed, this test is false and no jar is collected.
		if (this.pluginsRootDirectory.toFile().isDirectory()) {
			final File[] filesInPluginsRootDirectory = this.pluginsRootDirectory.toFile().listFiles();
			for (final File file : filesInPluginsRootDirectory) {
				// Only names ending in .jar are collected, so a .zip file is skipped.
				if (file.getAbsolutePath().endsWith(PLUGIN_EXTENSION_PATTERN)) {
					this.jarOrZipFiles.add(file);
				}
			}
		}
	}
	
	public final Plugin[] loadPlugins() {
		for (final File jarOrZipFile : jarOrZipFiles) {
			/***
			 * WARNING : lecture des classes effectuée uniquement pour les .jar
			 */
			loadClassesFromJarOrZipFile(jarOrZipFile.getAbsolutePath());
		}
		
		// Each plugin class has its own try, so a failed instantiation skips only that class.
		for (Class<Plugin> pluginClass : this.mainPluginsClasses) {
			try {
				this.plugins.add(pluginClass.newInstance());
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		// load runs only once every plugin is instantiated; an exception from one load ends the
		// loop before the rest are loaded.
		for (Plugin plugin : this.plugins) {
			plugin.load();
		}
		final Plugin[] result = new Plugin[plugins.size()];
		plugins.toArray(result);
		return result;
	}
	
	/**
	 * Loads every class file through a loader rooted at this jar; an unreadable jar is reported
	 * and skipped whole.
	 */
	private final void loadClassesFromJarOrZipFile(final String pathToPotentialPlugin) {
		try (final JarFile jarFile = new JarFile(pathToPotentialPlugin)) {
			final Enumeration<JarEntry> elementsInJarFile = jarFile.entries();
			// A new loader per call gives each jar its own, rooted at the jar by the !/ URL.
			final URL[] urls = { new URL("jar:" + new File(pathToPotentialPlugin).toURI() + "!/") };
			final URLClassLoader classLoader = URLClassLoader.newInstance(urls);
			while (elementsInJarFile.hasMoreElements()) {
				final JarEntry fileOrDirectoryInJarFile = elementsInJarFile.nextElement();
				if (!fileOrDirectoryInJarFile.isDirectory() && fileOrDirectoryInJarFile.getName().endsWith(".class")) {
					// Drops the six-character .class suffix and turns slashes into dots:
					// a/b/Foo.class becomes a.b.Foo.
					final String className = fileOrDirectoryInJarFile.getName().substring(0, fileOrDirectoryInJarFile.getName().length() - 6).replace('/', '.');
					System.out.println(className);
					// Initialize is true, so static initializers of every class in the jar run
					// here; a class that fails to load or initialize is skipped alone.
					try {
						final Class<?> loadedClass = Class.forName(className, true, classLoader);
					    // The plugin test comes first, so a class that is both plugin and
					    // extension is kept only as a plugin.
					    if (isPluginUsingExtensionOrImplementation(loadedClass)) {
					    	mainPluginsClasses.add((Class<Plugin>) loadedClass);
					    } else {
					    	if (isExtensionUsingAnnotationOrImplementation(loadedClass)) {
					    		extensionsPointsClasses.add((Class<ExtensionPoint>) loadedClass);
					    	}
					    }
					} catch (ClassNotFoundException | LinkageError e) {
						System.err.println("Class not found.");
					}
				}
			}
		} catch (IOException e) {
			System.err.println("Extension not valid.");
		}
	}

	/**
	 * getInterfaces lists only interfaces the class declares itself, so an ApiHttpServlet subclass
	 * matches through the inherited Extension annotation instead. Names are compared, not Class
	 * objects.
	 */
	private final boolean isExtensionUsingAnnotationOrImplementation(final Class<?> javaClassFile) {
		for (final Class<?> implementedInterface : javaClassFile.getInterfaces()) {
			if (implementedInterface.getName().equals(ExtensionPoint.class.getName())) {
				return true;
			}
		}
		
		for (final Annotation annotation : javaClassFile.getAnnotations()) {
			if (annotation.annotationType().getName().equals(Extension.class.getName())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Only direct links count: Pluggable declared by the class itself, or Plugin as immediate
	 * superclass; a subclass of a Plugin subclass is not detected. Interfaces and Object have a
	 * null superclass.
	 */
	private final boolean isPluginUsingExtensionOrImplementation(final Class<?> javaClassFile) {
		for (final Class<?> implementedInterface : javaClassFile.getInterfaces()) {
			if (implementedInterface.getName().equals(Pluggable.class.getName())) {
				return true;
			}
		}
		
		final Class<?> extendedClass = javaClassFile.getSuperclass();
		if (extendedClass != null && extendedClass.getName().equals(Plugin.class.getName())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Instantiates the found classes anew on each call, dropping failures; with three classes and
	 * one failure, index ends at 2 and two elements are returned.
	 */
	public final ExtensionPoint[] getExtensionsPoints() {
		final ExtensionPoint[] result = new ExtensionPoint[this.extensionsPointsClasses.size()];
		int index = 0;
		for (final Class<ExtensionPoint> extensionPointClass : this.extensionsPointsClasses) {
			try {
				// The index moves on only after an instantiation succeeds, so no entry is null.
				result[index] = extensionPointClass.newInstance();
				index++;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return Arrays.copyOf(result, index);
	}
	
	/**
	 * Acts only on plugins made by loadPlugins; before that the set is empty.
	 */
	public final void startPlugins() {
		for (final Plugin plugin : this.plugins) {
			plugin.start();
		}
	}
	
	public final void stopPlugins() {
		for (final Plugin plugin : this.plugins) {
			plugin.stop();
		}
	}
	
	public final void unloadPlugins() {
		for (final Plugin plugin : this.plugins) {
			plugin.unload();
		}
	}
}
