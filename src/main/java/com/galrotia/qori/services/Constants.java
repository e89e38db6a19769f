/*
 * Decodes the bundled default album-art drawable into a new Bitmap on every call, using the given
 * Context's resources.
 */
package com.galrotia.qori.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galrotia.qori.R;

public class Constants {

    public static Bitmap getDefaultAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_art);
    }
}
