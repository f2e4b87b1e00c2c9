/*
 * Server-side base for ground overlays. Subclasses implement GroundOverlayDelegate. asInterface
 * returns null for a null binder, the local object when queryLocalInterface finds one for the
 * descriptor, and otherwise a GroundOverlayProxy wrapping the binder.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class GroundOverlayStub extends DelegateStub implements GroundOverlayDelegate {

    public static GroundOverlayDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
        if (iInterface instanceof GroundOverlayDelegate) {
            return (GroundOverlayDelegate) iInterface;
        }
        return new GroundOverlayProxy(binder);
    }

    protected GroundOverlayStub() {
        super("com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
    }

}
