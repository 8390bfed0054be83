/*
 * Client-side Binder proxy that turns each AdvertisingIdService call into one transaction. It
 * takes a request parcel already stamped with the interface token from RemoteProxy, writes an
 * argument if the call has one, and sends it under that call's fixed transaction code. It then
 * reads the result from the reply and recycles the reply.
 */
package identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends RemoteProxy implements AdvertisingIdService {
    public AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        // RemoteProxy.transact has already recycled the request and turned any remote exception
        // into a local one, so only the reply is left to recycle here.
        Parcel reply = transact(6, obtainRequestParcel());
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel reply = transact(1, obtainRequestParcel());
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final boolean setAdTrackingLimited(boolean limited) throws RemoteException {
        Parcel request = obtainRequestParcel();
        ParcelUtils.writeBoolean(request, limited);
        Parcel reply = transact(2, request);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
