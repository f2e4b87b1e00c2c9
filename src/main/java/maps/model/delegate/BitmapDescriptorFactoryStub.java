/*
 * Server-side base for the bitmap-descriptor factory. Subclasses implement the delegate methods,
 * and asInterface turns any binder into a delegate.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryStub extends DelegateStub implements BitmapDescriptorFactoryDelegate {

    /**
     * A null binder gives null. An in-process binder gives back its own object through
     * queryLocalInterface, so no parceling happens. Any other binder is wrapped in a
     * BitmapDescriptorFactoryProxy.
     */
    public static BitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        if (iInterface instanceof BitmapDescriptorFactoryDelegate) {
            return (BitmapDescriptorFactoryDelegate) iInterface;
        }
        return new BitmapDescriptorFactoryProxy(binder);
    }

    protected BitmapDescriptorFactoryStub() {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

}
