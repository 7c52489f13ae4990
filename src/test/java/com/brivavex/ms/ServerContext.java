package com.brivavex.ms;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The server's own root context (WEB-INF/applicationContext.xml), started once per test JVM on free
 * loopback ports, a temporary data directory and an in-memory database. Tests read the ports with
 * {@link #port(String)} and the beans with {@link #bean(String)}.
 */
public class ServerContext {

	private static XmlWebApplicationContext context;

	private static final String[] PORTS = { "mo.beep.port", "stat.beep.port", "mt.beep.port",
			"truncation.beep.port", "mo.lamp.port", "mt.lamp.port", "exstat.lamp.port",
			"gateway.beep.port", "gateway.lamp.port", "gateway.http.port" };

	public static synchronized WebApplicationContext get() throws Exception {
		if (context == null) {
			File data = Files.createTempDirectory("ms-data").toFile();
			System.setProperty("data.dir", data.getPath());
			System.setProperty("jdbc.url", "jdbc:h2:mem:server;MODE=Oracle;DB_CLOSE_DELAY=-1;"
					+ "INIT=RUNSCRIPT FROM 'classpath:com/brivavex/ms/db/schema.sql'");
			for (String p : PORTS) {
				try (ServerSocket s = new ServerSocket(0)) {
					System.setProperty(p, String.valueOf(s.getLocalPort()));
				}
			}
			// the monitors' status pages: no web server runs in the tests
			try (ServerSocket s = new ServerSocket(0)) {
				System.setProperty("http.url", "http://127.0.0.1:" + s.getLocalPort());
			}
			XmlWebApplicationContext c = new XmlWebApplicationContext();
			c.setServletContext(new MockServletContext("file:src/main/webapp"));
			c.setConfigLocation("/WEB-INF/applicationContext.xml");
			c.refresh();
			context = c;
		}
		return context;
	}

	public static Object bean(String name) throws Exception {
		return get().getBean(name);
	}

	public static int port(String name) throws Exception {
		get();
		return Integer.parseInt(System.getProperty(name));
	}
}
