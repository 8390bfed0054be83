/*
 * Declares the three calls an advertising-ID service offers over Binder: read the ID, read whether
 * ad tracking is limited, and set that limit.
 */
package identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean isLimitAdTrackingEnabled() throws RemoteException;

    String getId() throws RemoteException;

    boolean setAdTrackingLimited(boolean value) throws RemoteException;
}
