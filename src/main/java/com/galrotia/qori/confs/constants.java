/*
 * Shared key strings, each equal to its own name. The sender and the receiver of an extra must use
 * the same constant.
 */
package com.galrotia.qori.confs;

/**
 * Keys of the extras and arguments that screens and services pass to each other.
 */
public class constants {
    public static final String CONTENT_KEY = "CONTENT_KEY";
    public static final String FEED_KEY = "FEED_KEY";
    public static final String TRACKS_KEY = "TRACKS_KEY";
    public static final String INDEX_KEY = "INDEX_KEY";
}
