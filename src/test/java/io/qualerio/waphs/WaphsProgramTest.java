/*
 * Checks the whole program end to end: a servlet class is packed into a plugin jar, the program is
 * started on a free port, and real HTTP requests are made against it. The jar writer here is also
 * used by the plugin manager tests to build their plugin folders.
 */
package io.qualerio.waphs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaphsProgramTest {

	/**
	 * The web API of the test plugin jar.
	 */
	public static class HelloServlet extends ApiHttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		public String getPath() {
			return "/hello";
		}

		@Override
		protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
			response.getWriter().print("hello");
		}
	}

	/**
	 * Writes the compiled classes into a plugin jar, each under its own class file name.
	 */
	static void writeJar(final Path jar, final Class<?>... classes) throws IOException {
		// The jar has no manifest; only the given classes are written, and for a nested class the
		// outer class is not.
		try (final JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar))) {
			for (final Class<?> javaClass : classes) {
				// A nested name keeps its dollar sign, so HelloServlet becomes
				// io/qualerio/waphs/WaphsProgramTest$HelloServlet.class.
				final String entryName = javaClass.getName().replace('.', '/') + ".class";
				output.putNextEntry(new JarEntry(entryName));
				// The bytes come from the test's own class loader, which resolves the class file
				// name to the compiled class on the test class path.
				try (final InputStream input = javaClass.getClassLoader().getResourceAsStream(entryName)) {
					input.transferTo(output);
				}
			}
		}
	}

	@Test
	void servesThePluginServletsAtTheirPaths(@TempDir final Path pluginsRoot) throws Exception {
		writeJar(pluginsRoot.resolve("hello.jar"), HelloServlet.class);
		final int port;
		// Port 0 asks the system for a free port; the socket is closed before the program starts
		// so the program can bind to that port.
		try (final ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Requests follow right after this call, so the program must return from main while the
		// server keeps serving.
		WaphsProgram.main(new String[] { pluginsRoot.toString(), String.valueOf(port) });
		final HttpURLConnection hello = (HttpURLConnection) new URL("http://localhost:" + port + "/hello").openConnection();
		assertEquals("hello", new String(hello.getInputStream().readAllBytes()));
		final HttpURLConnection none = (HttpURLConnection) new URL("http://localhost:" + port + "/none").openConnection();
		// A path that no plugin servlet claims gives a not-found response.
		assertEquals(404, none.getResponseCode());
	}
}
