/*
 * Holds a channel's title and tracks query, both fixed at construction. JsonUtils.getChannels
 * builds them from the settings.
 */
package com.galrotia.qori.models;

/**
 * A channel of the ALBUMS tab: its title and the SoundCloud tracks query that lists it.
 */
public class Channel {

    private String title;
    private String url;

    public Channel(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
