/*
 * Operations that each build an image descriptor from one source (a bitmap, asset, file, hue,
 * path, resource id or the default marker) and return it as an ObjectWrapper.
 */
package maps.model.delegate;

import android.graphics.Bitmap;
import android.os.IInterface;

import maps.wrapper.ObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {

    ObjectWrapper fromBitmap(Bitmap bitmap);

    ObjectWrapper fromAsset(String assetName);

    ObjectWrapper fromFile(String fileName);

    ObjectWrapper fromHue(float hue);

    ObjectWrapper fromPath(String path);

    ObjectWrapper defaultMarker();

    ObjectWrapper fromResource(int resourceId);

}
