/*
 * Declares the calls for a polygon map object. Each setter, and remove, declares RemoteException.
 * Each getter, and isEqualTo, declares none, so a failure in them can surface only as an unchecked
 * exception.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

import maps.wrapper.ObjectWrapper;

/**
 * Remote contract for a polygon: its outline points, its holes (each a list of points) and its
 * stroke and fill.
 */
public interface PolygonDelegate extends IInterface {

    void remove() throws RemoteException;

    String getId();

    /**
     * Points arrive as a typed list of LatLng, unlike the holes.
     */
    void setPoints(List<LatLng> points) throws RemoteException;

    List<LatLng> getPoints();

    /**
     * This is a raw List, so the compiler does not check that each element is itself a list of
     * points. Callers must keep that shape.
     */
    void setHoles(List holes) throws RemoteException;

    List getHoles();

    void setStrokeWidth(float strokeWidth) throws RemoteException;

    float getStrokeWidth();

    void setStrokeColor(int color) throws RemoteException;

    int getStrokeColor();

    void setFillColor(int color) throws RemoteException;

    int getFillColor();

    void setZIndex(float zIndex) throws RemoteException;

    float getZIndex();

    void setVisible(boolean visible) throws RemoteException;

    boolean isVisible();

    void setGeodesic(boolean geodesic) throws RemoteException;

    boolean isGeodesic();

    /**
     * Takes another delegate rather than an Object, so the comparison can be made against the
     * other side's interface.
     */
    boolean isEqualTo(PolygonDelegate other);

    int getStrokePatternType();

    void setClickable(boolean clickable) throws RemoteException;

    boolean isClickable();

    void setStrokeJointType(int strokeJointType) throws RemoteException;

    int getStrokeJointType();

    void setStrokePattern(List<PatternItem> list) throws RemoteException;

    List<PatternItem> getStrokePattern();

    /**
     * Pairs with getWrappedTag: the tag is an opaque ObjectWrapper handle, not a plain object.
     */
    void setWrappedTag(ObjectWrapper tag) throws RemoteException;

    ObjectWrapper getWrappedTag();

}
