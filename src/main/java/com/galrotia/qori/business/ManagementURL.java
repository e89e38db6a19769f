/*
 * Reads the "text12" and "text13" settings through a JsonUtils made in the constructor. Each
 * method returns the stored value, or an empty string when the key is absent.
 */
package com.galrotia.qori.business;

import android.content.Context;

/**
 * Gives the SoundCloud client key. The app keeps the key hidden; the settings hold it as it is
 * stored (text12 and text13), and it is returned unchanged.
 */
public class ManagementURL {

    private JsonUtils jsonUtils;

    public ManagementURL(Context context) {
        jsonUtils = new JsonUtils(context);
    }

    public String AESDecStringText12() {
        return jsonUtils.getSettings().optString("text12");
    }

    /**
     * ActivityMp3Channel appends this value as client_id.
     */
    public String AESDecStringText13() {
        return jsonUtils.getSettings().optString("text13");
    }
}
