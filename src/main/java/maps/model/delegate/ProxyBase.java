package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for the typed binder clients. Every request starts with the interface token of the
 * descriptor, and every reply starts with the remote side's exception marker.
 */
public class ProxyBase implements IInterface {

    private final IBinder remote;

    private final String descriptor;

    protected ProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        // The remote side checks this token against its descriptor before reading arguments, and
        // refuses a request without it.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * Sends the request and returns the reply, positioned after the exception marker; the caller
     * recycles it. The getters that call this declare no RemoteException, so a failed transaction
     * is rethrown unchecked.
     */
    protected final Parcel transactWithReply(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make the call synchronous: the reply is filled before transact returns.
            this.remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }

    protected final void transactVoid(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            // Rethrows an exception raised on the remote side; both parcels are still recycled.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

}
