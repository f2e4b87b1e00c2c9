/*
 * Each delegate method is one binder transaction on the remote object. A request from obtainData
 * carries the interface token, arguments are written after it in a fixed order, and the numeric
 * code picks the remote method. Setters go through transactVoid and may throw RemoteException.
 * Getters go through transactWithReply, read their value and then recycle the reply themselves.
 * Private helpers cover the shared shapes: one float, one boolean or one wrapper handle.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import maps.wrapper.ObjectWrapper;

/**
 * Client proxy for a ground overlay, with the codes of the ground overlay interface. Four methods
 * are matched to a code by their parcel types: setWidth and getAnchorU to the float pair 13 and 14,
 * getZIndex to the int of 20 and getImage to the handle of 25.
 */
public final class GroundOverlayProxy extends ProxyBase implements GroundOverlayDelegate {

    /**
     * ProxyBase writes this descriptor as the interface token at the start of every request, and
     * it must name the interface that the remote side reads.
     */
    GroundOverlayProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
    }

    @Override
    public final void remove() throws RemoteException {
        this.transactVoid(1, this.obtainData());
    }

    @Override
    public final String getId() {
        // The reply is recycled only after the string is read, because transactWithReply leaves
        // recycling to the caller.
        Parcel reply = this.transactWithReply(2, this.obtainData());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }

    @Override
    public final void setPosition(LatLng position) throws RemoteException {
        Parcel data = this.obtainData();
        // A null position is written as a single 0 int, which the remote reads as absent.
        ParcelUtils.writeParcelable(data, position);
        this.transactVoid(3, data);
    }

    @Override
    public final LatLng getPosition() {
        Parcel reply = this.transactWithReply(4, this.obtainData());
        // A leading 0 in the reply yields null instead of a LatLng.
        LatLng latLng = ParcelUtils.createParcelable(reply, LatLng.CREATOR);
        reply.recycle();
        return latLng;
    }

    @Override
    public final void setDimensions(float width) throws RemoteException {
        // Code 5 carries one float and code 6 carries two. The remote tells the two overloads
        // apart by code, not by the length of the parcel.
        this.writeFloat(5, width);
    }

    @Override
    public final void setDimensions(float width, float height) throws RemoteException {
        Parcel data = this.obtainData();
        // Width is written before height, and the remote must read them in that order.
        data.writeFloat(width);
        data.writeFloat(height);
        this.transactVoid(6, data);
    }

    @Override
    public final float getWidth() {
        return this.readFloat(7);
    }

    @Override
    public final float getHeight() {
        return this.readFloat(8);
    }

    @Override
    public final void setBounds(LatLngBounds bounds) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeParcelable(data, bounds);
        this.transactVoid(9, data);
    }

    @Override
    public final LatLngBounds getBounds() {
        Parcel reply = this.transactWithReply(10, this.obtainData());
        LatLngBounds bounds = ParcelUtils.createParcelable(reply, LatLngBounds.CREATOR);
        reply.recycle();
        return bounds;
    }

    @Override
    public final void setBearing(float bearing) throws RemoteException {
        this.writeFloat(11, bearing);
    }

    @Override
    public final float getBearing() {
        return this.readFloat(12);
    }

    @Override
    public final void setWidth(float width) throws RemoteException {
        this.writeFloat(13, width);
    }

    @Override
    public final float getAnchorU() {
        return this.readFloat(14);
    }

    @Override
    public final void setVisible(boolean visible) throws RemoteException {
        this.writeBoolean(15, visible);
    }

    @Override
    public final boolean isVisible() {
        return this.readBoolean(16);
    }

    @Override
    public final void setTransparency(float transparency) throws RemoteException {
        this.writeFloat(17, transparency);
    }

    @Override
    public final float getTransparency() {
        return this.readFloat(18);
    }

    @Override
    public final boolean isEqualTo(GroundOverlayDelegate other) {
        Parcel data = this.obtainData();
        // A null other is sent as a null binder. Otherwise the other delegate's binder is sent so
        // the remote side can compare objects.
        ParcelUtils.writeStrongInterface(data, other);
        Parcel reply = this.transactWithReply(19, data);
        // The answer travels as an int, and any nonzero value means equal.
        boolean equal = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return equal;
    }

    @Override
    public final int getZIndex() {
        Parcel reply = this.transactWithReply(20, this.obtainData());
        // The int is read directly, with no presence marker before it, unlike the parcelable
        // getters.
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final void setImage(ObjectWrapper image) throws RemoteException {
        // A null image is sent as a null binder.
        this.writeWrapper(21, image);
    }

    @Override
    public final void setClickable(boolean clickable) throws RemoteException {
        this.writeBoolean(22, clickable);
    }

    @Override
    public final boolean isClickable() {
        return this.readBoolean(23);
    }

    @Override
    public final void setWrappedTag(ObjectWrapper tag) throws RemoteException {
        this.writeWrapper(24, tag);
    }

    @Override
    public final ObjectWrapper getImage() {
        Parcel reply = this.transactWithReply(25, this.obtainData());
        // A null binder gives null. A local wrapper comes back as itself, and a foreign binder is
        // held in a proxy.
        ObjectWrapper image = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return image;
    }

    /**
     * transactVoid recycles the data parcel, so it must not be reused after the call.
     */
    private void writeFloat(int code, float value) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeFloat(value);
        this.transactVoid(code, data);
    }

    private void writeBoolean(int code, boolean value) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeBoolean(data, value);
        this.transactVoid(code, data);
    }

    /**
     * The boolean is decoded with ParcelUtils.readBoolean, so it matches the int encoding the
     * setters use.
     */
    private boolean readBoolean(int code) {
        Parcel reply = this.transactWithReply(code, this.obtainData());
        boolean value = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return value;
    }

    private void writeWrapper(int code, ObjectWrapper wrapper) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeStrongInterface(data, wrapper);
        this.transactVoid(code, data);
    }

    /**
     * Getters declare no RemoteException, so a failed transaction reaches the caller as an
     * unchecked exception from transactWithReply.
     */
    private float readFloat(int code) {
        Parcel reply = this.transactWithReply(code, this.obtainData());
        float readFloat = reply.readFloat();
        reply.recycle();
        return readFloat;
    }

}
