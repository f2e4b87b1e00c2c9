/*
 * Tests the maps delegate Binder stubs and proxies within one process. EchoBinder acts as the
 * remote end: it records transaction codes and replays the last setter's argument bytes to the
 * next call that carries none. Each setter-getter pair therefore tests a proxy's writing and its
 * reading of the same Parcel layout.
 */
package maps.model.delegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import maps.wrapper.ObjectWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map-object Binder clients and the tile provider, over real Binders in one process. */
@RunWith(RobolectricTestRunner.class)
public class DelegateBinderTest {

    /**
     * Interface tokens that the proxies write and EchoBinder checks; enforceInterface throws on a
     * mismatch.
     */
    private static final String CIRCLE = "com.google.android.gms.maps.model.internal.ICircleDelegate";
    private static final String POLYGON = "com.google.android.gms.maps.model.internal.IPolygonDelegate";
    private static final String TILES = "com.google.android.gms.maps.model.internal.ITileProviderDelegate";

    /** A remote end: checks the token, records each code, and answers a getter with the last setter's arguments. */
    private static final class EchoBinder extends Binder {
        private final String descriptor;
        private final List<Integer> codes = new ArrayList<>();
        /**
         * Holds the argument bytes of the most recent call that carried any.
         */
        private final Parcel last = Parcel.obtain();

        EchoBinder(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected boolean onTransact(int code, Parcel in, Parcel out, int flags) {
            // Moves past the token, so dataPosition now points at the first argument.
            in.enforceInterface(descriptor);
            codes.add(code);
            // The reply opens with the no-exception header that AIDL-style proxies read before any
            // result.
            out.writeNoException();
            // Bytes after the token mean a setter, and they replace last; no bytes mean a getter,
            // which gets last back. For example, setClickable(true) stores int 1, which
            // isClickable then reads as true.
            if (in.dataAvail() > 0) {
                last.setDataSize(0);
                last.appendFrom(in, in.dataPosition(), in.dataAvail());
            } else {
                out.appendFrom(last, 0, last.dataSize());
            }
            return true;
        }
    }

    @Test
    public void asInterfaceGivesNullTheLocalObjectOrAProxy() {
        // A null Binder gives a null interface instead of a proxy.
        assertNull(CircleStub.asInterface(null));
        assertNull(ObjectWrapper.Stub.asInterface(null));

        BitmapDescriptorFactoryStub factory = new BitmapDescriptorFactoryStub() {
            @Override public ObjectWrapper fromBitmap(Bitmap bitmap) { return null; }
            @Override public ObjectWrapper fromAsset(String assetName) { return null; }
            @Override public ObjectWrapper fromFile(String fileName) { return null; }
            @Override public ObjectWrapper fromHue(float hue) { return null; }
            @Override public ObjectWrapper fromPath(String path) { return null; }
            @Override public ObjectWrapper defaultMarker() { return null; }
            @Override public ObjectWrapper fromResource(int resourceId) { return null; }
        };
        // A stub is its own local interface, so asInterface returns the same object and adds no
        // proxy.
        assertSame(factory, BitmapDescriptorFactoryStub.asInterface(factory));
        ObjectWrapper.Stub tag = new ObjectWrapper.Stub() { };
        assertSame(tag, ObjectWrapper.Stub.asInterface(tag));

        // A plain Binder has no local interface for these tokens, so asInterface wraps it in the
        // matching proxy.
        Binder remote = new Binder();
        assertTrue(GroundOverlayStub.asInterface(remote) instanceof GroundOverlayProxy);
        assertTrue(CircleStub.asInterface(remote) instanceof CircleProxy);
        assertSame(remote, ObjectWrapper.Stub.asInterface(remote).asBinder());
    }

    @Test
    public void proxiesSendTokenCodeAndArgumentsAndReadTheReply() throws RemoteException {
        EchoBinder circleRemote = new EchoBinder(CIRCLE);
        CircleDelegate circle = CircleStub.asInterface(circleRemote);
        circle.setClickable(true);
        // Rewinding lets the test check the raw argument: the boolean travelled as int 1.
        circleRemote.last.setDataPosition(0);
        assertEquals(1, circleRemote.last.readInt());
        assertTrue(circle.isClickable());
        LatLng center = new LatLng(1.5, -2.5);
        circle.setCenter(center);
        assertEquals(center, circle.getCenter());
        circle.setStrokeWidth(3f);
        assertEquals(3f, circle.getStrokeWidth(), 0f);
        ObjectWrapper.Stub tag = new ObjectWrapper.Stub() { };
        circle.setWrappedTag(tag);
        assertSame(tag, circle.getWrappedTag());
        // Codes come in setter-getter pairs in call order: clickable 19/20, center 3/4, stroke
        // width 7/8, tag 23/24.
        assertEquals(Arrays.asList(19, 20, 3, 4, 7, 8, 23, 24), circleRemote.codes);

        EchoBinder polygonRemote = new EchoBinder(POLYGON);
        PolygonDelegate polygon = new PolygonDelegateProxy(polygonRemote);
        List<LatLng> points = Arrays.asList(new LatLng(0, 0), new LatLng(1, 2), new LatLng(3, 4));
        polygon.setPoints(points);
        assertEquals(points, polygon.getPoints());
        // The two holes share the point (1,2); the nested lists must come back equal, element by
        // element.
        List<List<LatLng>> holes = Arrays.asList(points.subList(0, 2), points.subList(1, 3));
        polygon.setHoles(holes);
        assertEquals(holes, polygon.getHoles());
        polygon.setGeodesic(false);
        assertFalse(polygon.isGeodesic());
        // Points 3/4, holes 5/6, geodesic 17/18.
        assertEquals(Arrays.asList(3, 4, 5, 6, 17, 18), polygonRemote.codes);
    }

    @Test
    public void tileProviderStubServesTilesAndDeclinesUnknownCodes() throws RemoteException {
        TileProviderStub provider = new TileProviderStub() {
            @Override
            public Tile getTile(int x, int y, int zoom) {
                // The tile's data bytes are x, y and zoom, so the test can see which arguments
                // arrived; any zoom over 20 gives no tile.
                return zoom > 20 ? null : new Tile(256, 256, new byte[] {(byte) x, (byte) y, (byte) zoom});
            }
        };
        assertSame(provider, TileProviderStub.asInterface(provider));
        // Wrapping the stub in a proxy sends each call through transact and onTransact, packed
        // into Parcels, all inside this process.
        TileProviderProxy proxy = new TileProviderProxy(provider);
        Tile tile = proxy.getTile(3, 4, 5);
        assertEquals(256, tile.width);
        assertArrayEquals(new byte[] {3, 4, 5}, tile.data);
        // A null tile comes back through the Parcel as null.
        assertNull(proxy.getTile(3, 4, 21));

        Parcel data = Parcel.obtain();
        // The token is correct, so only the unknown code 99 can make transact return false.
        data.writeInterfaceToken(TILES);
        assertFalse(provider.transact(99, data, Parcel.obtain(), 0));
        // a stub with no calls of its own declines every code too
        assertFalse(new DelegateStub(TILES).transact(1, data, Parcel.obtain(), 0));
    }
}
