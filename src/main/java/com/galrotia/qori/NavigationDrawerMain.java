/*
 * Creates the shared ad wrapper and shows FragmentTabLayout full-screen. The fragment is added
 * only on a fresh start, so a recreated activity keeps the restored fragment instead of stacking
 * another.
 */
package com.galrotia.qori;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrotia.qori.business.IklanClass;
import com.galrotia.qori.fragments.FragmentTabLayout;

/**
 * The launcher: shows the main tabs.
 */
public class NavigationDrawerMain extends AppCompatActivity {

    /**
     * Static, so other screens reach it through this class. It is replaced on every onCreate and
     * holds that activity as its context.
     */
    public static IklanClass iklan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iklan = new IklanClass(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentTabLayout()).commit();
        }
    }
}
