package com.brivavex.tools.servlet;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * HTTPS requests, as HttpUtils (the JDK's HttpsURLConnection with its default trust store).
 */
public class HttpsUtils {

	public static byte[] webPost(URL url, byte[] body, Map<String,String> headers, int connectTimeout, int readTimeout) throws IOException {
		return HttpUtils.request(url, body, headers, connectTimeout, readTimeout);
	}
}
