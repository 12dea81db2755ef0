/*
 * Serves canned HTTP answers for one test. The constructor binds a free port, starts the server
 * and points the JVM's HTTP proxy at it. Tests then register bodies with put and delays with hold,
 * and every request, whatever host it named, goes to answer. Both maps are written from the test
 * thread and read on the server's, hence the concurrent maps. close must follow every
 * construction.
 */
package com.TorteTro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 that the tests start. It is set as the JVM's HTTP proxy, so the
 * remote entries in the resource arrays are answered here, by path. Every .m3u path that has no
 * body of its own answers a playlist of two remote tracks.
 */
final class LocalServer implements AutoCloseable {
  static final String HOST = "http://media.tortetro.test";

  private final HttpServer server;
  /**
   * Path to {content type, body}, in that order, as put stores them and answer reads them.
   */
  private final Map<String, String[]> bodies = new ConcurrentHashMap<>();
  private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

  LocalServer() throws IOException {
    // Port 0 lets the system pick a free port, which port() reads back; a backlog of 0 takes the
    // system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        answer(exchange);
      }
    });
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port()));
  }

  int port() {
    return server.getAddress().getPort();
  }

  /** A URL on this server, reached directly. */
  String url(String path) {
    return "http://127.0.0.1:" + port() + path;
  }

  void put(String path, String contentType, String body) {
    bodies.put(path, new String[] {contentType, body});
  }

  /** Requests for path wait (the server with them) until the returned latch is counted down. */
  CountDownLatch hold(String path) {
    CountDownLatch latch = new CountDownLatch(1);
    holds.put(path, latch);
    return latch;
  }

  private void answer(HttpExchange exchange) throws IOException {
    // Through a proxy the request line carries the full URL, so only its path is kept. A remote
    // entry and url(path) with the same path get the same answer.
    String path = exchange.getRequestURI().getPath();
    CountDownLatch hold = holds.get(path);
    try {
      // A hold never counted down delays the answer 10 seconds, then it goes out anyway. The latch
      // stays registered, so once counted down, later requests for that path pass at once.
      if (hold != null) hold.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    String[] body = bodies.get(path);
    // A put for the path wins over this default. The default has three entries, the last a live
    // stream on port 8000 of HOST whose path, /live, gets a 404 unless put.
    if (body == null && path.endsWith(".m3u")) {
      body = new String[] {"audio/x-mpegurl", "#EXTM3U\n"
          + "#EXTINF:-1,Remote one\n" + HOST + "/tracks/remote_one.mp3\n"
          + "#EXTINF:-1,Remote two\n" + HOST + "/tracks/remote_two.mp3\n"
          + "#EXTINF:-1,Live radio\n" + HOST + ":8000/live\n"};
    }
    if (body == null) {
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] bytes = body[1].getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", body[0]);
    // The UTF-8 byte count is declared, not the string length, since non-ASCII text takes more
    // bytes than chars.
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    // stop(0) returns at once without waiting for exchanges in progress.
    server.stop(0);
  }
}
