/*
 * Keeps at most one camera open and shows its preview on this view's surface texture. start opens
 * the first camera whose facing matches and starts the preview at once if the texture already
 * exists; otherwise onSurfaceTextureAvailable starts it later. stop, and the texture's
 * destruction, release the camera. The public camera field is the shared state: null means no
 * camera is open, and both start and setFacing test it.
 */
package com.renberen.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Shows the preview of the camera facing the chosen way: 0 the back camera, 1 the front one.
 */
@SuppressWarnings("deprecation")
public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {
    private int facing = 0;
    public Camera camera;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public int getFacing() {
        return facing;
    }

    /**
     * A running preview moves to the camera of the new facing.
     */
    public void setFacing(int facing) {
        this.facing = facing;
        // Only an open camera is reopened; a closed view just records the facing for the next
        // start.
        if (camera != null) {
            stop();
            start();
        }
    }

    public void start() {
        // Calling start twice keeps the camera already open instead of opening a second one.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the requested facing is used; when none matches, camera stays null
        // and nothing is shown.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    // in use by another app
                    return;
                }
                // Before the texture exists the preview can't be attached;
                // onSurfaceTextureAvailable does that once the texture is ready.
                if (isAvailable()) {
                    startPreview(getSurfaceTexture());
                }
                return;
            }
        }
    }

    public void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview(SurfaceTexture texture) {
        try {
            camera.setPreviewTexture(texture);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
        if (camera != null) {
            startPreview(texture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
        // Returning true tells TextureView it may release the texture, so the camera is released
        // first.
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
    }
}
