/*
 * Looks up a stream's now-playing data on the task's background thread: load() derives the
 * status-page URL from the stream URL, reads a bounded body and hands it to parse(). A non-200
 * answer, an unparsable body or a failed request all end as TrackInfo2.empty() through the base
 * class. parse is static and needs no network, so it can be called on its own.
 */
package com.TorteTro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of the SHOUTcast (v1) server behind a live stream URL from its status page,
 * http://host:port/7.html, whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * For example "<html><body>12,1,40,100,9,128,Band - Song</body></html>".
 */
public class TrackLoader extends TrackInfoTask<String> {
  /**
   * Applies separately to connecting and to each read.
   */
  private static final int TIMEOUT_MILLIS = 10000;
  /** The page is tiny; a server that answers with audio instead is not read to the end. */
  private static final int MAX_BODY_BYTES = 16 * 1024;

  public TrackLoader(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackInfo2 load(String streamUrl) throws Exception {
    URL stream = new URL(streamUrl);
    // Only https is kept as https; every other scheme of the stream URL is replaced with http for
    // the status page.
    String protocol = "https".equalsIgnoreCase(stream.getProtocol()) ? "https" : "http";
    // Keeps the host and port of the stream and replaces its path; a port of -1, when the URL
    // gives none, means the protocol's default port.
    URL page = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
    HttpURLConnection connection = (HttpURLConnection) page.openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // Any status other than 200, a redirect included, gives null, and the listener then gets the
      // empty value.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      InputStream in = connection.getInputStream();
      try {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reading stops once at least MAX_BODY_BYTES are held; the last chunk can add up to 4095
        // bytes more.
        while (body.size() < MAX_BODY_BYTES && (n = in.read(buffer)) != -1) {
          body.write(buffer, 0, n);
        }
        return parse(new String(body.toByteArray(), "UTF-8"));
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }

  /** The status page's info, or null when the body is not seven comma-separated fields. */
  static TrackInfo2 parse(String body) {
    // Strips tags first. The limit of 7 keeps commas in the title: "12,1,40,100,9,128,Band, The -
    // Song" gives fields[6] = "Band, The - Song".
    String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    try {
      // Fields are trimmed and must be whole numbers; a single bad field makes the whole result
      // null.
      int currentListeners = Integer.parseInt(fields[0].trim());
      int status = Integer.parseInt(fields[1].trim());
      int peakListeners = Integer.parseInt(fields[2].trim());
      int maxListeners = Integer.parseInt(fields[3].trim());
      int uniqueListeners = Integer.parseInt(fields[4].trim());
      int bitrate = Integer.parseInt(fields[5].trim());
      String songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">")
          .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
          .replace("&amp;", "&");
      return new TrackInfo2(songTitle, "", "", "", status, currentListeners, uniqueListeners,
          peakListeners, maxListeners, bitrate);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Hears a stream's status lookup: the info found, or the page's text with an error code. The
   * screens' track-info helper classes implement it.
   */
  public interface TrackLoadListener {
    void onTrackLoaded(TrackInfo2 info);

    void onError(String html, int code);
  }
}
