/*
 * Issues one blocking HTTP GET and returns the response body as text, turning every failure into
 * an empty string.
 */
package com.valvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetWorkHttp {

	/**
	 * Used for both the connect and the read timeout, so each phase gets 15 s.
	 */
	private static final int TIME_OUT = 15 * 1000;

	// GET of url followed by the params as k=v joined by &, values URL-encoded. Returns the body,
	// or "" on any failure, since callers call length() on the result.
	public static String HttpReq(String url, Map<String, String> params) {
		try {
			// The URL is used verbatim as the prefix, so it must already end in "?"; for a URL
			// ending in index.php? and params {req=I2}, the request goes to index.php?req=I2. Keys
			// are not encoded.
			StringBuilder query = new StringBuilder(url);
			String sep = "";
			for (Map.Entry<String, String> entry : params.entrySet()) {
				query.append(sep).append(entry.getKey()).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				sep = "&";
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(query.toString()).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			// getInputStream throws for error statuses and for refused connections, and both cases
			// return "" through the catch block.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) > 0) {
				body.write(buffer, 0, len);
			}
			is.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
