package identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A Binder that is also the interface it serves, for a service living in this process.
 */
public abstract class BinderStub extends Binder implements IInterface {
    public BinderStub() {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
