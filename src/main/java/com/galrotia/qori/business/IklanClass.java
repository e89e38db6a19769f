/*
 * Wraps the ad hooks around a context. showInterstial starts the given intent directly, and
 * getSplash2 reads "splash2" from the settings, giving an empty string when the key is absent.
 */
package com.galrotia.qori.business;

import android.content.Context;
import android.content.Intent;

/**
 * The ad wrapper. No ad network is built in: an interstitial shows no ad and its intent is
 * started at once.
 */
public class IklanClass {

    private Context context;

    public IklanClass(Context context) {
        this.context = context;
    }

    public void showInterstial(Intent intent) {
        // The context must be able to start activities; NavigationDrawerMain passes itself.
        context.startActivity(intent);
    }

    public String getSplash2() {
        return new JsonUtils(context).getSettings().optString("splash2");
    }
}
