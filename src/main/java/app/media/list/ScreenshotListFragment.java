/*
 * Screenshot variant of the media list: it reports media type 1 and makes the floating button
 * start screen capture through a media projection request.
 */
package app.media.list;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renberen.screenrecorder.activity.MediaProjectionCreator;
import com.renberen.screenrecorder.activity.ScreenCapture;

public class ScreenshotListFragment extends MediaListFragment {
    private void startScreenCapture(View view) {
        startActivity(MediaProjectionCreator.createIntent(activity, ScreenCapture.class));
    }

    @Override
    public int mediaType() {
        return 1;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Set after super, which is where fab gets bound.
        fab.setOnClickListener(view1 -> startScreenCapture(view1));
    }
}
