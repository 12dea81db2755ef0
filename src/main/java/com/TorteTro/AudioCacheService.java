/*
 * Keeps an in-memory map of cached audio files keyed by URL, starts their downloads, saves and
 * loads that map through helper services, and reports each change as a local broadcast. Requests
 * arrive as onStartCommand intents or as direct calls through the AudioCacheApi methods. Results
 * come back as local broadcasts from the downloader, saver, loader and updater services, each
 * handled by one of four inner receivers registered in onCreate. The receivers and request methods
 * share the active map in cache, the name in currentFileName, the in-flight names saverFileName
 * and loaderFileName, and the pendingDownloads and activeDownloads bookkeeping that holds the
 * foreground notification. When the last tracked download ends, changes are saved if
 * lastChangeTime is newer than lastSaveTime and the notification is removed.
 */
package com.TorteTro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Value passed to the AudioCacheMap constructor each time this class builds a fresh map (field
	 * initializer, onCreate and switchCache), so all three start out alike.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	} // defaultCacheSize

	/**
	 * Each call raises activeDownloads by one; the receivers lower it once per finished, cancelled
	 * or failed tracked download and leave foreground when it reaches zero, so calls and
	 * decrements must stay paired.
	 */
	private void showForeground(Notification notification)
	{
		activeDownloads++;
		// Uses the same notification id that the PROGRESS branch later passes to notify, so
		// progress updates replace this notification in place.
		startForeground(R.id.audio_download_notification, notification);
	} // showForeground

	/**
	 * Process-wide registry of maps by cache file name, shared by all instances; it stays null
	 * until the first registerCache call with a non-empty name and is then a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A non-empty name with a map stores or replaces the entry; a non-empty name with null removes
	 * it; a null or empty name does nothing.
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			} // if

			if (cacheMaps != null)
			{
				if (map != null) cacheMaps.put(filename, map);
				else cacheMaps.remove(filename);
			} // if
		} // if
	} // registerCache

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		return (
			filename != null && filename.length() > 0
			&& cacheMaps != null
		) ? cacheMaps.get(filename)
		: null;
	} // getCache

	/**
	 * Sets the flag "notfound_" plus the file name in the service's private preferences; apply
	 * writes it in the background. Nothing in this class clears the flag, so once set,
	 * mergeAndDelete skips that file from then on.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor =
					prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				} // if
			} // if
		} // if
	} // markNotFound

	/**
	 * Returns false for a null or empty name or when the flag was never written.
	 */
	private static boolean isMarkedNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				return prefs.getBoolean("notfound_"+filename, false);
			} // if
		} // if

		return false;
	} // isMarkedNotFound

	/**
	 * Starts a save only when the name differs from the save already in flight, so a repeat
	 * request for the same file while it is saving is dropped. The saver intent carries only the
	 * file name, which is why the map is registered under that name first. A save for a different
	 * name replaces saverFileName, and the saver receiver then acts only on results for that
	 * latest name.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (map != null)
			{
				if (!filename.equals(saverFileName))
				{
					Intent savIntent = new Intent(this, AudioCacheSaver.class);
					registerCache(filename, map);
					savIntent.putExtra(
						"com.TorteTro.extra.FILENAME", filename);
					saverFileName = filename;
					ContextCompat.startForegroundService(this, savIntent);
				} // if
			} // if
		} // if
	} // startSaver

	/**
	 * Name of the cache file whose map is active in cache; empty until selectCache picks one, and
	 * sent with each download so the downloader can report which file it belongs to.
	 */
	private String currentFileName = "";
	/**
	 * Name of the file being saved, or empty when idle; saver results for any other name are
	 * ignored.
	 */
	private String saverFileName;
	/**
	 * Name of the file being loaded, or empty when idle; loadCache will not start a second load of
	 * this name.
	 */
	private String loaderFileName;

	/**
	 * Selects the map for filename. With none registered, a fresh empty map is installed (or, when
	 * loadFromDisk is set, the working map is kept) and registered at once, and a disk load is
	 * started. Its LOADED broadcast calls back here with loadFromDisk set.
	 */
	private void switchCache(String filename, boolean loadFromDisk)
	{
		AudioCacheMap map = getCache(filename);

		if (map == null)
		{
			// On a first selection or a LOADED callback (loadFromDisk set) the working map is kept
			// and registered under the new name; otherwise it is replaced by an empty map.
			if (!loadFromDisk || cache == null)
				cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = cacheListener;
			registerCache(filename, cache);
			// The load runs in the background; its LOADED broadcast returns here with loadFromDisk
			// set and then finds the map just registered.
			loadCache(filename);
		} // if

		else
		{
			// Listeners are rebound so a map taken from the registry reports deletions and status
			// changes through this service.
			map.deleteListener = deleteListener;
			map.statusListener = cacheListener;
			// When a registered map replaces the working one after a load, the registered map's
			// merge is given the working map first; on a plain switch the working map is replaced
			// without merging.
			if (loadFromDisk && cache != null && map != cache) map.merge(cache);
			cache = map;
		} // else

		currentFileName = filename;
	} // switchCache

	private void saveIfChanged()
	{
		if (hasChanges())
		{
			startSaver(currentFileName, cache);
		} // if
	} // saveIfChanged

	/**
	 * Handles the saver's outcome. Each branch acts only when the name matches saverFileName, then
	 * clears it so another save of that file can start, and starts a load deferred in
	 * pendingLoadName if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.TorteTro.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.TorteTro.extra.FILENAME");

				if (filename != null && filename.equals(saverFileName))
				{
					// Only a successful save moves lastSaveTime, so hasChanges stays false until
					// the status listener next stamps lastChangeTime.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					saverFileName = "";

					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						loadCache(pendingLoadName);
						pendingLoadName = "";
					} // if
				} // if

				return;
			} // if

			if ("com.TorteTro.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.TorteTro.extra.FILENAME");

				if (filename != null && filename.equals(saverFileName))
				{
					broadcastCancelled(filename);
					saverFileName = "";

					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						loadCache(pendingLoadName);
						pendingLoadName = "";
					} // if
				} // if

				return;
			} // if

			if ("com.TorteTro.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.TorteTro.extra.FILENAME");

				if (filename != null && filename.equals(saverFileName))
				{
					broadcastError();
					saverFileName = "";

					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						loadCache(pendingLoadName);
						pendingLoadName = "";
					} // if
				} // if

				return;
			} // if
		} // onReceive
	} // class AudioCacheSaverReceiver

	/**
	 * Handles loader results in two modes: a plain load of the current file, or a load started by
	 * mergeAndDelete, marked by the MERGE_AND_DELETE extra, that folds another file into the
	 * active map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.TorteTro.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.TorteTro.extra.FILENAME");

				if (filename == null || filename.length() == 0) return;

				boolean mergeAndDelete =
					intent.getBooleanExtra(
						"com.TorteTro.extra.MERGE_AND_DELETE", false);

				boolean merged = false;

				if (mergeAndDelete)
				{
					// The current file is never merged into itself; only a file whose map the
					// loader has put in the registry takes part.
					if (filename != null && filename.length() > 0
						&& !filename.equals(currentFileName))
					{
						AudioCacheMap map = getCache(filename);

						if (map != null)
						{
							if (map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = cacheListener;

								if (map != cache && cache != null)
								{
									// The other file's map is given the working map, then becomes
									// the active map under the current name, so the combined
									// entries are saved under currentFileName.
									map.merge(cache);
								} // if

								cache = map;
								registerCache(currentFileName, cache);
							} // if

							// The merged file is deleted in the background and its outcome
							// ignored, then flagged so mergeAndDelete will not request it again.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();

							if (file.exists())
							{
								FileDeleteTask tsk =
									new FileDeleteTask(((deleted) -> {}));
								tsk.execute(path);
							} // if

							markNotFound(AudioCacheService.this, filename);

							if (filename != null && filename.length() > 0
								&& cacheMaps != null)
							{
								// Removing the registry entry makes getCache for the merged name
								// return null from now on.
								cacheMaps.remove(filename);
							} // if

							merged = true;
						} // if
					} // if

					if (merged)
					{
						// Stamping lastChangeTime makes hasChanges true, so the combined map is
						// written by the next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					} // if

					return;
				} // if

				// Results for a file that is no longer current are ignored. For the current one,
				// switchCache with loadFromDisk swaps in the loaded map from the registry, as
				// traced in switchCache.
				if (filename.equals(currentFileName))
				{
					switchCache(filename, true);

					if (filename.equals(pendingLoadName)) pendingLoadName = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Clearing the in-flight name lets loadCache start another load of this file.
					loaderFileName = "";
				} // if

				return;
			} // if

			if ("com.TorteTro.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.TorteTro.extra.FILENAME");

				if (filename != null && filename.equals(loaderFileName))
				{
					broadcastCancelled(filename);
					loaderFileName = "";
				} // if

				return;
			} // if

			if ("com.TorteTro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.TorteTro.extra.FILENAME");

				boolean mergeAndDelete =
					intent.getBooleanExtra(
						"com.TorteTro.extra.MERGE_AND_DELETE", false);

				// In merge mode a missing file is only flagged so it is not requested again; no
				// error reaches listeners.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				} // if

				if (filename != null && filename.equals(loaderFileName))
				{
					broadcastError();
					loaderFileName = "";
				} // if

				return;
			} // if

			if ("com.TorteTro.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.TorteTro.extra.FILENAME");

				boolean mergeAndDelete =
					intent.getBooleanExtra(
						"com.TorteTro.extra.MERGE_AND_DELETE", false);

				// Merge-mode errors are dropped without flagging, so a later mergeAndDelete call
				// for the file tries it again.
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loaderFileName))
					{
						broadcastError();
						loaderFileName = "";
					} // if
				} // if

				return;
			} // if
		} // onReceive
	} // class AudioCacheLoaderReceiver

	/**
	 * Handles results from the updater, which FileDownloaderReceiver starts for downloads that
	 * belong to another cache file. Keys in pendingDownloads release one active-download slot;
	 * other keys only get the DOWNLOADED broadcast on success.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.TorteTro.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(
					"com.TorteTro.extra.KEY");

				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(
						"com.TorteTro.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(
							"com.TorteTro.extra.AUTOPLAY", false);

					// The autoplay intent is sent before any bookkeeping; a cancelled
					// PendingIntent just means nothing plays.
					if (autoplay)
					{
						PendingIntent autoplayIntent =
							intent.getParcelableExtra(
								"com.TorteTro.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} // try

							catch (PendingIntent.CanceledException ignore)
							{} // catch
						} // if
					} // if

					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							// pendingDownloads goes back to null each time it empties, so a null
							// set means nothing is pending.
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							} // if
						} // if

						broadcastDownloaded(key, path);
						// Pairs with the increment in showForeground; the clamp at zero keeps an
						// unmatched result from driving the count negative, and reaching zero
						// saves pending changes and drops the notification.
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						} // if
					} // if

					else
					{
						broadcastDownloaded(key, path);
					} // else
				} // if

				return;
			} // if

			if ("com.TorteTro.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(
					"com.TorteTro.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							} // if
						} // if

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						} // if
					} // if
				} // if

				return;
			} // if

			if ("com.TorteTro.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(
					"com.TorteTro.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							} // if
						} // if

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						} // if
					} // if
				} // if

				return;
			} // if
		} // onReceive
	} // class AudioCacheUpdaterReceiver

	/**
	 * Handles downloader broadcasts. current is true when the download was started for the active
	 * cache file, because download() sends currentFileName; downloads for other files are still
	 * processed when the active map already holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String filename = intent.getStringExtra(
				"com.TorteTro.extra.AUDIO_CACHE_FILENAME");

			boolean current = (
				filename != null && filename.equals(currentFileName));

			if ("com.TorteTro.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra(
					"com.TorteTro.extra.FROM_URI");

				if (url != null && url.length() > 0
					&& (current || cache.hasItem(url)))
				{
					String path = intent.getStringExtra(
						"com.TorteTro.extra.TO_PATH");

					cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
					// download() has already added the URL; adding it again to the set changes
					// nothing.
					addPending(url);
					broadcastDownloading(url, path);
				} // if
			} // if

			if ("com.TorteTro.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra(
					"com.TorteTro.extra.FROM_URI");

				if (url != null && url.length() > 0)
				{
					if (current || cache.hasItem(url))
					{
						String path = intent.getStringExtra(
							"com.TorteTro.extra.TO_PATH");

						cache.setDownloaded(url, true);
						cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(
							"com.TorteTro.extra.AUTOPLAY", false);

						if (autoplay)
						{
							PendingIntent autoplayIntent =
								intent.getParcelableExtra(
									"com.TorteTro.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								} // try

								catch (PendingIntent.CanceledException ignore)
								{} // catch
							} // if
						} // if

						// Computed before the URL leaves pendingDownloads, since isPending would
						// be false afterwards.
						boolean wanted = current || isPending(url);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							} // if
						} // if

						broadcastDownloaded(url, path);

						if (wanted)
						{
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							} // if
						} // if
					} // if

					// Runs even when the block above updated the active map, so a download tagged
					// with another file is always handed to the updater for that file.
					if (!current)
					{
						String path = intent.getStringExtra(
							"com.TorteTro.extra.TO_PATH");

						// the download belongs to another cache file: let the updater record it there
						if (filename != null && filename.length() > 0
							&& url != null && url.length() > 0
							&& path != null && path.length() > 0)
						{
							Intent updIntent = new Intent(
								"com.TorteTro.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(),
								AudioCacheUpdater.class
							);

							if (intent != null)
							{
								// All original extras, such as autoplay and timestamp, are copied
								// first, and the file name, key and path are then set explicitly.
								updIntent.putExtras(intent.getExtras());
							} // if

							updIntent.putExtra(
								"com.TorteTro.extra.AUDIO_CACHE_FILENAME", filename);

							updIntent.putExtra(
								"com.TorteTro.extra.KEY", url);

							updIntent.putExtra(
								"com.TorteTro.extra.PATH", path);

							ContextCompat.startForegroundService(
								AudioCacheService.this, updIntent);
						} // if
					} // if
				} // if

				return;
			} // if

			if ("com.TorteTro.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra(
					"com.TorteTro.extra.FROM_URI");

				if (url != null && url.length() > 0
					&& (current || cache.hasItem(url)))
				{
					long progress = intent.getLongExtra(
						"com.TorteTro.extra.PROGRESS_BYTES", 0L);

					long total = intent.getLongExtra(
						"com.TorteTro.extra.TOTAL_BYTES", 0L);

					String title = "";
					String path = intent.getStringExtra(
						"com.TorteTro.extra.TO_PATH");

					// Shows only the file name, e.g. a path ending "/cache/abc.mp3" gives
					// "abc.mp3"; a backslash is tried when no slash exists, and a path with
					// neither is shown whole.
					if (path != null)
					{
						title = path;
						int pos = title.lastIndexOf('/');
						if (pos < 0) pos = title.lastIndexOf('\\');
						if (pos >= 0) title = title.substring(pos+1);
					} // if

					// The shared builder is reused, so the text set here stays on later
					// notifications until replaced; the byte counts are cast to int for the
					// progress bar.
					Notification notification = getNotificationBuilder()
						.setContentText(title)
						.setProgress((int)total, (int)progress, false)
						.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				} // if

				return;
			} // if

			if ("com.TorteTro.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra(
					"com.TorteTro.extra.FROM_URI");

				if (url != null && url.length() > 0
					&& (current || cache.hasItem(url)))
				{
					// The status is set before the pending check, so the map records the cancel
					// even when this service is not tracking the URL.
					cache.setStatus(url, CacheItem.CacheState.CANCELLED);

					if (current || isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							} // if
						} // if

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						} // if
					} // if
				} // if

				return;
			} // if

			if ("com.TorteTro.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra(
					"com.TorteTro.extra.FROM_URI");

				if (url != null && url.length() > 0
					&& (current || cache.hasItem(url)))
				{
					cache.setStatus(url, CacheItem.CacheState.ERROR);
					String msg = intent.getStringExtra(
						"com.TorteTro.extra.ERROR_MESSAGE");

					// The downloader's message goes out in the FILE extra of an ERROR broadcast;
					// without a message the generic error with an empty FILE is sent.
					if (msg != null && msg.length() > 0)
					{
						Intent errIntent = new Intent();

						errIntent.setAction(
							"com.TorteTro.AudioCache.broadcast.ERROR");

						errIntent.addCategory(Intent.CATEGORY_DEFAULT);

						errIntent.putExtra(
							"com.TorteTro.extra.FILE", msg);

						localBroadcast.sendBroadcast(errIntent);
					} // if

					else broadcastError();

					if (current || isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							} // if
						} // if

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						} // if
					} // if
				} // if

				return;
			} // if
		} // onReceive
	} // class FileDownloaderReceiver

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	} // onBind

	@Override public void onCreate()
	{
		super.onCreate();
		NetworkState.init(this);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		notificationManager =
			(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; the "audio_cache" channel is the one
		// getNotificationBuilder uses, set to low importance with no lights, vibration or badge
		// and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final String channelName = getString(
				R.string.audio_manager_notification_channel);

			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				channelName, NotificationManager.IMPORTANCE_LOW
			);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		} // if

		// The field initializer has already built a map, so this covers only a null map or the
		// shared EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		} // if

		cache.statusListener = cacheListener;

		// Each receiver is created and registered only once; onDestroy unregisters it and resets
		// the field, and the saver and loader in-flight names start out empty.
		if (downloaderReceiver == null)
		{
			IntentFilter fromDownloader = new IntentFilter(
				"com.TorteTro.FileDownloader.broadcast.DOWNLOADED");

			fromDownloader.addAction("com.TorteTro.FileDownloader.broadcast.DOWNLOADING");
			fromDownloader.addAction("com.TorteTro.FileDownloader.broadcast.PROGRESS");
			fromDownloader.addAction("com.TorteTro.FileDownloader.broadcast.CANCELLED");
			fromDownloader.addAction("com.TorteTro.FileDownloader.broadcast.ERROR");
			fromDownloader.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				localBroadcast.registerReceiver(downloaderReceiver, fromDownloader);
			} // if
		} // if

		if (saverReceiver == null)
		{
			IntentFilter fromSaver = new IntentFilter(
				"com.TorteTro.AudioCacheSaver.broadcast.SAVED");

			fromSaver.addAction("com.TorteTro.AudioCacheSaver.broadcast.CANCELLED");
			fromSaver.addAction("com.TorteTro.AudioCacheSaver.broadcast.ERROR");
			fromSaver.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcast.registerReceiver(saverReceiver, fromSaver);
				saverFileName = "";
			} // if
		} // if

		if (loaderReceiver == null)
		{
			IntentFilter fromLoader = new IntentFilter(
				"com.TorteTro.AudioCacheLoader.broadcast.LOADED");

			fromLoader.addAction("com.TorteTro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			fromLoader.addAction("com.TorteTro.AudioCacheLoader.broadcast.CANCELLED");
			fromLoader.addAction("com.TorteTro.AudioCacheLoader.broadcast.ERROR");
			fromLoader.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcast.registerReceiver(loaderReceiver, fromLoader);
				loaderFileName = "";
			} // if
		} // if

		if (updaterReceiver == null)
		{
			IntentFilter fromUpdater = new IntentFilter(
				"com.TorteTro.AudioCacheUpdater.broadcast.SAVED");

			fromUpdater.addAction("com.TorteTro.AudioCacheUpdater.broadcast.CANCELLED");
			fromUpdater.addAction("com.TorteTro.AudioCacheUpdater.broadcast.ERROR");
			fromUpdater.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				localBroadcast.registerReceiver(updaterReceiver, fromUpdater);
			} // if
		} // if
	} // onCreate

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	} // onLowMemory

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	} // onTaskRemoved

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	} // onUnbind

	@Override public void onDestroy()
	{
		// Receivers are removed first so no broadcast runs against the map after it is detached
		// below.
		if (downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		} // if

		if (saverReceiver != null)
		{
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFileName = "";
		} // if

		if (loaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		} // if

		if (updaterReceiver != null)
		{
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		} // if

		// A final save starts before the listeners are detached; the saver uses the map registered
		// under currentFileName.
		saveIfChanged();

		if (cache != null)
		{
			// The map may live on in the static registry, so its listeners are cleared to stop it
			// calling into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		} // if

		cache = null;
		super.onDestroy();
	} // onDestroy

	/**
	 * Dispatches on the intent action; every path returns START_NOT_STICKY, so the system does not
	 * restart the service after killing it. START and SET_ITEM only ensure the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.TorteTro.AudioCache.action.START"))
		{
			return Service.START_NOT_STICKY;
		} // if

		if (action.equals("com.TorteTro.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra(
				"com.TorteTro.extra.FILENAME");

			// An empty or missing name falls back to the current file, and ONLY_IF_CHANGED skips
			// the save unless hasChanges is true.
			if ((filename == null || filename.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			} // if

			boolean onlyIfChanged = intent.getBooleanExtra(
				"com.TorteTro.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || hasChanges())
			{
				saveCache(filename);
			} // if

			return Service.START_NOT_STICKY;
		} // if

		if (action.equals("com.TorteTro.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra(
				"com.TorteTro.extra.FILENAME");

			if ((filename == null || filename.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			} // if

			loadCache(filename);
			return Service.START_NOT_STICKY;
		} // if

		if (action.equals("com.TorteTro.AudioCache.action.SET_ITEM"))
		{
			return Service.START_NOT_STICKY;
		} // if

		if (action.equals("com.TorteTro.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra(
				"com.TorteTro.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra(
				"com.TorteTro.extra.OVERWRITE", false);

			boolean autoplay = intent.getBooleanExtra(
				"com.TorteTro.extra.AUTOPLAY", false);

			PendingIntent autoplayIntent =
				intent.getParcelableExtra(
					"com.TorteTro.extra.AUTOPLAY_INTENT");

			download(url, overwrite, autoplay, autoplayIntent);
			return Service.START_NOT_STICKY;
		} // if

		if (action.equals("com.TorteTro.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra(
				"com.TorteTro.extra.FROM_URI");

			deleteFromCache(url);
			return Service.START_NOT_STICKY;
		} // if

		return Service.START_NOT_STICKY;
	} // onStartCommand

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * URLs whose download results this service is tracking; null whenever empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Number of showForeground calls not yet matched by a finished, cancelled or failed result;
	 * the receivers keep it at zero or above.
	 */
	private int activeDownloads;
	private String pendingLoadName = "";

	/**
	 * hasChanges compares these two: the status listener stamps lastChangeTime, a successful save
	 * stamps lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Declared before cache because Java runs field initializers in source order; placed after it,
	 * cache would be built with a null delete listener.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
	(filename, path, deleted) ->
	{
		if (deleted) broadcastDeleted(filename, path);
		else broadcastErrorMessage(filename,
			getString(R.string.unable_to_delete_file, path));
	}; // deleteListener

	private AudioCacheMap cache = new AudioCacheMap(
		defaultCacheSize(), deleteListener
	);

	/**
	 * Declared after cache, so the initializer above cannot attach it; onCreate and switchCache
	 * do. Each status change marks the map changed, is rebroadcast as STATUS_CHANGE with the state
	 * name and file, and is then passed to statusListener if set.
	 */
	private AudioCacheApi.StatusListener cacheListener =
	(path, value) ->
	{
		lastChangeTime = System.currentTimeMillis();

		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.STATUS_CHANGE");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.TorteTro.extra.STATUS", value.name());

		intent.putExtra(
			"com.TorteTro.extra.FILE", path);

		this.localBroadcast.sendBroadcast(intent);
		if (this.statusListener != null) this.statusListener.onStatusChanged(path, value);
	}; // cacheListener

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused; callers set the content text each time, which is why download()
		// sets it to empty.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(
				this.getApplicationContext(),
				"audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		} // if

		return notificationBuilder;
	} // getNotificationBuilder

	// AudioCacheApi

	public final void setSize(String value, int size)
	{
		if (cache != null) cache.setSize(value, size);
	} // setSize

	public final void setSizeAndStatus(String value, int size,
		CacheItem.CacheState status)
	{
		if (cache != null) cache.setSizeAndStatus(value, size, status);
	} // setSizeAndStatus

	public final void setStatus(String value, CacheItem.CacheState status)
	{
		if (cache != null) cache.setStatus(value, status);
	} // setStatus

	public final void setDownloaded(String value, boolean downloaded)
	{
		if (cache != null) cache.setDownloaded(value, downloaded);
	} // setDownloaded

	/**
	 * Returns true when the URL is already pending, already on disk, or queued now; false with no
	 * map, an empty URL, or no network. Example: overwrite false, item downloaded and its file
	 * present gives READY plus ALREADY_IN_CACHE, with no notification and no download. The
	 * overwrite argument only skips that shortcut; the downloader always receives OVERWRITE false.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay,
		PendingIntent autoplayIntent)
	{
		if (isPending(url)) return true;
		if (cache != null)
		{
			if (url != null && url.length() > 0)
			{
				if (!overwrite)
				{
					if (cache.isDownloaded(url))
					{
						String path = cache.getFilePath(url);

						if (new File(path).exists())
						{
							cache.setStatus(url, CacheItem.CacheState.READY);
							broadcastAlreadyInCache(url, path);
							return true;
						} // if
					} // if
				} // if

				// Offline returns false before any status change, so the item keeps its previous
				// state.
				if (!NetworkState.isConnected()) return false;
				cache.setStatus(url, CacheItem.CacheState.QUEUED);
				File folder = new File(cache.getCachePath());
				folder.mkdirs();
				// The file name is assigned before getFilePath is read for TO_PATH, so the path
				// sent uses the new name.
				String filename = cache.createFileName(url);
				cache.setFileName(url, filename);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", url);
				downloadIntent.putExtra("com.TorteTro.extra.TO_PATH", cache.getFilePath(url));
				downloadIntent.putExtra("com.TorteTro.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", autoplay);

				downloadIntent.putExtra(
					"com.TorteTro.extra.AUDIO_CACHE_FILENAME", currentFileName);

				downloadIntent.putExtra(
					"com.TorteTro.extra.TIMESTAMP",
					System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					downloadIntent.putExtra(
						"com.TorteTro.extra.AUTOPLAY_INTENT",
						autoplayIntent);
				} // if

				downloadIntent.putExtra(
					"com.TorteTro.extra.OVERWRITE", false);

				// The downloader is told to reject text/html responses so an HTML page is not
				// stored as audio.
				ArrayList<String> unacceptableList = new ArrayList<>();
				unacceptableList.add("text/html");

				downloadIntent.putStringArrayListExtra(
					"com.TorteTro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);

				// One showForeground per queued download, matched later by one decrement when the
				// downloader reports completion, cancel or error.
				showForeground(getNotificationBuilder().setContentText("").build());
				startService(downloadIntent);
				addPending(url);
				return true;
			} // if
		} // if

		return false;
	} // download

	private void saveCache(String value)
	{
		startSaver(value, cache);
	} // saveCache

	public final String getCachePath()
	{
		if (cache != null)
		{
			return cache.getCachePath();
		} // if

		return "";
	} // getCachePath

	public final boolean queueDownload(String url)
	{
		return download(url, false, false, null);
	} // queueDownload

	/**
	 * Only a QUEUED or DOWNLOADING item gets a cancel request; the downloader's CANCELLED
	 * broadcast then updates the status and the counters.
	 */
	public final void cancelDownload(String url)
	{
		if (cache != null)
		{
			if (url != null && url.length() > 0)
			{
				CacheItem.CacheState status = cache.getStatus(url);

				if (status == CacheItem.CacheState.QUEUED
					|| status == CacheItem.CacheState.DOWNLOADING)
				{
					Intent cancelIntent = new Intent(
						"com.TorteTro.FileDownloader.action.CANCEL",
						null, getApplicationContext(),
						FileDownloader.class);

					cancelIntent.putExtra(
						"com.TorteTro.extra.FROM_URI", url);

					cancelIntent.putExtra(
						"com.TorteTro.extra.TIMESTAMP",
						System.currentTimeMillis());

					cancelIntent.putExtra(
						"com.TorteTro.extra.AUDIO_CACHE_FILENAME",
						currentFileName);

					startService(cancelIntent);
				} // if
			} // if
		} // if
	} // cancelDownload

	/**
	 * Returns true for any item marked downloaded, before the background delete finishes; its
	 * outcome arrives as a DELETED or ERROR broadcast. When the file is already gone the flags are
	 * reset with no broadcast.
	 */
	public final boolean deleteFromCache(final String url)
	{
		if (cache != null)
		{
			if (url != null && url.length() > 0)
			{
				if (cache.isDownloaded(url))
				{
					final String path = cache.getFilePath(url);

					if (path != null && path.length() > 0)
					{
						if (new File(path).exists())
						{
							FileDeleteTask deleteTask =
								new FileDeleteTask((deleted) ->
							{
								if (deleted)
								{
									cache.setDownloaded(url, false);
									cache.setStatus(url, CacheItem.CacheState.READY);
									broadcastDeleted(url, path);
								} // if

								else
								{
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
								} // else
							});

							deleteTask.execute(path);
						} // if
						else
						{
							cache.setDownloaded(url, false);
							cache.setStatus(url, CacheItem.CacheState.READY);
						} // else
					} // if

					return true;
				} // if
			} // if
		} // if

		return false;
	} // deleteFromCache

	/**
	 * Read accessors fall back to empty values once onDestroy has cleared the map.
	 */
	public final CacheItem getItem(String key)
	{
		if (cache != null) return cache.getItem(key);
		return CacheItem.empty();
	} // getItem

	public final boolean hasItem(String key)
	{
		return (cache != null) ? cache.hasItem(key) : false;
	} // hasItem

	public final boolean isDownloaded(String key)
	{
		return (cache != null) ? cache.isDownloaded(key) : false;
	} // isDownloaded

	public final String getFilePath(String key)
	{
		return (cache != null) ? cache.getFilePath(key) : "";
	} // getFilePath

	public final String getItemPath(String key)
	{
		return (cache != null) ? cache.getItemPath(key) : "";
	} // getItemPath

	/**
	 * Ignores empty names and a name already loading; loaderFileName is set first so a repeat
	 * request is blocked until the loader reports back.
	 */
	final void loadCache(String value)
	{
		if (value != null && value.length() > 0)
		{
			if (!value.equals(loaderFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.TorteTro.extra.FILENAME", value);
				loaderFileName = value;
				startService(intent);

				if (value.equals(pendingLoadName))
				{
					pendingLoadName = "";
				} // if
			} // if
		} // if
	} // loadCache

	private AudioCacheApi.StatusListener statusListener;
	LocalBroadcastManager localBroadcast;

	/**
	 * Three paths: the current name does nothing; with a previous file, its map is registered and
	 * saved and an empty map replaces it; on the first selection the working map is kept, merged
	 * or registered under the name via switchCache with loadFromDisk. A null map after onDestroy
	 * falls through to a fresh empty map.
	 */
	public final void selectCache(final String value)
	{
		if (value.length() > 0)
		{
			if (cache != null)
			{
				if (value.equals(currentFileName))
				{
					return;
				} // if

				if (currentFileName != null && currentFileName.length() > 0)
				{
					registerAndSave();
				} // if

				else
				{
					switchCache(value, true);
					return;
				} // else
			} // if

			switchCache(value, false);
		} // if
	} // selectCache

	private void registerAndSave()
	{
		// Registering first keeps the old map reachable through getCache after the switch and
		// gives the saver a map to find by name.
		registerCache(currentFileName, cache);
		saveCache(currentFileName);
	} // registerAndSave

	private boolean hasChanges()
	{
		// Example: a change at 5000 ms and a save at 4000 ms gives true; after a SAVED at 6000 ms
		// it gives false.
		return (lastChangeTime > lastSaveTime);
	} // hasChanges

	private void addPending(String url)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		} // if

		pendingDownloads.add(url);
	} // addPending

	final boolean isPending(String url)
	{
		return (pendingDownloads != null
			&& url != null
			&& pendingDownloads.contains(url)
		);
	} // isPending

	/**
	 * Skips files flagged as merged or missing and the current file; the loader runs in merge mode
	 * without touching loaderFileName, so it does not block a normal load, and its results are
	 * handled in AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String value)
	{
		if (value.length() > 0)
		{
			if (!isMarkedNotFound(this, value))
			{
				if (!value.equals(currentFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.TorteTro.extra.FILENAME", value);
					intent.putExtra("com.TorteTro.extra.MERGE_AND_DELETE", true);
					startService(intent);
				} // if
			} // if
		} // if
	} // mergeAndDelete

	/**
	 * All broadcasts below are local to the app and carry the default category, which every filter
	 * registered in onCreate also uses.
	 */
	private void broadcastAlreadyInCache(String url, String path)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.ALREADY_IN_CACHE");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.TorteTro.extra.FROM_URI", url);

		intent.putExtra(
			"com.TorteTro.extra.TO_PATH", path);

		localBroadcast.sendBroadcast(intent);
	} // broadcastAlreadyInCache

	private void broadcastDownloading(String url, String path)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.DOWNLOADING");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.TorteTro.extra.FROM_URI", url);

		intent.putExtra(
			"com.TorteTro.extra.TO_PATH", path);

		localBroadcast.sendBroadcast(intent);
	} // broadcastDownloading

	final void broadcastDownloaded(String url, String path)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.DOWNLOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.TorteTro.extra.FROM_URI", url);

		intent.putExtra(
			"com.TorteTro.extra.TO_PATH", path);

		localBroadcast.sendBroadcast(intent);
	} // broadcastDownloaded

	final void broadcastDeleted(String url, String path)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.DELETED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TorteTro.extra.FROM_URI", url);
		intent.putExtra("com.TorteTro.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(intent);
	} // broadcastDeleted

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.LOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TorteTro.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	} // broadcastLoaded

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.SAVED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TorteTro.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	} // broadcastSaved

	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The empty FILE extra tells listeners that no specific file is named.
		intent.putExtra(
			"com.TorteTro.extra.FILE", "");

		localBroadcast.sendBroadcast(intent);
	} // broadcastError

	final void broadcastErrorMessage(String path, String msg)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Unlike the downloader error branch, the message here goes in ERROR_MESSAGE and the
		// affected file or URL in FILE.
		intent.putExtra(
			"com.TorteTro.extra.ERROR_MESSAGE", msg);

		intent.putExtra(
			"com.TorteTro.extra.FILE", path);

		localBroadcast.sendBroadcast(intent);
	} // broadcastErrorMessage

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.TorteTro.AudioCache.broadcast.CANCELLED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TorteTro.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	} // broadcastCancelled
} // class AudioCacheService
