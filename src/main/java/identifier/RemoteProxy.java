/*
 * Base for Binder proxies: it holds the remote binder and the interface descriptor, builds request
 * parcels stamped with that descriptor, and sends them, handing the reply back for the caller to
 * read and recycle.
 */
package identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    public final Parcel obtainRequestParcel() {
        Parcel p = Parcel.obtain();
        p.writeInterfaceToken(descriptor);
        return p;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    /**
     * The finally block always recycles the request. A runtime failure also recycles the reply
     * before rethrowing; on success the caller owns the reply.
     */
    public final Parcel transact(int code, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            binder.transact(code, request, response, 0);
            // Rethrows, as a local exception, any exception the remote side wrote at the head of
            // the reply.
            response.readException();
        } catch (RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            request.recycle();
        }
        return response;
    }
}
