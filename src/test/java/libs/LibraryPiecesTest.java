/*
 * Checks small library pieces under Robolectric: a user-agent string built from version components
 * and a shared registry, the advertising-id binder proxy, a volume observer driven by settings
 * changes, and an image result keeping its request. Each test builds its own objects; the only one
 * that touches static state resets LibraryVersionRegistry.instance before and after.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.image.ImageRequest;
import app.image.ImageResult;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import host.AdvertisingIdServiceStandIn;

import identifier.AdvertisingIdService;
import identifier.AdvertisingIdServiceStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import libversion.LibraryVersion;
import libversion.LibraryVersionComponent;
import libversion.LibraryVersionRegistry;
import libversion.UserAgentComponent;
import libversion.UserAgentSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import volume.VolumeObserver;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userAgentListsInjectedLibrariesThenTheRegistry() {
        // The registry is static, so it is cleared first to keep entries from other tests out of
        // the string, and cleared again at the end.
        LibraryVersionRegistry.instance = null;
        // Runnable::run makes component setup run on the calling thread; the Context component
        // lets createWithContext compute its version, here the package name.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class),
                LibraryVersionComponent.forVersion("core", "1.0"),
                LibraryVersionComponent.forVersion("net", "2.1"),
                LibraryVersionComponent.createWithContext("app", c -> c.getPackageName()),
                UserAgentComponent.getComponent());
        String injected = runtime.get(UserAgentSource.class).getUserAgent();
        assertTrue(injected, injected.contains("core/1.0"));
        assertTrue(injected, injected.contains("net/2.1"));
        assertTrue(injected, injected.contains("app/com.renberen.screenrecorder"));
        // Entries are joined with single spaces, with none trailing at the end.
        assertFalse(injected, injected.endsWith(" "));

        // The registry is read each time getUserAgent is called, so an entry added later shows up
        // on the next call, after the injected ones and one space.
        LibraryVersionRegistry.getInstance().libraries.add(LibraryVersion.create("extra", "2"));
        assertEquals(injected + " extra/2", runtime.get(UserAgentSource.class).getUserAgent());
        LibraryVersionRegistry.instance = null;
    }

    @Test
    public void advertisingIdTravelsThroughTheProxy() throws Exception {
        // asInterface wraps the binder in a proxy, so each call here goes through a transaction;
        // setAdTrackingLimited returns the value it was given and updates the service's limited
        // field.
        AdvertisingIdServiceStandIn service = new AdvertisingIdServiceStandIn("ad-id-42");
        AdvertisingIdService proxy = AdvertisingIdServiceStub.asInterface(service);
        assertEquals("ad-id-42", proxy.getId());
        assertFalse(proxy.isLimitAdTrackingEnabled());
        assertTrue(proxy.setAdTrackingLimited(true));
        assertTrue(service.limited);
        assertFalse(proxy.setAdTrackingLimited(false));
        assertFalse(service.limited);
        assertFalse(proxy.isLimitAdTrackingEnabled());
        // A null binder gives a null interface.
        assertNull(AdvertisingIdServiceStub.asInterface(null));
    }

    @Test
    public void aStubInThisProcessIsReturnedAsItself() {
        AdvertisingIdServiceStub local = new AdvertisingIdServiceStub() {
            {
                // Attaching the stub under the service descriptor lets asInterface find it as a
                // local interface and return the same object without a proxy.
                attachInterface(this, AdvertisingIdServiceStandIn.DESCRIPTOR);
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return false;
            }

            @Override
            public String getId() {
                return "local";
            }

            @Override
            public boolean setAdTrackingLimited(boolean value) {
                return value;
            }
        };
        assertSame(local, AdvertisingIdServiceStub.asInterface(local));
    }

    @Test
    public void volumeIsReportedAtStartAndOnEachChangeUntilStop() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        List<Float> reported = new ArrayList<>();
        // The mapping turns the stream level and its maximum into the reported value, so level 5
        // reports 5/max; start() reports once right away.
        VolumeObserver observer = new VolumeObserver(new Handler(Looper.getMainLooper()), context,
                (level, max) -> (float) level / max, reported::add);
        observer.start();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Collections.singletonList(5f / max), reported);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Writing volume_music notifies the observer, and idling the main looper runs the handler
        // callback that reports the new level, 7/max.
        Settings.System.putInt(context.getContentResolver(), "volume_music", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reported.size());
        assertEquals(7f / max, reported.get(1), 0f);

        // A change to an unrelated setting reports nothing.
        Settings.System.putInt(context.getContentResolver(), "screen_brightness", 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reported.size());

        // After stop, no further change is reported.
        observer.stop();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Settings.System.putInt(context.getContentResolver(), "volume_music", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reported.size());
    }

    @Test
    public void imageResultKeepsItsRequest() {
        ImageRequest request = new ImageRequest();
        ImageResult result = new ImageResult(request, 1L, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Only the identity of the request is checked: the result must hand back the same object.
        assertSame(request, result.getRequest());
    }
}
