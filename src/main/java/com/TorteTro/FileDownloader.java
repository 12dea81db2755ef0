/*
 * Started service that runs download requests one at a time on a single worker thread. The queued
 * and cancelled url sets are shared between the main and worker threads. onStartCommand counts
 * jobs on the main thread. Each finished job posts back to decrement the count and stops the
 * service once none remain. download() writes to a .part file and renames it over the target only
 * when the body is complete.
 */
package com.TorteTro;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI into TO_PATH over HTTP, one download at a time, and answers with local
 * broadcasts "com.TorteTro.FileDownloader.broadcast." DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying the extras of the
 * request. The action CANCEL with FROM_URI stops that url's download.
 */
public class FileDownloader extends Service {
  private static final String BROADCAST = "com.TorteTro.FileDownloader.broadcast.";

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
  private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set in onDestroy and read on the worker thread; volatile makes the worker see it at its next
   * check.
   */
  private volatile boolean destroyed;
  /**
   * Only touched on the main thread: incremented in onStartCommand and decremented through handler
   * posts.
   */
  private int jobs;
  /**
   * stopSelf(int) stops only when the id is the most recent one, so passing the latest id seen
   * lets the last finishing job stop the service.
   */
  private int lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    lastStartId = startId;
    // A null intent does nothing beyond recording startId.
    if (intent == null) return START_NOT_STICKY;
    String url = intent.getStringExtra("com.TorteTro.extra.FROM_URI");
    if ("com.TorteTro.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // A url not waiting or running here is reported cancelled at once.
      if (queued.contains(url)) cancelled.add(url);
      else send(report("CANCELLED", intent));
      // A cancel arriving while no job is pending stops the service right away.
      if (jobs == 0) stopSelf(startId);
    } else {
      jobs++;
      // The url is added on the main thread before the job is queued, so a cancel that comes
      // before the worker starts still finds it.
      queued.add(url);
      executor.execute(() -> {
        download(intent);
        // The decrement is posted to the main thread, so jobs is never changed from the worker.
        handler.post(() -> { if (--jobs == 0) stopSelf(lastStartId); });
      });
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Downloads still waiting report CANCELLED, the running one at its next read.
    destroyed = true;
    executor.shutdown();
    super.onDestroy();
  }

  private boolean isCancelled(String url) {
    return destroyed || cancelled.contains(url);
  }

  private Intent report(String what, Intent request) {
    // All request extras are copied into the reply, so receivers can match a broadcast to its
    // request by FROM_URI or TO_PATH.
    return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void progress(Intent request, long done, long total) {
    send(report("PROGRESS", request)
        .putExtra("com.TorteTro.extra.PROGRESS_BYTES", done)
        .putExtra("com.TorteTro.extra.TOTAL_BYTES", total));
  }

  private void download(Intent request) {
    String url = request.getStringExtra("com.TorteTro.extra.FROM_URI");
    String path = request.getStringExtra("com.TorteTro.extra.TO_PATH");
    // The body goes to path + ".part"; the target is replaced only after the whole body has been
    // read.
    File part = new File(path + ".part");
    HttpURLConnection conn = null;
    try {
      File target = new File(path);
      if (isCancelled(url)) {
        send(report("CANCELLED", request));
        return;
      }
      // An existing target without OVERWRITE ends as ERROR before any network access.
      if (target.exists() && !request.getBooleanExtra("com.TorteTro.extra.OVERWRITE", false)) {
        throw new IOException("File exists: " + path);
      }
      send(report("DOWNLOADING", request));
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      String accept = request.getStringExtra("com.TorteTro.extra.ACCEPT_HEADER");
      if (accept != null) conn.setRequestProperty("Accept", accept);
      int code = conn.getResponseCode();
      // Any status outside 200–299 is an error; for example, 304 gives 304 / 100 = 3.
      if (code / 100 != 2) throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
      String type = conn.getContentType();
      ArrayList<String> unacceptable =
          request.getStringArrayListExtra("com.TorteTro.extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null) {
        for (String t : unacceptable) {
          // Entries are matched as prefixes of the lowercased type, so "text/" matches "text/html;
          // charset=utf-8"; an entry with uppercase letters never matches.
          if (type.toLowerCase(Locale.US).startsWith(t)) throw new IOException("Unacceptable content type " + type + ": " + url);
        }
      }
      // An unknown length (-1) becomes 0, so PROGRESS then reports TOTAL_BYTES 0.
      long total = Math.max(conn.getContentLength(), 0);
      // Progress fires about every 1% of the body but no more often than every 64 KiB; for
      // example, 10,000,000 bytes gives a step of 100,000, and 1,000,000 gives 65,536.
      long step = Math.max(total / 100, 65536);
      long done = 0;
      long reported = 0;
      boolean cancel = false;
      // If the folders cannot be made, opening the .part file fails and the download ends as
      // ERROR.
      target.getParentFile().mkdirs();
      try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) >= 0; ) {
          // Cancellation is checked once per buffer, after each read returns, so a stalled read
          // delays it up to the 30 s read timeout.
          if (cancel = isCancelled(url)) break;
          out.write(buffer, 0, n);
          done += n;
          if (done - reported >= step) {
            progress(request, done, total);
            reported = done;
          }
        }
      }
      // A cancelled download deletes the partial file and never touches the target.
      if (cancel) {
        part.delete();
        send(report("CANCELLED", request));
        return;
      }
      // A final PROGRESS always follows the loop, so the last report carries the full byte count.
      progress(request, done, total);
      // Failing to delete the old target or to rename the .part file ends as ERROR.
      if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
        throw new IOException("Unable to write " + path);
      }
      send(report("DOWNLOADED", request));
    } catch (Exception e) {
      // Every failure, including bad status, content type or an existing file, removes the .part
      // file and reports ERROR with the exception's message, or its toString if it has none.
      part.delete();
      send(report("ERROR", request).putExtra("com.TorteTro.extra.ERROR_MESSAGE",
          e.getMessage() != null ? e.getMessage() : e.toString()));
    } finally {
      if (conn != null) conn.disconnect();
      // Both sets lose this url whatever the outcome, so a cancel does not carry over to a later
      // request for it.
      queued.remove(url);
      cancelled.remove(url);
    }
  }
}
