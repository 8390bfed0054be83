/*
 * Shows a dialog-styled screen for one MediaDetail passed in "extra_media": a Glide thumbnail with
 * close, share, delete and open actions. createIntent builds the launch intent in a new task, and
 * onCreate finishes at once when the extra is missing. Opening goes through the banner
 * controller's interstitial first, and the media is opened whatever the ad result. Preference
 * changes are heard between onStart and onStop so the controller can load an ad when the purchase
 * key changes.
 */
package com.renberen.screenrecorder.activity;

import util.AppPreferences;
import util.StorageUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.renberen.screenrecorder.R;
import com.renberen.screenrecorder.model.MediaDetail;

import billing.CameraSupport;

import ads.BannerAdController;

public class MediaActionDialog extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Created first in onCreate, before the missing-extra check, so the lifecycle and preference
     * callbacks can use it.
     */
    public BannerAdController controller;

    public static Intent createIntent(@NonNull Context context, MediaDetail detail)
    {
        final Intent intent = new Intent(context, MediaActionDialog.class);
        intent.putExtra("extra_media", detail);
        // CLEAR_TASK together with NEW_TASK clears the target task before this activity starts, so
        // it opens alone; NEW_TASK also lets a non-activity context launch it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private void onCloseClicked(View clicked)
    {
        finish();
    }


    private void onShareClicked(MediaDetail detail, View v)
    {
        StorageUtils.shareMedia(this, detail);
    }
    /**
     * Under scoped storage deletion goes through requestDelete instead of deleting the file
     * directly; the activity finishes right after either call.
     */
    private void onDeleteClicked(MediaDetail detail, View v){

        if(StorageUtils.isScopedStorage()){
            detail.requestDelete(this);
        }else{
            detail.deleteFile(this);
        }
        finish();
    }
    /**
     * The showed flag is not read, so the media opens whether or not the ad appeared.
     */
    private void onAdResult(MediaDetail detail, boolean showed){
        StorageUtils.openMedia(this,detail);
    }

    private void onThumbnailClicked(MediaDetail detail, View v){
        controller.showInterstitial(showed -> onAdResult(detail,showed));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        controller = new BannerAdController(this);
        // ACTION_CLOSE_SYSTEM_DIALOGS dismisses open system windows such as the notification
        // shade, so this screen is not hidden behind them.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        final MediaDetail detail = getIntent().getParcelableExtra("extra_media");

        if (detail == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.dialog_media_action);
        // The play icon appears only for videos and shares the thumbnail's click handler.
        findViewById(R.id.iv_video_play).setVisibility(detail.isVideo() ? View.VISIBLE : View.GONE);
        ImageView thumbnailView = findViewById(R.id.iv_thumbnail);
        Glide.with(this).load(detail.getUri()).centerCrop().into(thumbnailView);
        findViewById(R.id.iv_close).setOnClickListener((v) -> onCloseClicked(v));
        findViewById(R.id.iv_share).setOnClickListener((v) -> onShareClicked(detail,v));
        findViewById(R.id.iv_delete).setOnClickListener((v) -> onDeleteClicked(detail,v));
        View.OnClickListener thumbnailListener = v -> onThumbnailClicked(detail,v);
        findViewById(R.id.iv_thumbnail).setOnClickListener(thumbnailListener);
        findViewById(R.id.iv_video_play).setOnClickListener(thumbnailListener);
    }

    @Override
    public void onPause()
    {
        controller.pause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        controller.resume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("is_pro_version_purchased".equals(key))
        {
            // Loads only when the user is not marked as pro and no ad is loaded yet, so repeated
            // changes do not reload it.
            if(!CameraSupport.isProPurchased(this) && !controller.isLoaded()){
                controller.load();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AppPreferences.getInstance(this).registerListener(this);
    }

    @Override
    public void onStop()
    {
        AppPreferences.getInstance(this).unregisterListener(this);
        super.onStop();
    }
}
