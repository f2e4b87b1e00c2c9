/*
 * Supplies one Tile for each x, y and zoom triple requested.
 */
package maps.model.delegate;

import android.os.IInterface;

import com.google.android.gms.maps.model.Tile;

public interface TileProviderDelegate extends IInterface {

    Tile getTile(int x, int y, int zoom);

}
