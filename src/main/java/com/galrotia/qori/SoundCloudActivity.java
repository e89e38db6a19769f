/*
 * Reuses ActivityMp3Channel's fetch and display, and changes only the request to a SoundCloud
 * track search for the lowercase text, capped at 50 results.
 */
package com.galrotia.qori;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Lists the SoundCloud search results for the text of the search dialog. The "key" extra holds
 * {capitalized text, lowercase text}.
 */
public class SoundCloudActivity extends ActivityMp3Channel {

    @Override
    protected String requestUrl(String[] data) {
        try {
            // The text is URL-encoded, so "a b" becomes "a+b". The URL keeps a query string, so
            // the parent can append client_id with "&".
            return "https://api.soundcloud.com/tracks?linked_partitioning=1&offset=0&limit=50&q="
                    + URLEncoder.encode(data[1], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
    }
}
