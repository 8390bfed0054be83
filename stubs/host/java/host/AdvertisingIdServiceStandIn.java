// Stand-in for the advertising-ID service (a host service in another process): a Binder that
// answers no local interface, so callers reach it through the proxy. It checks the interface token,
// keeps an ID and the limit-tracking flag, and answers code 1 (the ID), 2 (set the flag, answer
// whether it is now set) and 6 (the flag).
package host;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class AdvertisingIdServiceStandIn extends Binder {
    public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    public final String id;
    public boolean limited;

    public AdvertisingIdServiceStandIn(String id) {
        this.id = id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 1:
                reply.writeNoException();
                reply.writeString(id);
                return true;
            case 2:
                limited = data.readInt() != 0;
                reply.writeNoException();
                reply.writeInt(limited ? 1 : 0);
                return true;
            case 6:
                reply.writeNoException();
                reply.writeInt(limited ? 1 : 0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
