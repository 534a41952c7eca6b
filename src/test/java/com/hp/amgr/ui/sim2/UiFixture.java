/*
 * Starts the core and an embedded Jetty that serves the webapp straight from the source tree, once
 * per JVM, and gives tests one cookie-based browser session to it. start remembers the base URL,
 * and open, get and post each call it first, so any of them can be the first call. Every response
 * read through bytes takes a new session cookie if the server sets one, and later requests send it
 * back. All tests in the JVM therefore share one server and one session.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.CoreFixture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/*
 * The webapp in an embedded Jetty beside the test core, as the container runs it,
 * and a browser's session to it.
 */
public class UiFixture {
	/**
	 * Base URL with the context path, set once the server has started; null until then.
	 */
	static String base = null;
	/**
	 * Only the name=value part of the last Set-Cookie seen, sent on every later request.
	 */
	static String cookie = null;

	public static synchronized String start() throws Exception {
		if (base != null)
			return base;
		CoreFixture.start();
		System.setProperty("java.awt.headless", "true");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port; the real one is read back once the server has
		// started.
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/amgr");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.setResourceBase("src/main/webapp");
		// Classes on the test classpath win over the webapp's, so the webapp and CoreFixture share
		// the same classes.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/amgr";
		return base;
	}

	// GET base + path (e.g. "main?v=ras"), in the session
	public static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(start() + "/" + path).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		return c;
	}

	public static String get(String path) throws Exception {
		return body(open(path));
	}

	// POST name, value, ... to base + path, in the session
	public static String post(String path, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs are read two at a time, so a trailing name without a value is dropped; e.g.
		// ("v","ecs","x") sends only v=ecs.
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8"))
				.append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		HttpURLConnection c = open(path);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return body(c);
	}

	public static byte[] bytes(HttpURLConnection c) throws IOException {
		String session = c.getHeaderField("Set-Cookie");
		if (session != null)
			cookie = session.split(";", 2)[0];
		// For a status of 400 or more getInputStream throws, so an error page fails the calling
		// test.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	static String body(HttpURLConnection c) throws IOException {
		return new String(bytes(c), StandardCharsets.UTF_8);
	}
}
