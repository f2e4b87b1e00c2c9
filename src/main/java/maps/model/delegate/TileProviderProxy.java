/*
 * Client side of the tile provider. getTile writes x, y and zoom in that order and sends code 1.
 * It then rebuilds the Tile from the reply with Tile.CREATOR and recycles the reply.
 * TileProviderStub's dispatcher reads the arguments back in that same order.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.maps.model.Tile;

public final class TileProviderProxy extends ProxyBase implements TileProviderDelegate {

    TileProviderProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }

    @Override
    public final Tile getTile(int x, int y, int zoom) {
        Parcel data = this.obtainData();
        data.writeInt(x);
        data.writeInt(y);
        data.writeInt(zoom);
        Parcel reply = this.transactWithReply(1, data);
        Tile tile = ParcelUtils.createParcelable(reply, Tile.CREATOR);
        reply.recycle();
        return tile;
    }

}
