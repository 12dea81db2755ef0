/*
 * Runs playlist requests one at a time on a background worker thread: it loads a playlist file,
 * expands the loaded playlist from four string-array resources, and saves a playlist back to a
 * file. Every step records a status both in a volatile field and in private SharedPreferences, so
 * other components can query progress through the static readers without binding to the service.
 * Results go out as local broadcasts that carry the filename, the playlist id or the status name.
 * Load, expand and save share one static loaded playlist, so expand and save act on whatever the
 * last successful load, expand or setLoadedPlaylist call left there. Cancel requests are handled
 * in onStartCommand on the main thread, which flags the loader and expander currently in use.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589330845_3a12e74eee_PlaylistManager extends IntentService {
	/**
	 * Request actions are matched in onHandleIntent, and ACTION_CANCEL also in onStartCommand;
	 * only ACTION_LOAD has an intent factory in this class.
	 */
	private static final String ACTION_LOAD = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.action.CANCEL";

	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered with
	 * that manager in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use the shorter com.TorteTro.PlaylistManager. prefix, so getPrefix()
	 * does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; when absent, onHandleIntent uses 86400000 ms (24 hours), and a value of zero
	 * or less turns the staleness check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused for both loading and saving, which is why onDestroy checks for SAVING before marking
     * it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

	public Audioplayer_1589330845_3a12e74eee_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1589330845_3a12e74eee_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Shared prefix of the action, broadcast and preference names, including the trailing dot.
	 */
	public static String getPrefix() {
		return "com.TorteTro.Audioplayer_1589330845_3a12e74eee.PlaylistManager.";
	}
	
	/**
	 * Passes a max age of 0, so the loaded file is accepted whatever its saved timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589330845_3a12e74eee_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper relies on this manager, so broadcasts only work once onCreate has
		// run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone, while a pending or running load and expansion are
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
            playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		Intent broadcastIntent;
    		
    		if (ACTION_LOAD.equals(action)) {
    			Playlist loaded = null;
    			// Set before the extras are read, so isLoadingOrExpanding reports true for the
    			// whole load.
    			setStatus(PlaylistStatus.LOADING);
    			
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		
        		// A missing or empty filename gives ERROR_LOADING; broadcastError leaves out a
        		// null filename.
        		if (filename != null && !"".equals(filename)) {
	        		loaded = loadPlaylist(filename, maxAge);
	        		// Cancellation is checked before the result, so a playlist that did load is
	        		// thrown away here and never stored. The check also covers any expander this
	        		// instance still holds.
	        		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
	        			(playlistExpander != null && playlistExpander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else if (loaded != null) {
	        			if (loaded != null) {
		    				broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The shared playlist is replaced only on this success path.
		    				loadedPlaylist = loaded;
		    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		    				
		    				broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        		} else {
	        			// The status extra gives the reason set by loadPlaylist: STALE, NOT_FOUND
	        			// or ERROR_LOADING. It stays LOADING when the loader failed without
	        			// throwing.
	        			broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(broadcastIntent);
	        		}
        		} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
    		} else if (ACTION_EXPAND.equals(action)) {
    			Playlist expanded = null;
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// Copied into a local so a concurrent setLoadedPlaylist cannot swap the playlist
    			// in the middle of an expansion; its id is kept for the error broadcasts below.
    			final Playlist toExpand = loadedPlaylist;
    			if (toExpand != null) {
	    			final String loadedPlaylistId = toExpand.id;
	    			boolean saveToFile = false;
	    		
	        		// Ids default to 0, and if any of the four is 0 the expansion is skipped,
	        		// expanded stays null and the request ends as ERROR_EXPANDING.
	        		final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this test; savePlaylist then rejects it and reports
	        		// ERROR_SAVING.
	        		saveToFile = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
	        		
	        		// Cancelled before any work starts, this returns early and leaves the shared
	        		// playlist untouched.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, toExpand.id);
	        			return;
	        		} else if (toExpand != null) {
		        		final Resources res = getResources();
		        		if (res != null) {
		        			String[] files = null;
		        			String[] titles = null;
		        			String[] descriptions = null;
		        			String[] trackTypes = null;
			        			
				        	// Kept in the field rather than a local so onStartCommand and
				        	// onDestroy can cancel it while expand runs; the metadata of the
				        	// loaded playlist is copied onto it below.
				        	playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
				        	if (playlistExpander != null &&
				        			filesResourceId != 0 && titlesResourceId != 0 &&
				        			descriptionsResourceId != 0 && trackTypesResourceId != 0) {
					        	files = res.getStringArray(filesResourceId);
					        	titles = res.getStringArray(titlesResourceId);
					        	descriptions = res.getStringArray(descriptionsResourceId);
					        	trackTypes = res.getStringArray(trackTypesResourceId);
					        	
					        	playlistExpander.description = toExpand.description;
					        	playlistExpander.author = toExpand.author;
					        	playlistExpander.category = toExpand.category;
					        	playlistExpander.artwork = toExpand.artwork;
					        	
					        	// The arrays are passed in the order files, titles, descriptions,
					        	// track types, and the result is built into a new playlist.
					        	expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				        	}
		        		}
	        		}
        		
	    			// A cancelled expander wins even when a playlist was built.
	    			if (playlistExpander != null && playlistExpander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, loadedPlaylistId);
	    			} else if (expanded != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			
		    			// AudioService is told first, then receivers, then the shared playlist is
		    			// replaced.
		    			AudioService.onPlaylistExpanded(expanded);
		    			
		    			if (expanded != null) {
		    				broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				loadedPlaylist = expanded;
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
		    			}
			    		
			    		// The save runs after the EXPANDED broadcast, so the status moves from
			    		// EXPANDED to SAVING to SAVED or ERROR_SAVING.
			    		if (saveToFile) {
			    			savePlaylist(expanded, filename);
			    		}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, loadedPlaylistId);
		    		}
    			} else {
    				// With no playlist loaded, the error broadcast carries neither a filename nor
    				// an id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			// Set even when savePlaylist then rejects a null playlist or an empty filename,
    			// which turns it into ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(loadedPlaylist, filename);
       		} else if (ACTION_CANCEL.equals(action)) {
       			// cancelling is handled in onStartCommand
    		}
    	}
	}
	
    /**
     * Returns the playlist, or null with the reason left in the status. For example, with maxAgeMs
     * 86400000 and a file saved 90000000 ms before the load began, age is greater than the limit,
     * so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMs) {
		Playlist loaded = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
	        try {
	        	// The time is taken before the load, so the age is measured from the start of the
	        	// request.
	        	final long now = System.currentTimeMillis();
	        	
	    		playlistLoader.load(this, filename);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		        	final long age = now - playlistLoader.timestamp; // the difference in milliseconds between the current time and the time the playlist was last saved
		        	
		        	// A negative age, meaning a timestamp in the future, counts as stale too.
		        	if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
		        		// never load stale playlists
	    				setStatus(PlaylistStatus.STALE);
		        	} else {
	    	    		loaded = playlistLoader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
		        		// AudioService is told here, before onHandleIntent checks for
		        		// cancellation.
		        		AudioService.onPlaylistLoaded(loaded);
		        	}
	    		}
		    } catch (FileNotFoundException e) {
				// This must be caught before IOException, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}

		return loaded;
    }
	
    /**
     * Wraps the playlist in a new file object that replaces playlistLoader. Success gives SAVED
     * and a saved broadcast; null input, an empty filename or an IOException gives ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	boolean retval = false;
		
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
	    	playlistLoader = new Playlist.PlaylistFile(playlistToSave);
	    	if (playlistLoader != null) {
		    	try {
		    		playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			    	retval = true;
			    	
			    	broadcastPlaylistSaved(filename);
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
	    	} else {
	    		retval = true;
	    	}
    	}
    	
    	if (!retval) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stops the service, so onDestroy cancels the loader and expander a second time.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Reads the persisted status, so it reflects the last status written even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	final PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is updated before the write, and broadcastError reads this field for its status
     * extra.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        	if (sharedPreferencesEditor != null) {
        		sharedPreferencesEditor.putString(key, status.name());
            	// commit writes synchronously, so readStatus sees the new value as soon as
            	// setStatus returns.
            	sharedPreferencesEditor.commit();
        	}
    	}
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws for a stored name that is not
     * a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
	    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
	    
		SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				retval = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return retval;
    }

    /**
     * Callers set the status first because it is read from the field; null arguments are left out
     * of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Lets other code supply the playlist that later expand and save requests use, without loading
     * a file.
     */
    static void setLoadedPlaylist(Playlist v) {
    	loadedPlaylist = v;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
	
    static boolean isExpanding(ContextWrapper cw) {
    	return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expansion is in progress, per the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	final PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
