package com.pelledex.throwdroid;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the rank server inside a test: the app's HTTP reaches it through the proxy setting, and
 * it answers each request with the status and body the test gives, noting the request.
 */
class RankServerDouble {
	final List<String> requests = new ArrayList<>();
	int status = 200;
	String body = "[]";
	/** Requests wait until it is counted down: a test sets a closed one to see what shows meanwhile. */
	volatile CountDownLatch open = new CountDownLatch(0);
	private final HttpServer server;

	RankServerDouble() throws Exception {
		// Port 0 takes any free port; the proxy below reads the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			if ("POST".equals(exchange.getRequestMethod())) {
				// The body is noted so tests can compare whole submissions.
				request += " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			}
			try {
				// Blocks the server's single thread, so while the latch is closed no request is
				// answered.
				open.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// The server's thread adds while tests read the list.
			synchronized (requests) {
				requests.add(request);
			}
			byte[] answer = body.getBytes(StandardCharsets.UTF_8);
			// The length must be above 0: HttpServer takes 0 as chunked, not empty.
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	void stop() {
		server.stop(0);
		// Cleared so later tests reach hosts directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
