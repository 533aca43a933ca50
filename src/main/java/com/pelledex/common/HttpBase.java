package com.pelledex.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpBase {
	private static String USER_AGENT = null;

	/**
	 * Must run once before any request; requests then name the app as their user agent.
	 */
	public static void init(Context context) {
		USER_AGENT = context.getPackageName();
	}

	public byte[] getRaw(String url) throws IOException {
		return request(url, null);
	}

	/**
	 * Posts a form-encoded body and returns the response body.
	 */
	public byte[] postRaw(String url, byte[] body) throws IOException {
		return request(url, body);
	}

	/**
	 * Throws when the server can't be reached or answers with an error status.
	 */
	private byte[] request(String url, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestProperty("User-Agent", USER_AGENT);
			if (body != null) {
				// Asking for output makes HttpURLConnection send a POST; with no body the request
				// stays a GET.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// A status of 400 or more makes this throw, so an error answer reaches the caller as
			// an IOException.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toByteArray();
		} finally {
			// Runs on failure too, so a request that throws still releases its connection.
			conn.disconnect();
		}
	}
}
