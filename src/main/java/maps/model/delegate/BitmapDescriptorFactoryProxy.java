/*
 * Client side of the bitmap-descriptor factory. Each method writes its one argument into a data
 * parcel from ProxyBase and sends it under a fixed transaction code. It then turns the binder in
 * the reply into an ObjectWrapper and recycles the reply only after that read.
 * BitmapDescriptorFactoryStub.asInterface creates instances when the binder is not local to this
 * process.
 */
package maps.model.delegate;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;

import maps.wrapper.ObjectWrapper;

public final class BitmapDescriptorFactoryProxy extends ProxyBase implements BitmapDescriptorFactoryDelegate {

    /**
     * The descriptor is the same string that BitmapDescriptorFactoryStub attaches and queries for,
     * which ties this proxy to that interface.
     */
    BitmapDescriptorFactoryProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final ObjectWrapper fromBitmap(Bitmap image) {
        Parcel data = this.obtainData();
        ParcelUtils.writeParcelable(data, image);
        // Each method has a fixed code that must match the remote dispatcher: resource 1, asset 2,
        // file 3, default marker 4, hue 5, bitmap 6 and path 7.
        Parcel reply = this.transactWithReply(6, data);
        // The descriptor comes back as a binder reference rather than as copied data, and
        // ObjectWrapper.Stub.asInterface gives the caller a typed handle to it.
        ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromAsset(String assetName) {
        Parcel data = this.obtainData();
        data.writeString(assetName);
        Parcel reply = this.transactWithReply(2, data);
        ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromFile(String location) {
        Parcel data = this.obtainData();
        data.writeString(location);
        Parcel reply = this.transactWithReply(3, data);
        ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromHue(float hue) {
        Parcel data = this.obtainData();
        data.writeFloat(hue);
        Parcel reply = this.transactWithReply(5, data);
        ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromPath(String path) {
        Parcel data = this.obtainData();
        data.writeString(path);
        Parcel reply = this.transactWithReply(7, data);
        ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper defaultMarker() {
        // Nothing is written; only the empty data parcel goes out under code 4.
        Parcel reply = this.transactWithReply(4, this.obtainData());
        ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromResource(int resourceId) {
        Parcel data = this.obtainData();
        data.writeInt(resourceId);
        Parcel reply = this.transactWithReply(1, data);
        ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

}
