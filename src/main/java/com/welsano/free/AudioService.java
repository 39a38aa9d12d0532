package com.welsano.free;

/**
 * The playback service's hooks that the playlist manager calls. Playback itself is outside this
 * code; the playlist handed in is kept as the one to play.
 */
public class AudioService {

	/**
	 * volatile, so the playlist a hook sets is seen by any thread reading it.
	 */
	static volatile Playlist playlist;

	static
	void onPlaylistLoaded(Playlist loaded) { playlist = loaded; }

	static
	void onPlaylistExpanded(Playlist expanded) { playlist = expanded; }
}
