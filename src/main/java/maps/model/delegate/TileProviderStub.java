/*
 * Server-side base for tile providers. Subclasses implement getTile, asInterface picks the local
 * object or a TileProviderProxy, and dispatchTransaction turns code 1 into a getTile call.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.maps.model.Tile;

public abstract class TileProviderStub extends DelegateStub implements TileProviderDelegate {

    public TileProviderStub() {
        super("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }

    public static TileProviderDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        if (iInterface instanceof TileProviderDelegate) {
            return (TileProviderDelegate) iInterface;
        }
        return new TileProviderProxy(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        switch (code) {
            case 1:
                // Java evaluates arguments left to right, so the three readInt calls take x, y and
                // zoom in the order the proxy wrote them.
                Tile tile = getTile(in.readInt(), in.readInt(), in.readInt());
                // The no-exception header goes before the tile so the caller can check for an
                // error before reading the result.
                out.writeNoException();
                ParcelUtils.writeParcelableResult(out, tile);
                return true;
            default:
                // Any other code returns false, which makes DelegateStub.onTransact report the
                // call as not handled.
                return false;
        }
    }

}
