package com.welsano.free;

/**
 * One entry of the audio cache map: the file a URL is cached in, its priority, its flag (the
 * downloaded file is recorded) and its state.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty name means no file; getPath then gives an empty path.
     */
    public String fileName = "";
    public int priority;
    public boolean flag;
    public State state = State.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
