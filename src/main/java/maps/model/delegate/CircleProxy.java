/*
 * Client side of the circle delegate. Each method writes its arguments into a data parcel from
 * ProxyBase and sends it under a per-method transaction code. Setters go through transactVoid and
 * return nothing. Getters go through transactWithReply, read one value and then recycle the reply.
 * CircleStub.asInterface creates instances for binders that are not local.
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

public final class CircleProxy extends ProxyBase implements CircleDelegate {

    CircleProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.ICircleDelegate");
    }

    /**
     * Codes pair setter then getter for each property: center 3/4, radius 5/6, stroke width 7/8,
     * stroke color 9/10, fill 11/12, z-index 13/14, visibility 15/16, clickable 19/20, pattern
     * 21/22 and tag 23/24. remove is 1, getId 2, isEqualTo 17 and pattern type 18. Renumbering any
     * of them breaks the match with the remote dispatcher.
     */
    @Override
    public final LatLng getCenter() {
        Parcel reply = this.transactWithReply(4, this.obtainData());
        // The LatLng is rebuilt from the reply through its CREATOR, so the caller gets a new local
        // object rather than a live view of the center.
        LatLng latLng = ParcelUtils.createParcelable(reply, LatLng.CREATOR);
        reply.recycle();
        return latLng;
    }

    @Override
    public final String getId() {
        Parcel reply = this.transactWithReply(2, this.obtainData());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }

    @Override
    public final void setRadius(double radius) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeDouble(radius);
        this.transactVoid(5, data);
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
        // The tag is sent through writeStrongInterface and read back in getWrappedTag with
        // readStrongBinder, so it crosses as a binder in both directions.
        ParcelUtils.writeStrongInterface(data, tag);
        this.transactVoid(23, data);
    }

    @Override
    public final void setCenter(LatLng center) throws RemoteException {
        Parcel data = this.obtainData();
        // setCenter writes through ParcelUtils.writeParcelable and getCenter reads through
        // LatLng.CREATOR, so the write and read forms must stay paired.
        ParcelUtils.writeParcelable(data, center);
        this.transactVoid(3, data);
    }

    @Override
    public final void setClickable(boolean clickable) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeBoolean(data, clickable);
        this.transactVoid(19, data);
    }

    @Override
    public final boolean isEqualTo(CircleDelegate other) {
        Parcel data = this.obtainData();
        // The other circle is sent as its binder, and the remote side works out the boolean
        // answer.
        ParcelUtils.writeStrongInterface(data, other);
        Parcel reply = this.transactWithReply(17, data);
        boolean equal = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return equal;
    }

    @Override
    public final void setStrokePattern(List<PatternItem> list) throws RemoteException {
        Parcel data = this.obtainData();
        // writeTypedList writes the element count and then each PatternItem's fields, and
        // getStrokePattern reads the same layout with createTypedArrayList. A null list is written
        // as count -1 and reads back as null.
        data.writeTypedList(list);
        this.transactVoid(21, data);
    }

    @Override
    public final int getStrokeColor() {
        Parcel reply = this.transactWithReply(10, this.obtainData());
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
    public final void setStrokeColor(int strokeColor) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeInt(strokeColor);
        this.transactVoid(9, data);
    }

    @Override
    public final ObjectWrapper getWrappedTag() {
        Parcel reply = this.transactWithReply(24, this.obtainData());
        ObjectWrapper tag = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return tag;
    }

    @Override
    public final void setFillColor(int fillColor) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeInt(fillColor);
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
    public final boolean isClickable() {
        Parcel reply = this.transactWithReply(20, this.obtainData());
        boolean clickable = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return clickable;
    }

    @Override
    public final boolean isVisible() {
        Parcel reply = this.transactWithReply(16, this.obtainData());
        boolean visible = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return visible;
    }

    @Override
    public final double getRadius() {
        Parcel reply = this.transactWithReply(6, this.obtainData());
        double readDouble = reply.readDouble();
        reply.recycle();
        return readDouble;
    }

    @Override
    public final int getFillColor() {
        Parcel reply = this.transactWithReply(12, this.obtainData());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final int getStrokePatternType() {
        Parcel reply = this.transactWithReply(18, this.obtainData());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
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
    public final List<PatternItem> getStrokePattern() {
        Parcel reply = this.transactWithReply(22, this.obtainData());
        // This can be null when the remote side wrote a null list.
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
