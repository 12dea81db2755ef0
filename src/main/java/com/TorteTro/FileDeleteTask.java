/*
 * AsyncTask that deletes each given path on a background thread and reports one combined result on
 * the main thread through the listener, which may be null.
 */
package com.TorteTro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background. The listener hears true when none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface Listener {
    void onDeleted(boolean deleted);
  }

  private final Listener listener;

  public FileDeleteTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      File file = new File(path);
      // A file already missing counts as deleted. For example, with a deleted and b still present
      // after a failed delete, the result is false. With no paths the result is true.
      deleted &= file.delete() || !file.exists();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (listener != null) listener.onDeleted(deleted);
  }
}
