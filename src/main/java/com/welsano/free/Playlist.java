package com.welsano.free;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. FileTask loads and saves one in the app's private files; Expander
 * builds one with the tracks it is given.
 */
public class Playlist {

	public static
	class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String name;
	public final String title;
	public final String description;
	public final String subtitle;
	public final String artwork;
	public final List<Track> tracks;

	private Playlist(String id, String name, String title, String description, String subtitle, String artwork, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.description = description;
		this.subtitle = subtitle;
		this.artwork = artwork;
		this.tracks = tracks;
	}

	// Makes the playlist that the task has loaded from its file.
	Playlist(FileTask loaded, Context context) {
		// The task must have loaded a playlist first, or its playlist is null. The track list is
		// shared, not copied.
		this(loaded.playlist.id, loaded.playlist.name, loaded.playlist.title, loaded.playlist.description,
				loaded.playlist.subtitle, loaded.playlist.artwork, loaded.playlist.tracks);
	}

	/**
	 * writeUTF cannot take null, so nulls are saved as empty strings and load back empty, not
	 * null.
	 */
	private static
	String text(String s) { return s == null ? "" : s; }

	/**
	 * Loads (FileTask()) or saves (FileTask(playlist)) a playlist file, with the time it was saved.
	 */
	public static
	class FileTask {
		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED set by another thread stops the load's track loop.
		 */
		volatile State state = State.PENDING;

		/**
		 * Milliseconds since the epoch: set when saving, read back when loading.
		 */
		long timestamp;

		private Playlist playlist;

		FileTask() { }

		FileTask(Playlist playlist) { this.playlist = playlist; }

		boolean isCancelled() { return state == State.CANCELLED; }

		// Reads the app's private file; FileNotFoundException when there is none.
		void load(Context context, String filename) throws IOException {
			// Opened before the state changes, so a missing file throws while the state is still
			// PENDING.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			// Only PENDING moves to RUNNING; a task cancelled beforehand stays CANCELLED and reads
			// no tracks.
			if ( state == State.PENDING ) { state = State.RUNNING; }
			try {
				timestamp = in.readLong();
				// Arguments read left to right: id, name, title, description, subtitle, artwork,
				// as save writes them.
				Playlist read = new Playlist(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), new ArrayList<Track>());
				// A cancel stops the track loop. The partial playlist is still kept, and the state
				// stays CANCELLED.
				for ( int count = in.readInt(); count > 0 && !isCancelled(); count-- ) {
					read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = read;
				if ( state == State.RUNNING ) { state = State.FINISHED; }
			}
			catch ( IOException e ) {
				// Any read failure, a file cut short included, marks FAILED, even over CANCELLED,
				// and is rethrown.
				state = State.FAILED;
				throw e;
			}
			finally {
				in.close();
			}
		}

		// Writes the playlist to the app's private file, with the time of saving.
		void save(Context context, String filename) throws IOException {
			// Set to RUNNING unconditionally, even over CANCELLED.
			state = State.RUNNING;
			// MODE_PRIVATE replaces any earlier content of the file.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				// Kept on the task as well as written first in the file.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				// This order must match the constructor arguments that load reads.
				for ( String s : new String[] { playlist.id, playlist.name, playlist.title, playlist.description, playlist.subtitle, playlist.artwork } ) {
					out.writeUTF(text(s));
				}
				out.writeInt(playlist.tracks.size());
				for ( Track track : playlist.tracks ) {
					out.writeUTF(text(track.file));
					out.writeUTF(text(track.title));
					out.writeUTF(text(track.description));
					out.writeUTF(text(track.trackType));
				}
				state = State.FINISHED;
			}
			catch ( IOException e ) {
				state = State.FAILED;
				throw e;
			}
			finally {
				out.close();
			}
		}
	}

	/**
	 * Builds a playlist with the given id and name, its details and the tracks added to it.
	 */
	public static
	class Expander {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		/**
		 * volatile, so cancel from another thread stops addTracks between tracks.
		 */
		volatile State state = State.PENDING;

		private final String id;
		private final String name;
		String title;
		String description;
		String subtitle;
		String artwork;
		private final List<Track> tracks = new ArrayList<Track>();

		Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		// Adds one track a file; stops when cancelled.
		Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if ( state == State.PENDING ) { state = State.RUNNING; }
			// The other three arrays must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for ( int i = 0; i < files.length && !isCancelled(); i++ ) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist build() {
			// A cancelled expander still builds, with the tracks added before the cancel, and
			// stays CANCELLED.
			if ( state != State.CANCELLED ) { state = State.FINISHED; }
			// Copies the list, so later addTracks calls do not change a built playlist.
			return new Playlist(id, name, title, description, subtitle, artwork, new ArrayList<Track>(tracks));
		}

		void cancel() { state = State.CANCELLED; }

		boolean isCancelled() { return state == State.CANCELLED; }
	}
}
