/*
 * Turns a raw IBinder into an AdvertisingIdService. It returns the in-process object when the
 * binder lives in this process and wraps it in a proxy otherwise; a null binder gives null.
 */
package identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends BinderStub implements AdvertisingIdService {
    public static AdvertisingIdService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A non-null local interface means the service object is in this process, so it can be
        // called directly without marshalling.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (local instanceof AdvertisingIdService) {
            return (AdvertisingIdService) local;
        }
        return new AdvertisingIdServiceProxy(binder);
    }
}
