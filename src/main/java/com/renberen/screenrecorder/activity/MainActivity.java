/*
 * Runs the main screen: a three-page ViewPager, with pages titled videos, screenshots and
 * settings, kept in step with a bottom navigation bar, plus permission, rate-dialog and ad hooks.
 * onCreate binds the views, builds the rate dialog if allowed and requests permissions through
 * PermissionHelper. setupViews, an override of BaseActivity, fills the pager, links it both ways
 * with the navigation bar and starts ScreenRecorderService with a command extra. Every page
 * switch, from either side, first ends action mode in both media lists. Back returns to the first
 * page, then may show an ad or the rate dialog before leaving.
 */
package com.renberen.screenrecorder.activity;

import util.AppPreferences;
import util.StorageUtils;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.media.list.MediaListFragment;
import app.media.list.SettingsFragment;

import ui.TabPagerAdapter;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.service.ScreenRecorderService;

import billing.CameraSupport;

import rate.RateDialog;

import permission.PermissionListener;
import permission.PermissionHelper;

import ad.AdHelper;

public class MainActivity extends BaseActivity implements PermissionListener,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    public ViewPager viewPager;
    /**
     * Created in onCreate; onActivityResult and onRequestPermissionsResult hand their request
     * codes to it.
     */
    public PermissionHelper permissionHelper;
    /**
     * Stays null when "show_rate" is false, so isRateDialogShown and onDestroy both check for null
     * before using it.
     */
    public RateDialog rateDialog;
    public BottomNavigationView bottomNavigation;

    /**
     * Bottom-navigation handler: returning true lets the bar mark the item selected, and false for
     * an unknown id leaves the selection as it was. Page indices 0 to 2 follow the order in which
     * setupViews adds the fragments.
     */
    private boolean navigateTo(TabPagerAdapter adapter, final MenuItem item)
    {
        // These casts assume the first two pages are MediaListFragment; changing the page order in
        // setupViews would make them throw.
        MediaListFragment fragmentVideo = (MediaListFragment) adapter.getItem(0);
        MediaListFragment fragmentImage = (MediaListFragment) adapter.getItem(1);
        fragmentVideo.finishActionMode();
        fragmentImage.finishActionMode();

        switch (item.getItemId())
        {
            case R.id.nav_videos:
                setTitle(R.string.videos);
                viewPager.setCurrentItem(0);
                return true;
            case R.id.nav_screenshots:
                setTitle(R.string.screenshots);
                viewPager.setCurrentItem(1);
                return true;
            case R.id.nav_settings:
                setTitle(R.string.settings);
                viewPager.setCurrentItem(2);
                return true;
        }
        return false;
    }

    @Override
    public void setupViews()
    {
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(MediaListFragment.newInstance(0));
        adapter.addFragment(MediaListFragment.newInstance(1));
        adapter.addFragment(new SettingsFragment());
        viewPager.setAdapter(adapter);
        // With three pages the limit is 2, so no page is destroyed when moving between the first
        // and last.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                MediaListFragment fragmentVideo = (MediaListFragment) adapter.getItem(0);
                MediaListFragment fragmentImage = (MediaListFragment) adapter.getItem(1);
                fragmentVideo.finishActionMode();
                fragmentImage.finishActionMode();

                switch (position)
                {
                    case 0:
                        setTitle(R.string.videos);
                        // setSelectedItemId also runs the nav listener, so navigateTo sets the
                        // same title and page again; the pager is already on that page, so it does
                        // not select it anew and the two listeners do not loop.
                        bottomNavigation.setSelectedItemId(R.id.nav_videos);
                        break;
                    case 1:
                        setTitle(R.string.screenshots);
                        bottomNavigation.setSelectedItemId(R.id.nav_screenshots);
                        break;
                    case 2:
                        setTitle(R.string.settings);
                        bottomNavigation.setSelectedItemId(R.id.nav_settings);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        bottomNavigation.setOnItemSelectedListener(item -> navigateTo(adapter, item));

        // The service reads "extra_command" to pick its action; this intent goes out each time
        // setupViews runs.
        Intent intent = new Intent(this,ScreenRecorderService.class).putExtra("extra_command",5);
        startService(intent);

        // Without the overlay permission, turn off the features that need it
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)){
            AppPreferences.getInstance(this).putBoolean(getString(R.string.key_show_floating_button),false);
            AppPreferences.getInstance(this).putBoolean(getString(R.string.key_countdown_before_start),false);
        }
    }

    @Override
    public void closeActivity()
    {
        finish();
    }

    public final void showRateDialog()
    {
        // Only builds the dialog; nothing is shown until isRateDialogShown. An unset "show_rate"
        // reads as true and builds it; false, once the user went to rate, builds none.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showRate = preferences.getBoolean("show_rate", true);
        if (!showRate) return;

        // Built only once; later calls keep the existing dialog.
        if (rateDialog == null)
        {
            this.rateDialog = new RateDialog(this);
            this.rateDialog.setCancelable(false);
            this.rateDialog.setAccentColor(R.color.colorPrimary);
        }
    }

    /**
     * False when no dialog was built; otherwise the result of showIfNeeded, which onBackPressed
     * uses to stay on this screen.
     */
    public final boolean isRateDialogShown()
    {
        return rateDialog != null && rateDialog.showIfNeeded();
    }

    /**
     * A new AdHelper is made on each call; a true result makes onBackPressed consume the back
     * press.
     */
    public final boolean shouldShowAd(){
        return new AdHelper(this).setColor(-278483).showIfReady();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.onActivityResult(requestCode);
    }

    @Override
    public void onBackPressed()
    {
        // Back from the screenshots or settings page goes to the videos page instead of leaving.
        if (viewPager.getCurrentItem() != 0)
        {
            viewPager.setCurrentItem(0);
        }
        else
        {
            // Prompts are tried only while the recorder service is idle. The ad is tried first,
            // and because of the short-circuit the rate dialog is tried only when no ad was shown.
            if(ScreenRecorderService.isIdle()){
                if(shouldShowAd() || isRateDialogShown()){
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.videos);
        // Show rate dialog
        showRateDialog();
        // Bind the views
        bottomNavigation = findViewById(R.id.navigation);
        viewPager = findViewById(R.id.view_pager);
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setMandatory(true);
        // Under scoped storage WRITE_EXTERNAL_STORAGE is left out; read, audio and camera are
        // requested in both cases.
        if (StorageUtils.isScopedStorage())
        {
            permissionHelper.request(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA);
        }
        else
        {
            permissionHelper.request(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA);
        }
        // Stays registered until onDestroy, so changes are heard for the whole lifetime, not only
        // while the activity is visible.
        AppPreferences.getInstance(this).registerListener(this);
    }

    @Override
    public void onDestroy()
    {
        AppPreferences.getInstance(this).unregisterListener(this);
        if (rateDialog != null) rateDialog.release();
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the purchase key matters here; ads are enabled exactly when isProPurchased reports
        // false.
        if ("is_pro_version_purchased".equals(key))
            setAdsEnabled(!CameraSupport.isProPurchased(this));
    }
}
