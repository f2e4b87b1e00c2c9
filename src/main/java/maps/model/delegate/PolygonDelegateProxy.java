/*
 * Client side of the polygon delegate. Each method fills a data parcel from ProxyBase with its
 * arguments and sends it under a fixed transaction code. Setters use transactVoid and produce no
 * result. Queries use transactWithReply, read one value and then recycle the reply. Outline
 * points, holes, stroke width, color, joint type and pattern, fill, z-index, geodesic, visibility,
 * clickability and the wrapped tag all travel this way.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;
import java.util.List;

import maps.wrapper.ObjectWrapper;

public final class PolygonDelegateProxy extends ProxyBase implements PolygonDelegate {

    PolygonDelegateProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.IPolygonDelegate");
    }

    /**
     * Codes are remove 1, getId 2, points 3/4, holes 5/6, stroke width 7/8, stroke color 9/10,
     * fill 11/12, z-index 13/14, visibility 15/16, geodesic 17/18, isEqualTo 19, pattern type 20,
     * clickable 21/22, joint type 23/24, pattern 25/26 and tag 27/28. Past 16 they differ from
     * CircleProxy, where clickable is 19/20, so codes cannot be copied between proxies.
     */
    @Override
    public final List getHoles() {
        Parcel reply = this.transactWithReply(6, this.obtainData());
        // Holes come back through ParcelUtils.readArrayList as an untyped list, which pairs with
        // setHoles' writeList rather than with the typed-list form used for points.
        ArrayList holes = ParcelUtils.readArrayList(reply);
        reply.recycle();
        return holes;
    }

    @Override
    public final int getStrokeJointType() {
        Parcel reply = this.transactWithReply(24, this.obtainData());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final String getId() {
        Parcel reply = this.transactWithReply(2, this.obtainData());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }

    @Override
    public final void setStrokeWidth(float strokeWidth) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeFloat(strokeWidth);
        this.transactVoid(7, data);
    }

    @Override
    public final void setWrappedTag(ObjectWrapper tag) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeStrongInterface(data, tag);
        this.transactVoid(27, data);
    }

    @Override
    public final void setPoints(List<LatLng> points) throws RemoteException {
        Parcel data = this.obtainData();
        // writeTypedList sends the count and each LatLng's fields without class names, so
        // getPoints must read them with LatLng.CREATOR. A null list becomes count -1 and reads
        // back as null.
        data.writeTypedList(points);
        this.transactVoid(3, data);
    }

    @Override
    public final void setGeodesic(boolean geodesic) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeBoolean(data, geodesic);
        this.transactVoid(17, data);
    }

    @Override
    public final boolean isEqualTo(PolygonDelegate other) {
        Parcel data = this.obtainData();
        // The other polygon is sent as its binder, and the equality answer is computed remotely
        // and read back as a boolean.
        ParcelUtils.writeStrongInterface(data, other);
        Parcel reply = this.transactWithReply(19, data);
        boolean equal = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return equal;
    }

    @Override
    public final void setStrokePattern(List<PatternItem> list) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeTypedList(list);
        this.transactVoid(25, data);
    }

    @Override
    public final void setClickable(boolean clickable) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeBoolean(data, clickable);
        this.transactVoid(21, data);
    }

    @Override
    public final int getFillColor() {
        Parcel reply = this.transactWithReply(12, this.obtainData());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final void setZIndex(float zIndex) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeFloat(zIndex);
        this.transactVoid(13, data);
    }

    @Override
    public final void setStrokeColor(int color) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeInt(color);
        this.transactVoid(9, data);
    }

    @Override
    public final ObjectWrapper getWrappedTag() {
        Parcel reply = this.transactWithReply(28, this.obtainData());
        ObjectWrapper tag = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return tag;
    }

    @Override
    public final void setHoles(List holes) throws RemoteException {
        Parcel data = this.obtainData();
        // writeList records each element's type along with its value, which the untyped holes list
        // needs because the signature fixes no element type. A typed-list read would not match
        // this layout.
        data.writeList(holes);
        this.transactVoid(5, data);
    }

    @Override
    public final void setFillColor(int color) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeInt(color);
        this.transactVoid(11, data);
    }

    @Override
    public final float getStrokeWidth() {
        Parcel reply = this.transactWithReply(8, this.obtainData());
        float readFloat = reply.readFloat();
        reply.recycle();
        return readFloat;
    }

    @Override
    public final void setStrokeJointType(int strokeJointType) throws RemoteException {
        Parcel data = this.obtainData();
        // The joint type is written as a plain int, and getStrokeJointType reads it back under
        // code 24.
        data.writeInt(strokeJointType);
        this.transactVoid(23, data);
    }

    @Override
    public final boolean isGeodesic() {
        Parcel reply = this.transactWithReply(18, this.obtainData());
        boolean geodesic = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return geodesic;
    }

    @Override
    public final boolean isVisible() {
        Parcel reply = this.transactWithReply(16, this.obtainData());
        boolean visible = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return visible;
    }

    @Override
    public final int getStrokeColor() {
        Parcel reply = this.transactWithReply(10, this.obtainData());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final int getStrokePatternType() {
        Parcel reply = this.transactWithReply(20, this.obtainData());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final List<LatLng> getPoints() {
        Parcel reply = this.transactWithReply(4, this.obtainData());
        // createTypedArrayList builds new LatLng objects from the reply, so changing the returned
        // list does not change the polygon; call setPoints to change the outline.
        ArrayList<LatLng> points = reply.createTypedArrayList(LatLng.CREATOR);
        reply.recycle();
        return points;
    }

    @Override
    public final void remove() throws RemoteException {
        // An empty parcel goes out under code 1, and no reply value is read.
        this.transactVoid(1, this.obtainData());
    }

    @Override
    public final void setVisible(boolean visible) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeBoolean(data, visible);
        this.transactVoid(15, data);
    }

    @Override
    public final boolean isClickable() {
        Parcel reply = this.transactWithReply(22, this.obtainData());
        boolean clickable = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return clickable;
    }

    @Override
    public final List<PatternItem> getStrokePattern() {
        Parcel reply = this.transactWithReply(26, this.obtainData());
        // This uses the same typed-list layout as setStrokePattern and is null if the remote side
        // wrote a null list.
        ArrayList<PatternItem> pattern = reply.createTypedArrayList(PatternItem.CREATOR);
        reply.recycle();
        return pattern;
    }

    @Override
    public final float getZIndex() {
        Parcel reply = this.transactWithReply(14, this.obtainData());
        float readFloat = reply.readFloat();
        reply.recycle();
        return readFloat;
    }
}
