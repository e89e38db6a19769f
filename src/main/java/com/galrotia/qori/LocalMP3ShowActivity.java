/*
 * Hosts DownloadedFragment full-screen. The fragment is added only on a fresh start, because after
 * recreation the fragment manager restores it and adding it again would stack a second copy.
 */
package com.galrotia.qori;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrotia.qori.fragments.DownloadedFragment;

/**
 * Shows the downloaded, local tracks.
 */
public class LocalMP3ShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, DownloadedFragment.newInstance()).commit();
        }
    }
}
