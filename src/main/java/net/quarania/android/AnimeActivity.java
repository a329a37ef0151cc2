/*
 * Shows one anime as two swipeable pages: page 0 is AnimeInfoFragment and page 1 is
 * EpisodeFragment. onCreate reads the id and title from the launching intent's extras into static
 * fields and puts the title on the action bar. The pager adapter then gives every fragment it
 * builds the same id, title and cover as arguments, so both pages load the same anime. The sliding
 * tab strip is bound to the pager only after the adapter is set.
 */
package net.quarania.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import net.quarania.android.utils.SlidingTabLayout;

/**
 * One anime: its details (AnimeInfoFragment) and its episodes (EpisodeFragment) as two tabs.
 */
public class AnimeActivity extends AppCompatActivity {
    /**
     * Static, and overwritten on each onCreate, so any reader sees the anime of the most recently
     * created AnimeActivity rather than of a particular instance.
     */
    public static String animeTitle;
    public static String animeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme goes in before super.onCreate and setContentView, because a theme set later
        // does not restyle views that are already inflated.
        setTheme(net.quarania.android.utils.Prefs.getThemeStyle(this, -1));
        super.onCreate(savedInstanceState);
        // Called only for its effect; the returned manager is not kept.
        net.quarania.android.utils.CastApplication.getCastManager(this);

        setContentView(R.layout.anime_view);

        final Bundle extras = getIntent().getExtras();
        // Launchers must supply ANIME_PID, ANIME_TITLE and ANIME_COVER; the test's start helper
        // puts all three.
        animeId = extras.getString("ANIME_PID");
        animeTitle = extras.getString("ANIME_TITLE");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(animeTitle);
            // Zero elevation draws the action bar flat against the tab strip below it.
            actionBar.setElevation(0.0F);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 gets the info page and every other position gets episodes; getCount
                // limits positions to 0 and 1.
                Fragment fragment = position == 0 ? new AnimeInfoFragment() : new EpisodeFragment();
                Bundle args = new Bundle();
                args.putString("PID", animeId);
                args.putString("TITLE", animeTitle);
                // The cover is read from the captured extras each time a page is built, for
                // example "101.png" when the test opens pid 101.
                args.putString("COVER", extras.getString("ANIME_COVER"));
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // Must stay in step with the two cases in getItem and getPageTitle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_info : R.string.tab_episodes);
            }
        });

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, android.R.color.white));
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.tintStatusBar(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, including non-home items, so none reaches the superclass
        // handler.
        return true;
    }
}
