/*
 * Contract for a polyline: points, width, color, start and end caps, joint type, dash pattern,
 * geodesic flag, z-order, visibility, clickability, a wrapped tag and removal. Every setter and
 * remove declare RemoteException, while every getter, getId and isEqualTo do not.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

import maps.wrapper.ObjectWrapper;

public interface PolylineDelegate extends IInterface {

    List<LatLng> getPoints();

    /**
     * The getter is named getWidthValue while its setter is setWidth, and implementations must
     * provide both names as declared.
     */
    float getWidthValue();

    String getId();

    Cap getEndCap();

    List<PatternItem> getPattern();

    boolean isGeodesic();

    boolean isEqualTo(PolylineDelegate other);

    int getColor();

    void remove() throws RemoteException;

    Cap getStartCap();

    float getZIndex();

    void setZIndex(float zIndex) throws RemoteException;

    void setJointType(int jointType) throws RemoteException;

    int getJointType();

    void setWidth(float width) throws RemoteException;

    void setColor(int color) throws RemoteException;

    void setVisible(boolean visible) throws RemoteException;

    void setClickable(boolean clickable) throws RemoteException;

    void setPoints(List<LatLng> points) throws RemoteException;

    void setWrappedTag(ObjectWrapper tag) throws RemoteException;

    ObjectWrapper getWrappedTag();

    void setPattern(List<PatternItem> pattern) throws RemoteException;

    void setGeodesic(boolean geodesic) throws RemoteException;

    boolean isVisible();

    boolean isClickable();

    /**
     * Returns an int, separate from getPattern's list of PatternItem, and this interface has no
     * setter for it.
     */
    int getPatternType();

    void setEndCap(Cap endCap) throws RemoteException;

    void setStartCap(Cap startCap) throws RemoteException;

}
