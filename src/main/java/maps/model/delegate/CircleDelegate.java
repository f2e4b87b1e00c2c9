/*
 * Contract for one circle: center, radius, stroke and fill styling, z-order, visibility,
 * clickability, an opaque tag and removal. Both CircleProxy and CircleStub subclasses implement
 * it. Every setter and remove declare RemoteException, while the getters, getId and isEqualTo do
 * not, so code that only queries needs no checked-exception handling.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

import maps.wrapper.ObjectWrapper;

public interface CircleDelegate extends IInterface {

    int getStrokePatternType();

    void setStrokeWidth(float strokeWidth) throws RemoteException;

    double getRadius();

    void setRadius(double radius) throws RemoteException;

    void remove() throws RemoteException;

    void setVisible(boolean visible) throws RemoteException;

    float getStrokeWidth();

    void setStrokePattern(List<PatternItem> list) throws RemoteException;

    boolean isClickable();

    ObjectWrapper getWrappedTag();

    String getId();

    float getZIndex();

    List<PatternItem> getStrokePattern();

    void setFillColor(int fillColor) throws RemoteException;

    void setWrappedTag(ObjectWrapper tag) throws RemoteException;

    int getStrokeColor();

    void setCenter(LatLng center) throws RemoteException;

    int getFillColor();

    void setZIndex(float zIndex) throws RemoteException;

    boolean isVisible();

    void setClickable(boolean clickable) throws RemoteException;

    void setStrokeColor(int strokeColor) throws RemoteException;

    boolean isEqualTo(CircleDelegate other);

    LatLng getCenter();

}
