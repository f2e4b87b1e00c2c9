/*
 * Contract for a ground overlay: image, position, bounds, dimensions, bearing, transparency,
 * anchor, z-order, visibility, clickability, a wrapped tag and removal. Setters and remove declare
 * RemoteException, while the queries, getId and isEqualTo do not.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import maps.wrapper.ObjectWrapper;

public interface GroundOverlayDelegate extends IInterface {

    void setPosition(LatLng position) throws RemoteException;

    LatLngBounds getBounds();

    /**
     * This is overloaded: a width-and-height form and a width-only form sit beside the separate
     * setWidth.
     */
    void setDimensions(float width, float height) throws RemoteException;

    void setDimensions(float width) throws RemoteException;

    void setWidth(float width) throws RemoteException;

    String getId();

    float getTransparency();

    boolean isEqualTo(GroundOverlayDelegate other);

    float getWidth();

    LatLng getPosition();

    void setTransparency(float transparency) throws RemoteException;

    void setVisible(boolean visible) throws RemoteException;

    void setWrappedTag(ObjectWrapper tag) throws RemoteException;

    /**
     * The image is passed as an ObjectWrapper, the same type the BitmapDescriptorFactoryDelegate
     * methods return, and getImage hands one back.
     */
    void setImage(ObjectWrapper image) throws RemoteException;

    void remove() throws RemoteException;

    void setBearing(float bearing) throws RemoteException;

    ObjectWrapper getImage();

    float getBearing();

    void setClickable(boolean clickable) throws RemoteException;

    float getAnchorU();

    boolean isVisible();

    float getHeight();

    int getZIndex();

    void setBounds(LatLngBounds bounds) throws RemoteException;

    boolean isClickable();

}
