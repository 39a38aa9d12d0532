/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. A load reads a file with Playlist.FileTask. An expand builds a new Playlist from
 * string-array resources with Playlist.Expander, starting from the current playlist. A save writes
 * the current playlist with FileTask. Each step records its progress through setStatus, and the
 * current playlist lives in a static field that load and expand replace. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
 */
package com.welsano.free;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Audioplayer_1582380587_41a638ca5b_PlaylistManager extends IntentService {

	/**
	 * Request actions that onHandleIntent dispatches on; createLoadIntent is the only factory
	 * here, so the other actions must be set by callers.
	 */
	private static final   String ACTION_LOAD = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.action.LOAD";

	private static final   String ACTION_EXPAND = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.action.EXPAND";

	private static final   String ACTION_SAVE = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.action.SAVE";

	private static final   String ACTION_CANCEL = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.action.CANCEL";

	public static final   String EXTRA_FILENAME = "com.welsano.free" + ".PlaylistManager.extra.FILENAME";

	public static final   String EXTRA_FILES_RES_ID = "com.welsano.free" + ".PlaylistManager.extra.FILES_RES_ID";

	public static final   String EXTRA_TITLES_RES_ID = "com.welsano.free" + ".PlaylistManager.extra.TITLES_RES_ID";

	public static final   String EXTRA_DESCRIPTIONS_RES_ID = "com.welsano.free" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final   String EXTRA_TRACK_TYPES_RES_ID = "com.welsano.free" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * When true and the filename is not empty, a successful expand is followed by a save of the
	 * expanded playlist to that file.
	 */
	private static final   String EXTRA_SAVE_AFTER_EXPANDING = "com.welsano.free" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final   String EXTRA_STATUS = "com.welsano.free.PlaylistManager.extra.STATUS";

	/**
	 * Key under PREFS_NAME where setStatus stores the enum name of the latest status.
	 */
	private static final   String KEY_STATUS = "STATUS";

	public static final   String EXTRA_PLAYLIST_ID = "com.welsano.free.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; a load intent without this
	 * extra gets a one-day limit in onHandleIntent.
	 */
	private static final   String EXTRA_MAX_AGE_MILLISECS = "com.welsano.free.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Result actions sent only through LocalBroadcastManager, each with CATEGORY_DEFAULT, so
	 * receivers must be registered locally.
	 */
	public static final   String ACTION_PLAYLIST_LOADED = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final   String ACTION_PLAYLIST_NOT_LOADED = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final   String ACTION_PLAYLIST_EXPANDED = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final   String ACTION_PLAYLIST_SAVED = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final   String ACTION_ERROR = "com.welsano.free.Audioplayer_1582380587_41a638ca5b" + ".PlaylistManager.broadcast.ERROR";

	private static final   String PREFS_NAME = "com.welsano.free.Audioplayer_1582380587_41a638ca5b.PlaylistManager";

	/**
	 * Static so that the playlist outlives each service instance while the class stays loaded;
	 * load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy and onStartCommand read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the latest FileTask, whether it loads or saves; a cancel request marks it CANCELLED.
	 */
	private volatile Playlist.FileTask loader;

	private volatile Playlist.Expander expander;

	/**
	 * Set by a cancel request and never cleared, so every later request handled by this instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an Intent that asks this service to load the playlist file {@code filename}, without
	 * any limit on the playlist's age.
	 * @param context Context that will launch the load request.
	 * @param filename name of the playlist file to load.
	 */
	static
	Intent createLoadIntent(Context context, String filename) {
		Intent request = new Intent(ACTION_LOAD, null, context, Audioplayer_1582380587_41a638ca5b_PlaylistManager.class);
		request.putExtra(EXTRA_FILENAME, filename);
		// A zero age turns off the staleness check; without this extra the one-day default in
		// onHandleIntent would apply.
		request.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return request;
	}

	/**
	 * Attempts to load the given {@code filename}.
	 * @return the playlist loaded from the file in storage, null if none loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loader = new Playlist.FileTask();
		Playlist playlist = null;
		if ( loader != null ) {
			try {
				// The start time is taken before loading, so the playlist's age is measured from
				// when the request began and not from when reading finished.
				final long loadingStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if ( !loader.isCancelled() ) {
					if ( loader.state != Playlist.FileTask.State.FAILED ) {
						// For example, a file stamped 90000 ms before the start, with a 60000 ms
						// limit, is STALE; a negative age, meaning the timestamp is later than the
						// start, is STALE as well.
						final long ageMillis = loadingStartTime - loader.timestamp;
						// Discard the playlist if it's too old
						if ( maxAgeMs > 0 && (ageMillis < 0 || ageMillis > maxAgeMs) ) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
						// A FAILED task leaves the status at LOADING and returns null, which
						// onHandleIntent then reports as not loaded.
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before it becomes current, because
						// broadcastPlaylistLoaded sets the current playlist later.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch ( FileNotFoundException e ) {
				// A missing file gets its own status, so receivers can tell it apart from a read
				// failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Reads the status saved in SharedPreferences.
	static
	PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( sp != null && sp.contains(KEY_STATUS) ) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			s = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Prefix that's common to all playlist-related (keys for) items stored in shared preferences
	 */
	public static
	String getKeyPrefix() {
		return PREFS_NAME + ".";
	}

	static
	void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private
	void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a missing filename is reported as ERROR_SAVING; a null filename is
		// then left out of the error broadcast.
		if ( pl == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A save replaces any load task in loader; onDestroy leaves the task alone while the
		// status is SAVING.
		loader = new Playlist.FileTask(pl);
		if ( loader == null ) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is set only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch ( IOException e ) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Stores both in-memory and persistently, using SharedPreferences, the current state of the
	// playlist manager's main method: load,expand,save.
	private
	void setStatus(PlaylistStatus newStatus) {
		// The in-memory status feeds the EXTRA_STATUS of broadcasts, while the persisted copy is
		// what readStatus and the static is...Expanding checks read from other components.
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	// Notifies the application that a playlist has been saved to storage using the given `filename`.
	private
	void broadcastPlaylistSaved(String filename) {
		final Intent message = new Intent();
		message.setAction(ACTION_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}

	// Commits the status as a String with the given key to this service's SharedPreferences.
	private
	void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( sp != null ) {
			SharedPreferences.Editor editor = sp.edit();
			if ( editor != null ) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the static status checks see the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	// Broadcast an error message to the application
	private
	void broadcastError(String filename, String plId) {
		final Intent message = new Intent();
		message.setAction(ACTION_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed or was cancelled.
		message.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if ( plId != null ) {
			message.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		broadcastManager.sendBroadcast(message);
	}

	static
	Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static
	boolean isExpanding(ContextWrapper c) {
		// These checks read the persisted status, so they work without a service instance; a
		// status left by a process that was killed mid-request keeps being reported.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static
	boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static
	boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1582380587_41a638ca5b_PlaylistManager() {
		super("Audioplayer_1582380587_41a638ca5b_PlaylistManager");
	}

	@Override
	public
	void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager, and it exists before onHandleIntent
		// first runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public
	void onDestroy() {
		// Saves are not cancelled here, so a save in progress can finish; only a pending or
		// running load is marked CANCELLED.
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.FileTask.State.PENDING || loader.state == Playlist.FileTask.State.RUNNING) ) { loader.state = Playlist.FileTask.State.CANCELLED; }
		if ( expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING) ) { expander.cancel(); }
		super.onDestroy();
	}

	@Override
	protected
	void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The cancel flag or either task may have been cancelled from onStartCommand; an
				// expander left over from an earlier expand in this instance is checked as well.
				if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Without cancellation, a null playlist means the file was stale, missing,
				// unreadable or failed; the receiver learns which from EXTRA_STATUS.
				if ( playlist == null ) {
					final Intent message = new Intent();
					message.setAction(ACTION_PLAYLIST_NOT_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra(EXTRA_STATUS, status.name());
					message.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(message);
					return;
				}
				broadcastPlaylistLoaded(filename, playlist);
			}
			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist; without one the request ends with
				// ERROR_EXPANDING and no ids.
				Playlist p, loadedPlaylist = getCurrentPlaylist();
				String plId = null;
				if ( loadedPlaylist != null ) {
					plId = loadedPlaylist.id;
					// Each id must name a string-array resource; a missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					p = null;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so it passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if ( loadedPlaylist != null ) {
						Resources r = getResources();
						if ( r != null ) {
							// The new playlist keeps the id, name, title, description, subtitle
							// and artwork of the loaded one and adds the tracks from the four
							// arrays.
							expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
							if ( expander != null ) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.title = loadedPlaylist.title;
								expander.description = loadedPlaylist.description;
								expander.subtitle = loadedPlaylist.subtitle;
								expander.artwork = loadedPlaylist.artwork;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build is caught here, after p may
					// already be built, and the built playlist is then dropped.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}
					if ( p != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is notified with the expanded playlist, which becomes
						// current just below.
						AudioService.onPlaylistExpanded(p);
						if ( p != null ) {
							final Intent message = new Intent();
							message.setAction(ACTION_PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(p);
							message.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(message);
						}
						if ( saveAfter ) {
							// The status then moves from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING.
							savePlaylist(p, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// If no load or expand has set a current playlist, savePlaylist gets null and
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ( ACTION_CANCEL.equals(action) ) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public
	int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// Cancels are handled here because onStartCommand runs on the main thread at once,
			// while onHandleIntent would queue the cancel behind the running request.
			if ( ACTION_CANCEL.equals(action) ) {
				this.cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.FileTask.State.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Makes the given playlist the current one and notifies the application that it has been loaded.
	private
	void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		final Intent message = new Intent();
		message.setAction(ACTION_PLAYLIST_LOADED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast, so receivers can fetch it by the id
		// they are sent.
		setCurrentPlaylist(playlist);
		message.putExtra(EXTRA_FILENAME, filename);
		message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(message);
	}
}
