package maps.wrapper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * An opaque handle that crosses the binder as a strong binder, such as a bitmap descriptor or a
 * map object's tag.
 */
public interface ObjectWrapper extends IInterface {

    abstract class Stub extends Binder implements ObjectWrapper {

        private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface on it returns the
            // stub itself within this process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null in gives null out. A local wrapper is returned as-is; a foreign binder is only held.
         */
        public static ObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) iInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Only holds the binder, so a foreign handle can be passed back across unchanged.
         */
        private static final class Proxy implements ObjectWrapper {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

        }

    }

}
