/*
 * Stand-in for the operator gateways' HTTP side: com.sun.net.httpserver on
 * gateway.host:gateway.http.port. /queue/sendmsg.jsp takes P2PMTTransport's GET (p = mobile,
 * m = UTF-8 content) and logs one line per MT. Another page is one more line in handlers().
 */
package standin;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.sms.mt.MTTextMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class HttpSide {

	private static final Logger logger = Logger.getLogger(HttpSide.class);

	/** path -> handler of every page the HTTP side serves */
	static Map<String, HttpHandler> handlers(MTLog mts) {
		Map<String, HttpHandler> h = new LinkedHashMap<String, HttpHandler>();
		h.put("/queue/sendmsg.jsp", ex -> p2p(ex, mts));
		h.put("/misc", new MiscSide());
		h.put("/service/online/ascription.do", LookupPages::hn);
		h.put("/ip/", LookupPages::cha123);
		h.put("/search.asp", LookupPages::ip138);
		h.put("/mt.jsp", LookupPages::mobileTypes);
		return h;
	}

	public static HttpServer start(MTLog mts) throws Exception {
		String host = OperatorGatewayStandIn.setting("gateway.host", "127.0.0.1");
		int port = Integer.parseInt(OperatorGatewayStandIn.setting("gateway.http.port", "7118"));
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		Map<String, HttpHandler> handlers = handlers(mts);
		for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) server.createContext(e.getKey(), e.getValue());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		logger.info("HTTP side on " + host + ":" + port + " " + handlers.keySet());
		return server;
	}

	/** the P2P MT: 200 when it names a mobile and a content, else 400 */
	static void p2p(HttpExchange ex, MTLog mts) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String p = q.get("p"), m = q.get("m");
		int code = 400;
		String body = "missing p or m";
		if (p != null && m != null) {
			mts.messageArrived(new MTTextMessage("", "", "", "FREE", "", new MSISDN(p), new MSISDN(p), m));
			code = 200;
			body = "ok " + p;
		}
		reply(ex, code, body);
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return q;
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		reply(ex, code, body.getBytes("UTF-8"));
	}

	static void reply(HttpExchange ex, int code, byte[] b) throws IOException {
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
