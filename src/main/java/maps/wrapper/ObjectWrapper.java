package maps.wrapper;

import android.os.IBinder;
import android.os.IInterface;

/**
 * An object handed across a binder as an opaque handle (a marker's tag, a bitmap descriptor).
 */
public interface ObjectWrapper extends IInterface {

	String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

	final class ObjectWrapperFactory {

		private ObjectWrapperFactory() {
		}

		/**
		 * Returns the local object in-process and a handle around the binder otherwise. A null
		 * binder gives null.
		 */
		public static ObjectWrapper fromBinder(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iInterface instanceof ObjectWrapper) {
				return (ObjectWrapper) iInterface;
			}
			return new RemoteObjectWrapper(binder);
		}
	}

	final class RemoteObjectWrapper implements ObjectWrapper {
		private final IBinder binder;

		RemoteObjectWrapper(IBinder binder) {
			this.binder = binder;
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}
	}
}
