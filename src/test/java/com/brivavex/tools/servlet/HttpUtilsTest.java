/*
 * A local HttpServer on a free port answers 404 with "missing" for /missing. For other paths it
 * echoes a POST body followed by "|" and the X-Test header, and returns "hello" for anything else.
 * The tests call webGet and webPost with a header map that carries request headers in and receives
 * the response code, as the string under "Response-Code", back in the same map.
 */
package com.brivavex.tools.servlet;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpUtilsTest {

	HttpServer server;
	String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			InputStream is = ex.getRequestBody();
			int c;
			while((c = is.read()) >= 0) in.write(c);
			String body;
			int code = 200;
			// The path is checked first, so even a POST to /missing gets the 404.
			if(ex.getRequestURI().getPath().equals("/missing")){
				code = 404;
				body = "missing";
			}else if(ex.getRequestMethod().equals("POST")){
				body = in.toString("UTF-8") + "|" + ex.getRequestHeaders().getFirst("X-Test");
			}else{
				body = "hello";
			}
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void getReturnsTheBodyAndCode() throws Exception {
		Map<String,String> headers = new HashMap<String,String>();
		byte[] b = HttpUtils.webGet(new URL(base + "/page"), headers, 5000, 5000);
		assertEquals("hello", new String(b, "UTF-8"));
		// The code is put into the map the caller passed in, as a string, not returned.
		assertEquals("200", headers.get("Response-Code"));
	}

	@Test
	public void anErrorCodeDoesNotThrow() throws Exception {
		Map<String,String> headers = new HashMap<String,String>();
		// A 404 still returns the response body instead of throwing.
		byte[] b = HttpUtils.webGet(new URL(base + "/missing"), headers, 5000, 5000);
		assertEquals("missing", new String(b, "UTF-8"));
		assertEquals("404", headers.get("Response-Code"));
	}

	@Test
	public void postSendsTheBodyAndHeaders() throws Exception {
		Map<String,String> headers = new HashMap<String,String>();
		// The same map sends X-Test and, after the call, also holds Response-Code.
		headers.put("X-Test", "yes");
		byte[] b = HttpUtils.webPost(new URL(base + "/post"), "a=1".getBytes("UTF-8"), headers, 5000, 5000);
		// The echo is the body, then "|", then the header value, proving both were sent.
		assertEquals("a=1|yes", new String(b, "UTF-8"));
		assertEquals("200", headers.get("Response-Code"));
	}
}
