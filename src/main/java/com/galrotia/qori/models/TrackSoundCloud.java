/*
 * Holds a search result's fields as strings, set one by one. TracksSoundCloudAdapter reads them
 * for the card and turns them into DataMp3 items for playing.
 */
package com.galrotia.qori.models;

/**
 * A track of a SoundCloud search result, as the grid shows it.
 */
public class TrackSoundCloud {

    private String name;
    /**
     * Milliseconds as text. The adapter parses it with Long.parseLong, so it must be a whole
     * number.
     */
    private String duration;
    private String tumbnail;
    private String uploader;
    /**
     * Shown as is after the play symbol on the card.
     */
    private String playbackCount;
    /**
     * Becomes both path and downloadPath when the list is played.
     */
    private String streamingUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setTumbnail(String tumbnail) {
        this.tumbnail = tumbnail;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public String getPlaybackCount() {
        return playbackCount;
    }

    public void setPlaybackCount(String playbackCount) {
        this.playbackCount = playbackCount;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    public void setStreamingUrl(String streamingUrl) {
        this.streamingUrl = streamingUrl;
    }
}
