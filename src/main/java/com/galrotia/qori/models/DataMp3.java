/*
 * Serializable, so whole lists can travel in intent extras and fragment arguments. The fields are
 * plain values with getters and setters. id comes from the store's row, and downloaded and
 * bookmarked are integers that the store's queries count as set when equal to 1.
 */
package com.galrotia.qori.models;

import java.io.Serializable;

/**
 * A track of a list. path is what gets played (a stream URL or, once downloaded, the local file);
 * downloadPath is the remote URL, the key the track store matches on.
 */
public class DataMp3 implements Serializable {

    /**
     * Stays 0 until the track is loaded from TrackDal, which assigns ids on insert.
     */
    private int id;
    private String title;
    private String path;
    private String downloadPath;
    /**
     * Written to the store as is by insertTrack and updateDownloadedByDownloadPath.
     */
    private int downloaded;
    /**
     * bookmarkTrack sets this to 1 before writing the track.
     */
    private int bookmarked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public int getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(int bookmarked) {
        this.bookmarked = bookmarked;
    }
}
