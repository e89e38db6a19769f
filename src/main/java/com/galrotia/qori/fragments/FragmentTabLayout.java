/*
 * Hosts a three-page ViewPager with a TabLayout and a floating action menu. MyAdapter creates each
 * page on demand. Page 0 is ChannelFragmentSoundCloud or LirikListSoundCFragment depending on a
 * JsonUtils flag, page 1 is ChannelFragment and page 2 is BookmarkedFragment. Tab icons are set in
 * a runnable posted to the tab layout, after it is linked to the pager. The menu's first button
 * asks for a song name and opens SoundCloudActivity through the shared ad helper; the third opens
 * LocalMP3ShowActivity.
 */
package com.galrotia.qori.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.galrotia.qori.LocalMP3ShowActivity;
import com.galrotia.qori.NavigationDrawerMain;
import com.galrotia.qori.R;
import com.galrotia.qori.SoundCloudActivity;
import com.galrotia.qori.business.JsonUtils;
import com.galrotia.qori.business.Ultils;

public class FragmentTabLayout extends Fragment {
    public static final String TAG = "FragmentTabLayout";
    /**
     * Static, so other classes can reach these views without a reference to the fragment. Each
     * onCreateView overwrites them with the newest instance's views.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * The page count that MyAdapter reports. getItem and getPageTitle handle only positions 0 to
     * 2, so a value above 3 would yield null pages and titles.
     */
    public static int int_items = 3 ;
    private Context context;
    /**
     * The icon loop indexes this array by tab position, so it needs at least as many entries as
     * there are tabs. It has four entries for three tabs.
     */
    private int[] tabIcons = {
            R.drawable.tab1,
            R.drawable.tab3,
            R.drawable.tab2,
            R.drawable.tab1
    };

    private FloatingActionMenu menu;
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;

    public void createFabMenu(View view){
        menu = view.findViewById(R.id.menu);
        menu.setVisibility(View.VISIBLE);
        fab1 = view.findViewById(R.id.menu_item1);
        fab1.setVisibility(View.GONE);
        fab2 = view.findViewById(R.id.menu_item2);
        fab2.setVisibility(View.GONE);
        fab3 = view.findViewById(R.id.menu_item3);

        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the menu without animation before the input dialog opens. The third
                // button's handler closes it with animation.
                menu.close(false);

                new MaterialDialog.Builder(context)
                        .title("Search Song")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .titleColorRes(R.color.white)
                        .contentColorRes(R.color.background_color)
                        .dividerColorRes(R.color.black)
                        .widgetColorRes(R.color.red)
                        .backgroundColorRes(R.color.blue)
                        .input("Name Song", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {

                                // Typing "Al Fatiha" gives query "al fatiha". The extra then holds
                                // {Ultils.capitalizeds("al fatiha"), "al fatiha"}, with the
                                // capitalized form at index 0.
                                String query = input.toString().toLowerCase();
                                Log.d("cari",query);

                                String s = Ultils.capitalizeds(query);

                                String[] data = {s, query};

                                Intent intent = new Intent(context, SoundCloudActivity.class);
                                intent.putExtra("key", data);
                                // Launches through NavigationDrawerMain's static ad helper rather
                                // than startActivity.
                                NavigationDrawerMain.iklan.showInterstial(intent);


                            }
                        }).show();
            }
        });

        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);

                Intent intent =new Intent(context, LocalMP3ShowActivity.class);
                // Started directly, with no ad step, unlike the search button.
                startActivity(intent);
            }
        });


    }


    public FragmentTabLayout() {


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_layout, container, false);

        tabLayout = view.findViewById(R.id.tabs);
        viewPager= view.findViewById(R.id.viewpager);


        // The click handlers built in createFabMenu read this field when tapped. It is assigned
        // before that method runs.
        context = getActivity();


        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        viewPager.setAdapter(new FragmentTabLayout.MyAdapter(getChildFragmentManager()));


        Runnable r = new Runnable() {
            public void run() {
                tabLayout.setupWithViewPager(viewPager);

                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    tabLayout.getTabAt(i).setIcon(tabIcons[i]);
                }


            }
        };

        // Posting defers the work to a later pass of the main message queue. The icon loop must
        // follow setupWithViewPager because that call rebuilds the tabs from the adapter's page
        // titles, dropping earlier icons.
        tabLayout.post(r);

        createFabMenu(view);

        return  view;
    }
    class MyAdapter extends FragmentPagerAdapter{

        public MyAdapter(FragmentManager fm) {
            super(fm);

        }

        // Returns total number of pages
        @Override
        public int getCount() {

            return int_items;

        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter calls this only when a page's fragment is not already in the
            // fragment manager. So the page 0 flag is read when that page is first created, not on
            // every swipe.
            Fragment fragment = null;

            switch (position) {
                case 0 :

                    JsonUtils jsonUtils = new JsonUtils(getActivity() );


                    if(jsonUtils.getIsData_tabUtama_SoundPage() == true){
                        fragment = new ChannelFragmentSoundCloud();
                    }else {
                        fragment = new LirikListSoundCFragment();
                    }

                    return fragment;


                case 1 :

                    fragment = new ChannelFragment();

                    return fragment;


                case 2 :

                    fragment = new BookmarkedFragment();

                    return fragment;

            }

            // Reached only for positions outside 0 to 2, which int_items of 3 never requests.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Stays null for any position outside 0 to 2.
            String title = null;

            switch (position) {
                case 0 :
                    title = "MP3 LYRICS";
                    break;
                case 1 :
                    title = "ALBUMS";
                    break;
                case 2 :
                    title = "FAVORIT";
                    break;
            }


            return title;
        }
    }


}
