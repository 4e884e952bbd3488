/*
 * Resolves a binder to a GroundOverlayDelegate. Null gives null, a local implementation registered
 * under the descriptor is returned directly, and any other binder is wrapped in a
 * GroundOverlayProxy.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class GroundOverlayStub extends DelegateStub implements
        GroundOverlayDelegate {

	public static GroundOverlayDelegate fromBinder(IBinder binder) {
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
