/*
 * Shows the user's favorites as one AnimeFragment, created with type argument 4, inside the
 * favorites layout. It adds a MoPub banner for users without the pro upgrade and, when casting is
 * enabled, hooks the screen to the shared VideoCastManager. onCreate builds the fragment, the ad
 * and the mini controller. onResume and onPause raise and lower the cast manager's UI counter.
 * onDestroy releases the ad view and detaches the mini controller. The sort dialog is kept in a
 * field so onPause can dismiss it.
 */
package net.quarania.android;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;
import com.mopub.mobileads.MoPubView;

public class FavoriteActivity extends AppCompatActivity {
    private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager;

    private MoPubView adView;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, because views inflated
        // afterwards read their styling from it.
        setTheme(net.quarania.android.utils.Prefs.getThemeStyle(this, -1));
        super.onCreate(savedInstanceState);
        // The returned manager is discarded here; castManager is only assigned further down, from
        // VideoCastManager.getInstance().
        net.quarania.android.utils.CastApplication.getCastManager(this);

        setContentView(R.layout.favorites_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_favorites);
        }

        // When the activity is recreated, the fragment manager restores the earlier fragment into
        // R.id.list. The check stops a second list being added on top of it.
        if (getSupportFragmentManager().findFragmentById(R.id.list) == null) {
            AnimeFragment fragment = new AnimeFragment();
            Bundle args = new Bundle();
            // MainActivity's tabs pass their page position, 0 to 2, as this same argument, so 4
            // cannot collide with any tab.
            args.putInt(AnimeFragment.typeArgument, 4);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.list, fragment).commit();
        }

        // Setup Advertisements
        if (!net.quarania.android.utils.Prefs.isProUpgrade(this)) {
            // adView is only assigned for non-pro users, so for pro users it stays null and
            // onDestroy skips destroy().
            adView = (MoPubView) findViewById(R.id.adView);
            // A subtitle language of "es" picks the Spanish ad unit; any other value falls back to
            // the English unit.
            if (net.quarania.android.utils.Prefs.getSubsLanguage(this).equals("es")) {
                adView.setAdUnitId(getString(R.string.mopub_banner_es));
            } else {
                adView.setAdUnitId(getString(R.string.mopub_banner_en));
            }
            adView.loadAd();
        }

        // Setup Chromecast
        if(net.quarania.android.utils.Prefs.isVideoCastEnabled(this)) {
            castManager = com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance();
        }
        // castManager is only set when casting is enabled, so the null check guards the case where
        // getInstance() gave nothing.
        if(net.quarania.android.utils.Prefs.isProUpgrade(this) && net.quarania.android.utils.Prefs.isVideoCastEnabled(this) && castManager != null) {
            MiniController miniController = (MiniController) findViewById(R.id.miniController);
            castManager.addMiniController(miniController);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sort dialog is closed on pause so it is not left attached to a window that may be
        // torn down.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // This decrement pairs with the incrementUiCounter call in onResume.
        if(castManager != null) {
            castManager.decrementUiCounter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(net.quarania.android.utils.Prefs.isVideoCastEnabled(this)) {
            // The manager is fetched again on every resume, replacing the value onCreate stored.
            castManager = net.quarania.android.utils.CastApplication.getCastManager(this);
            if(castManager != null) {
                castManager.incrementUiCounter();
            }
        }
        AppUtils.tintStatusBar(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        // Detaches the same mini controller view that onCreate registered with the manager.
        if (castManager != null) {
            castManager.removeMiniController((com.google.android.libraries.cast.companionlibrary.widgets.IMiniController) findViewById(R.id.miniController));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected maps to the sort dialog.
        MenuItem miOrder = menu.add(Menu.NONE, 0, 1, R.string.menu_sort)
                .setIcon(R.drawable.ic_menu_sort);
        MenuItemCompat.setShowAsAction(miOrder, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super, so the menu built in onCreateOptionsMenu is always
        // shown unchanged.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case 0:
                // Stored in the field so onPause can dismiss it if it is still showing.
                dialog = SettingsActivity.createSortDialog(this, this);
                break;
            // The up arrow enabled in onCreate just finishes this screen, returning to whichever
            // activity opened it.
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, so unmatched ids are also reported as handled.
        return true;
    }
}
