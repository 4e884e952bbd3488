/*
 * Turns a raw binder into a BitmapDescriptorFactoryDelegate and lets local implementations
 * register under the shared descriptor.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryStub extends DelegateStub implements
		BitmapDescriptorFactoryDelegate {
	public static BitmapDescriptorFactoryDelegate fromBinder(IBinder binder) {
		if (binder == null) {
			return null;
		}
		// A same-process implementation attached by the constructor is returned as it is, with no
		// parcels involved; any other binder gets a proxy that marshals every call.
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
