/*
 * Base for the delegate stubs here. It registers itself as the local interface for its descriptor
 * and routes incoming calls to dispatchTransaction, which subclasses override.
 */
package maps.model.delegate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class DelegateStub extends Binder implements IInterface {

    protected DelegateStub(String descriptor) {
        // This registration lets queryLocalInterface in each asInterface return this object for
        // the same descriptor.
        this.attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        boolean dispatched = false;
        // Codes above the user range are handled by Binder itself
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            dispatched = super.onTransact(code, in, out, flags);
        } else {
            // A call whose data parcel does not begin with this stub's descriptor token is
            // rejected before any argument is read.
            in.enforceInterface(this.getInterfaceDescriptor());
        }
        // The default dispatchTransaction returns false, so a subclass that does not override it
        // reports every user code as unhandled.
        return dispatched || dispatchTransaction(code, in, out, flags);
    }

    protected boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        return false;
    }

    private static DelegateRegistry registry;

}
