/*
 * Resolves a binder to a CircleDelegate and gives local circle implementations the shared
 * descriptor.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class CircleStub extends DelegateStub implements CircleDelegate {

	/**
	 * Null gives null. A local CircleDelegate is returned directly, and any other binder is
	 * wrapped in a new CircleProxy.
	 */
	public static CircleDelegate fromBinder(IBinder binder) {
		if (binder == null)
			return null;
		IInterface iInterface = binder
				.queryLocalInterface("com.google.android.gms.maps.model.internal.ICircleDelegate");
		if (iInterface instanceof CircleDelegate) {
			return (CircleDelegate) iInterface;
		}
		return new CircleProxy(binder);
	}
	
	protected CircleStub() {
		super("com.google.android.gms.maps.model.internal.ICircleDelegate");
	}
}
