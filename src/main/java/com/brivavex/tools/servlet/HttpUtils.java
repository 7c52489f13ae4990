/*
 * Both public methods go through request. It picks GET or POST by whether a body is given, copies
 * the caller's headers onto the connection and sends the body. It then records the status in the
 * same map and reads the whole response body into memory, unzipping it when the server marks it as
 * gzip-encoded.
 */
package com.brivavex.tools.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Plain HTTP requests. The headers map (may be null) gives the request headers and receives the
 * status code as "Response-Code"; any status returns its body instead of throwing.
 */
public class HttpUtils {

	public static final String RESPONSE_CODE = "Response-Code";

	public static byte[] webGet(URL url, Map<String,String> headers, int connectTimeout, int readTimeout) throws IOException {
		return request(url, null, headers, connectTimeout, readTimeout);
	}

	public static byte[] webPost(URL url, byte[] body, Map<String,String> headers, int connectTimeout, int readTimeout) throws IOException {
		return request(url, body, headers, connectTimeout, readTimeout);
	}

	static byte[] request(URL url, byte[] body, Map<String,String> headers, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setRequestMethod(body == null ? "GET" : "POST");
		if(headers != null){
			for(Map.Entry<String,String> e : headers.entrySet()){
				// The map also carries the status back, so a map reused from an earlier call would
				// otherwise send Response-Code as a request header.
				if(!RESPONSE_CODE.equals(e.getKey())){
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
		}
		if(body != null){
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			try{
				out.write(body);
			}finally{
				out.close();
			}
		}
		int code = conn.getResponseCode();
		if(headers != null){
			headers.put(RESPONSE_CODE, String.valueOf(code));
		}
		// For 4xx and 5xx the body comes from the error stream, which can be null when the server
		// sent none; an empty array is then returned instead of throwing.
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if(in == null){
			return new byte[0];
		}
		try{
			// callers may ask for gzip through Accept-Encoding
			if("gzip".equalsIgnoreCase(conn.getContentEncoding())){
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) > 0){
				bout.write(buf, 0, n);
			}
			return bout.toByteArray();
		}finally{
			in.close();
		}
	}
}
