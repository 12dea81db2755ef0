package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save commands one at a time on a worker thread. It keeps its status both
 * in a field and in shared preferences, so other components can read it through getStatus without
 * a reference to this service.
 */
public class Audioplayer_1582236328_465c5a68a1_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance and is shared with everything in the
	 * process. LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist loadedPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

	
	
	/**
	 * Constructor
	 */
	public Audioplayer_1582236328_465c5a68a1_PlaylistManager() {
		super("Audioplayer_1582236328_465c5a68a1_PlaylistManager");
	}

	
	
    /**
     * Creates an Intent that will load a playlist from a file.
     * 
     * @param context			The context
     * @param filename			Name of playlist file to load
     * @return					The playlist loader intent
     */
    static Intent createLoadIntent(
    		Context context,
    		String filename)
    {
		// Create load playlist intent and return it
		Intent intent = new Intent(
				"com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.action.LOAD",
				null,
				context,
				Audioplayer_1582236328_465c5a68a1_PlaylistManager.class);
    	// A zero max age is passed on purpose. If MAX_AGE were left out, onHandleIntent would fall
    	// back to its one-day limit.
    	intent.putExtra(
    			"com.TorteTro.PlaylistManager.extra.FILENAME",
    			filename);
    	// A max age of 0 disables the age check
    	intent.putExtra(
    			"com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
    			(long) 0);
    	return intent;
    }


    
    /**
     * Loads a playlist from a file.
     * 
     * @param filename		Name of file from which playlist will be loaded
     * @param maxAgeMilliseconds	Max age of file in millisecs (file will be ignored if
     * 					it's older)
     * @return			The playlist of tracks that was loaded, or null if no
     * 					tracks were found or file could not be loaded
     */
    private Playlist loadPlaylist(
    		String filename,
    		long maxAgeMilliseconds)
    {
		Playlist playlist = null;
		
		// Create playlist file loader
		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader == null)
			return null;
		
		// The clock is read before the file is loaded, so time spent loading does not count toward
		// the file's age.
		try {
			// Get current date/time in milliseconds
	    	long currentTimeMilliseconds = System.currentTimeMillis(); 

	    	
	    	// Load playlist from file
			this.playlistLoader.load(this, filename);

			if (this.playlistLoader.isCancelled()
					|| this.playlistLoader.hasFailed())
				// Loading was cancelled or failed
				playlist = null;
			
			else {
				// Determine age of playlist file in milliseconds
				long ageMilliseconds = currentTimeMilliseconds - this.playlistLoader.timestamp;
				// A max age of 0 or less accepts any file. Otherwise the age must lie between 0
				// and the limit. A timestamp in the future gives a negative age and is treated as
				// stale. Example: with a limit of 86400000 and a file 7200000 ms old, the file is
				// fresh.
				if ( (maxAgeMilliseconds <= 0
							|| (ageMilliseconds >= 0
									&& ageMilliseconds <= maxAgeMilliseconds))
						){
		    		// Playlist file is fresh enough 

		    		// Get playlist
					playlist = this.playlistLoader.getPlaylist(this);
					
					// Update status and save to preferences
					this.setStatus(PlaylistStatus.FRESH);
					
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);

				} else {
					// Playlist file is out-of-date
					this.setStatus(PlaylistStatus.STALE);
				}
			}
			
		} catch (FileNotFoundException e) {
			// Set status and save to preferences
			this.setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			
			// Set status and save to preferences
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
    }
	

    
	/**
     * Gets the playlist manager's status. Can be called by any component at any time to check the
     * status of the playlist (eg if a long-running load or save operation is in progress).
     * 
     * @param context		The context from which to obtain playlist manager's status from
     * 						the shared preferences.
     * @return				The playlist manager's status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// The default status to return 
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 

		// Get the playlist manager's status from shared preferences
		SharedPreferences preferences = context.getSharedPreferences(
				"com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, since valueOf rejects any
			// other string.
			status = PlaylistStatus.valueOf(
					preferences.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    

    
    /**
     * A prefix that is used to build the name of the playlist manager, intent actions and
     * shared preferences. 
     * 
     * @return		The package prefix
     */
    public static String getPackagePrefix() {
    	// The prefix ends with a dot, so names can be appended to it directly.
    	return "com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.";
    }
    
    
    
    /**
     * @param playlist	The loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist){
    	// This replaces the shared playlist that later SAVE and EXPAND commands will use.
    	Audioplayer_1582236328_465c5a68a1_PlaylistManager.loadedPlaylist = playlist;
    }

    
    
	/**
     * Saves a given playlist to a file.
     * 
     * @param playlist		The playlist to be saved
     * @param filename		Name of file where playlist will be saved
     */
    private void savePlaylist(
    		Playlist playlist,
    		String filename)
    {
    	
    	// Check parameters
    	if (playlist == null
    			|| filename == null
    			|| "".equals(filename)) {
			// Set status, save to preferences and broadcast
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			// The filename may be null here; broadcastError then leaves the FILENAME extra out.
			broadcastError(filename, null);
			
			return;
    	}
    	
    	
    	// Create playlist file saver
		this.setStatus(PlaylistStatus.SAVING);

		// Status is SAVING from this point. The check below depends on it only becoming SAVED
		// after save returns without an exception.
		this.playlistLoader = new Playlist.PlaylistFile(playlist);
		if (this.playlistLoader == null)
			return;
		
		try {
			// Save playlist
			this.playlistLoader.save(this, filename);
			
			// Update status and save to preferences
			this.setStatus(PlaylistStatus.SAVED);
			
			// Broadcast information about successful save
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
        } 

		
		// If save threw an IOException, status is still SAVING here, so that case ends as
		// ERROR_SAVING.
		if (this.status != PlaylistStatus.SAVED) {
			// Set status, save to preferences and broadcast
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	

	    
	/**
     * Saves the playlist manager's status to shared preferences.
     * 
     * @param status		Playlist manager's status
     */
    private void setStatus(PlaylistStatus status) {

    	// Update status and store status in shared preferences
    	this.status = status;
    	// putStatus uses commit, which writes synchronously, so getStatus sees the new value as
    	// soon as this returns.
    	putStatus("STATUS", status);
    }
    
    
   
    /**
     * Broadcast that playlist was saved.
     * 
     * @param filename		The file name
     */
    private void broadcastPlaylistSaved(String filename) {

    	// Construct broadcast Intent
		Intent intent = new Intent();
		intent.setAction(
				"com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add information about the file name
		intent.putExtra(
				"com.TorteTro.PlaylistManager.extra.FILENAME",
				filename);

		// Broadcast the status
		this.broadcastManager.sendBroadcast(intent);
    }

    

    /**
     * Saves new playlist status in preferences.
     * 
     * @param key							The key that will be used when putting the
     * 										status value in the preferences
     * @param value							The new status value to be stored in preferences
     */
    private void putStatus(String key, PlaylistStatus value) {
		
    	// This preferences name must match the one in getStatus, or status readers will only ever
    	// get UNKNOWN.
    	SharedPreferences preferences = this.getSharedPreferences(
				"com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
	
			if (editor != null) {
				// Set value
				editor.putString(key, value.name());
			
				// Save changes
				editor.commit();
			}
		}
	}
    
    
    
    /**
     * Broadcast information about an error.
     * 
     * @param filename		The file name
     * @param playlistId	The playlist Id
     */
    private void broadcastError(String filename, String playlistId) {

    	// Construct broadcast Intent
		Intent intent = new Intent();
		// The STATUS extra is read from the status field, so every caller sets the error status
		// before broadcasting.
		intent.setAction(
				"com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add information about the status
		intent.putExtra(
				"com.TorteTro.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null)
			// Add information about the file name 
			intent.putExtra(
					"com.TorteTro.PlaylistManager.extra.FILENAME",
					filename);

		if (playlistId != null)
			// Add information about the playlist Id 
			intent.putExtra(
					"com.TorteTro.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		// Broadcast the status
		this.broadcastManager.sendBroadcast(intent);
    }

    
    
	/**
     * Fetches the loaded playlist.
     * 
     * @return				The loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
		return Audioplayer_1582236328_465c5a68a1_PlaylistManager.loadedPlaylist;
    }
    
    
    
	/**
     * Whether the playlist is currently expanding.
     * 
     * @param context		The context from which to obtain playlist manager's status from
     * 						the shared preferences.
     * @return				True if playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
		return (Audioplayer_1582236328_465c5a68a1_PlaylistManager.getStatus(context)
				== PlaylistStatus.EXPANDING);
    }
    
    
    
	/**
     * Whether the playlist is currently loading or expanding.
     * 
     * @param context		The context from which to obtain playlist manager's status from
     * 						the shared preferences.
     * @return				True if playlist is currently loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = Audioplayer_1582236328_465c5a68a1_PlaylistManager.getStatus(context);
		// Expanding counts as loading, so callers waiting for a usable playlist also wait for
		// expansion.
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
				);
    }
    
    
    
	/**
     * Whether the playlist is currently busy saving or expanding.
     * 
     * @param context		The context from which to obtain playlist manager's status from
     * 						the shared preferences.
     * @return				True if playlist is busy saving or expanding.
     */
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = Audioplayer_1582236328_465c5a68a1_PlaylistManager.getStatus(context);
		// LOADING does not make the manager busy; only SAVING and EXPANDING do.
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
				);
    }
    
    
    
    @Override
	public void onCreate() {
		super.onCreate();

		// Get instance of broadcast manager to deliver status information to other components
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, because the same field then holds the file
		// saver and the save should finish.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistLoader != null
				&& (this.playlistLoader.isRunning()
						|| this.playlistLoader.isPending())
				) {
			this.playlistLoader.state =
					Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (this.playlistExpander != null
				&& (this.playlistExpander.isRunning()
						|| this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}



	/**
	 * Handle incoming commands to this service.
	 * Extending IntentService causes all commands to be queued and executed one at a time,
	 * on a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null
				) {
			final String action = intent.getAction();
			// LOADING is stored first, so components polling getStatus see the load as in progress
			// before any file work starts.
			if ("com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.action.LOAD".equals(action)) {
				// Load playlist from file
				this.setStatus(PlaylistStatus.LOADING);

				// If MAX_AGE is absent, the limit is 86400000 ms (24 × 60 × 60 × 1000).
				// createLoadIntent passes 0 instead.
				final String filename =
						intent.getStringExtra(
								"com.TorteTro.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMilliseconds =
						intent.getLongExtra(
								"com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L
								);
				// A null or empty filename ends the command before any loader is created.
				if (filename == null
						|| "".equals(filename)) {
					// Update status and broadcast it
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					
					return;
				}

				// Load playlist from file 
				Playlist playlist = loadPlaylist(
						filename,
						maxAgeMilliseconds);
				// Cancellation takes precedence over a successful result. A playlist loaded just
				// before the cancel is still reported as CANCELLED_LOADING.
				if (this.cancelled
						|| (this.playlistLoader != null
							&& this.playlistLoader.isCancelled())
						|| (this.playlistExpander != null
							&& this.playlistExpander.isCancelled())
						) {
					// Update status and broadcast it
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
					return;
					
				} else if (playlist != null) {
					if (playlist != null) {
						// Create intent that will broadcast information about successful load
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save playlist via static field
						Audioplayer_1582236328_465c5a68a1_PlaylistManager.loadedPlaylist = playlist;
						
						// Add playlist data to broadcast intent (eg for use if the receiver isn't
						// able to tap into static field that holds the playlist)
						broadcastIntent.putExtra(
								"com.TorteTro.PlaylistManager.extra.FILENAME",
								filename);
						// Receivers match the playlist by this id. The playlist itself is only
						// available through the static field.
						broadcastIntent.putExtra(
								"com.TorteTro.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

						// Broadcast information about successful load
						this.broadcastManager.sendBroadcast(
									broadcastIntent);
					}
				} else {
					// Broadcast that the playlist was not loaded
					Intent broadcastIntent = new Intent();
					// The STATUS extra carries whatever loadPlaylist set, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.setAction(
							"com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Add information about the status
					broadcastIntent.putExtra(
							"com.TorteTro.PlaylistManager.extra.STATUS",
							this.status.name());

					broadcastIntent.putExtra(
							"com.TorteTro.PlaylistManager.extra.FILENAME",
							filename);
					
					// Broadcast the intent
					this.broadcastManager.sendBroadcast(
								broadcastIntent);
				}
				
			} else if ("com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the loaded playlist
				this.setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the playlist being expanded fixed even after the static field
				// is replaced below.
				Playlist loadedPlaylist = Audioplayer_1582236328_465c5a68a1_PlaylistManager.loadedPlaylist; 
				if (loadedPlaylist != null) {
					Playlist playlist = null;

					// Playlist must be loaded before it can be expanded
					String playlistId = loadedPlaylist.id;

					// Obtain string resource Ids from intent
					int filesResId = intent.getIntExtra(
							"com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
							0);
					// All four resource ids default to 0, which is not a valid resource id, so
					// callers must supply each of them.
					int titlesResId = intent.getIntExtra(
							"com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					// Obtain name of file to which playlist will be saved 
					String filename = intent.getStringExtra(
							"com.TorteTro.PlaylistManager.extra.FILENAME");
					
					// Determine whether playlist should be saved 
					boolean playlistShouldBeSaved = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					
					
					// Nothing in this class clears cancelled. Once it is set, it applies to every
					// later command handled by this instance.
					if (this.cancelled) {
						// Update status and broadcast it
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, loadedPlaylist.id);
						
						return;
					} else {
						
						if (loadedPlaylist != null) {

							// Get resources
							Resources res = getResources();
							if (res != null) {
								// Create playlist expander
								this.playlistExpander  =
										new Playlist.PlaylistExpander(
												loadedPlaylist.id,
												loadedPlaylist.name);
								if (this.playlistExpander != null &&
										filesResId != 0 && titlesResId != 0 &&
										descriptionsResId != 0 && trackTypesResId != 0) {
				
									// The four arrays are passed to expand in the same order
									// they are read here.
									String[] files = res.getStringArray(
											filesResId);
									String[] titles = res.getStringArray(
											titlesResId);
									String[] descriptions = res.getStringArray(
											descriptionsResId);
									String[] trackTypes = res.getStringArray(
											trackTypesResId);

									// Expand playlist
									this.playlistExpander.description = loadedPlaylist.description;
									this.playlistExpander.category = loadedPlaylist.category;
									this.playlistExpander.author = loadedPlaylist.author;
									// Metadata is copied onto the expander before build, so the
									// expanded playlist keeps the original's description, category, title
									// and author.
									this.playlistExpander.title = loadedPlaylist.title;
									playlist = this.playlistExpander
												.expand(
														files,
														titles,
														descriptions,
														trackTypes)
												.build();
								}
							}
						}
					}
					
					if (this.playlistExpander != null
							&& this.playlistExpander.isCancelled()) {
						// Update status, save to preferences and broadcast
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
						broadcastError(null, playlistId);

						return;

					} else if (playlist != null) {
						// Update status and save to preferences
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist. The static field is
						// switched to the expanded one only afterward.
						AudioService.onPlaylistExpanded(playlist);
					
						if (playlist != null) {
							// Create intent that will broadcast information about successful expand
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Save playlist via static field
							Audioplayer_1582236328_465c5a68a1_PlaylistManager.loadedPlaylist = playlist;
							
							// Add playlist data to broadcast intent (eg for use if the receiver isn't
							// able to tap into static field that holds the playlist)
							broadcastIntent.putExtra(
									"com.TorteTro.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
	
							// Broadcast information about successful expand
							this.broadcastManager.sendBroadcast(
										broadcastIntent);
						}
						
						// The expanded playlist is what gets saved. Status then moves from
						// EXPANDED to SAVING and on to SAVED or ERROR_SAVING. An empty filename
						// skips the save; a null filename reaches savePlaylist and ends as
						// ERROR_SAVING.
						if (playlistShouldBeSaved) {
							// Save the playlist
							savePlaylist(playlist, filename);
						}
						
					} else {
						// Update status and broadcast it
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}

				} else {
					// Playlist must be loaded before it can be expanded
						
					// Update status, save to preferences and broadcast
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// No playlist id is sent, because no playlist was loaded.
					broadcastError(null, null);
				}
				
			} else if ("com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.action.SAVE".equals(action)) {
				// Save playlist to file
				this.setStatus(PlaylistStatus.SAVING);

				// Save playlist to file 
				savePlaylist(
						Audioplayer_1582236328_465c5a68a1_PlaylistManager.loadedPlaylist,
						intent.getStringExtra(
								"com.TorteTro.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	

	
	/**
	 * Handle incoming commands to this service. For incoming commands that do not require an
	 * asynchronous response, such as a request to cancel, the service can process these on the
	 * main thread. 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled on the main thread before it is queued, so it can take effect
			// while another command is still running on the worker thread.
			if ("com.TorteTro.Audioplayer_1582236328_465c5a68a1.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel the file loading operations
				this.cancelled = true;  
					
				if (this.playlistLoader != null) {
					this.playlistLoader.state =
							Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// that is still running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); 
	}

}
