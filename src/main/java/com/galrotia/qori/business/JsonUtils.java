/*
 * Each instance parses assets/settings.json once in its constructor. A missing or malformed file
 * gives an empty object, so every getter then returns its default instead of failing. The getters
 * read single keys through opt lookups. The file and network helpers share readStream and copy,
 * which drain a stream fully, close it and decode it as UTF-8.
 */
package com.galrotia.qori.business;

import android.content.Context;

import com.galrotia.qori.models.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads the app's settings (assets/settings.json), keeps downloaded JSON under dataDir/data_xml
 * and fetches JSON from SoundCloud.
 */
public class JsonUtils {

    private static final String SETTINGS_FILE = "settings.json";

    /**
     * Used for the assets, the data directory and the network check.
     */
    private Context context;

    private JSONObject settings;

    public JsonUtils(Context context) {
        this.context = context;
        try {
            // The file is parsed again on every construction, and callers create instances freely.
            settings = new JSONObject(readStream(context.getAssets().open(SETTINGS_FILE)));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // With empty settings, every opt lookup returns its default.
            settings = new JSONObject();
        }
    }

    public JSONObject getSettings() {
        return settings;
    }

    /**
     * True when the first tab shows the SoundCloud search grid, false for the lyrics list.
     */
    public boolean getIsData_tabUtama_SoundPage() {
        return settings.optBoolean("tabUtama_SoundPage", false);
    }

    /**
     * The keyword of the SoundCloud search grid, or null when none is set.
     */
    public String getData_tabUtama_SoundPage_KW_Search() {
        // An empty value and an absent key both give null.
        String keyword = settings.optString("tabUtama_SoundPage_KW_Search", "");
        return keyword.isEmpty() ? null : keyword;
    }

    public ArrayList<Channel> getChannels() {
        ArrayList<Channel> channels = new ArrayList<>();
        JSONArray array = settings.optJSONArray("channels");
        // An absent "channels" key gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject channel = array.optJSONObject(i);
            // A missing title or url becomes an empty string.
            channels.add(new Channel(channel.optString("title"), channel.optString("url")));
        }
        return channels;
    }

    /**
     * The lyrics, each {title, content} with the content in HTML.
     */
    public JSONArray getLiriks() {
        JSONArray liriks = settings.optJSONArray("lirik");
        // Never null, so callers can loop on length() directly.
        return liriks == null ? new JSONArray() : liriks;
    }

    /**
     * Writes the stream to dataDir/data_xml/name, replacing the file.
     */
    public void SaveStreamToAsset(InputStream stream, String name) throws IOException {
        File folder = new File(context.getApplicationInfo().dataDir, "data_xml");
        // The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream below
        // throws instead.
        folder.mkdirs();
        // copy closes both streams, including the stream the caller passed in.
        copy(stream, new FileOutputStream(new File(folder, name)));
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public String openFileToString(File file) {
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isNetworkAvailable(Context context) {
        // Uses the context passed here, not the instance's own.
        return Ultils.isConnectingToInternet(context);
    }

    /**
     * GETs the URL and returns the body, or null on any failure.
     */
    public String getJSONStringSoundCloud(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 gives null without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return readStream(connection.getInputStream());
            } finally {
                // Runs after readStream has read the whole body, and also on the early return.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(stream, out);
        // Decoding happens after all bytes are collected, so a multibyte character split across
        // two reads comes out whole.
        return out.toString("UTF-8");
    }

    /**
     * Copies the stream into out, then closes both.
     */
    private static void copy(InputStream stream, OutputStream out) throws IOException {
        try {
            // Reads in 4096-byte chunks. read returns -1 only at the end of the stream.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when a read or write fails.
            out.close();
            stream.close();
        }
    }
}
