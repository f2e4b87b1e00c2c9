/*
 * Server-side base for circles. Subclasses supply the CircleDelegate methods, and asInterface maps
 * null to null, returns the local object when one is found, and otherwise wraps the binder in a
 * CircleProxy.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class CircleStub extends DelegateStub implements CircleDelegate {

    public static CircleDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ICircleDelegate");
        if (iInterface instanceof CircleDelegate) {
            return (CircleDelegate) iInterface;
        }
        return new CircleProxy(binder);
    }

    protected CircleStub() {
        super("com.google.android.gms.maps.model.internal.ICircleDelegate");
    }

}
