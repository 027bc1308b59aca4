/*
 * Decides at launch between sign-in and the main screen by looking for a stored mobile number. It
 * then loads the stored links into Constants.LINKS and refreshes them from the server in the
 * background. Three tab buttons switch among fragments kept in one container through showTab, and
 * the options menu maps each item to a tool activity.
 */
package com.torretor.circuitbit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Launcher. Without a stored mobile number it hands over to LoginActivity; otherwise it hosts the
 * Home, Brands and Profile tabs and opens the tool screens from its options menu.
 */
public class MainActivity extends AppCompatActivity {
    // The "myApp" preferences, where the signed-in mobile number is kept as "mobile".
    public static SharedPreferences sharedPreferences;
    private static final String[] TAB_TAGS = {"home", "brands", "profile"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("myApp", Context.MODE_PRIVATE);
        // An absent number and an empty one both read as signed out; the early return skips
        // setContentView, so no tab views exist on this path.
        if (sharedPreferences.getString("mobile", "").isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // Stored links are used at once; the refresh replaces them only on success, and on failure
        // the loaded ones stay.
        Constants.LINKS = LinkManager.getLinks(this);
        LinkManager.updateLinksFromServer(this, new LinkManager.UpdateCallback() {
            @Override
            public void onSuccess() {
                Constants.LINKS = LinkManager.getLinks(MainActivity.this);
            }

            @Override
            public void onFailure(String reason) {
            }
        });

        findViewById(R.id.tab_home).setOnClickListener(v -> showTab(0));
        findViewById(R.id.tab_brands).setOnClickListener(v -> showTab(1));
        findViewById(R.id.tab_profile).setOnClickListener(v -> showTab(2));
        // After a recreation the fragment manager restores the tab fragments with their hidden
        // state, so adding the home tab again would stack a duplicate.
        if (savedInstanceState == null) showTab(0);
    }

    /**
     * Each tab's fragment is made on its first visit and then only hidden and shown, so that the
     * requests and timers it started keep their context. They are found by tag, so that the ones
     * restored after a recreation are used again.
     */
    private void showTab(int index) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Every existing tab is hidden first, so exactly one is visible after the commit,
        // whichever one was shown before.
        for (String tag : TAB_TAGS) {
            Fragment tab = manager.findFragmentByTag(tag);
            if (tab != null) transaction.hide(tab);
        }
        Fragment tab = manager.findFragmentByTag(TAB_TAGS[index]);
        if (tab == null) {
            // Index 0 maps to home, 1 to brands and any other value to profile, matching the order
            // of TAB_TAGS.
            tab = index == 0 ? new HomeFragment() : index == 1 ? new BrandFragment() : new ProfileFragment();
            transaction.add(R.id.fragment_container, tab, TAB_TAGS[index]);
        } else {
            transaction.show(tab);
        }
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class<?> screen;
        if (id == R.id.menu_ic_finder) {
            screen = IcFinder.class;
        } else if (id == R.id.menu_test_point) {
            screen = ImageViewActivity.class;
        } else if (id == R.id.menu_uni_battery) {
            screen = UniBatteryActivity.class;
        } else if (id == R.id.menu_uni_display) {
            screen = UniDisplayActivity.class;
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
