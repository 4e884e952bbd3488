/*
 * Base for local binder objects. The constructor registers the object under a descriptor, and
 * onTransact checks that descriptor before passing the code to dispatchTransaction.
 */
package maps.model.delegate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class DelegateStub extends Binder implements IInterface {

	protected DelegateStub(String descriptor) {
		// This registration is what lets queryLocalInterface in the fromBinder methods return this
		// object to callers in the same process.
		attachInterface(this, descriptor);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel source, Parcel dest, int flags)
			throws RemoteException {
		boolean called = false;
		// codes above the user range are handled by Binder itself
		if (code > 0xFFFFFF) {
			called = super.onTransact(code, source, dest, flags);
		} else {
			// Throws SecurityException when the caller's interface token differs from this
			// descriptor, so no dispatch happens.
			source.enforceInterface(getInterfaceDescriptor());
		}
		if (called) {
			return true;
		}
		// High codes that Binder did not handle also reach dispatchTransaction.
		return dispatchTransaction(code, source, dest, flags);
	}

	// subclasses handle their own transaction codes
	protected boolean dispatchTransaction(int code, Parcel source, Parcel dest,
			int flags) {
		throw null;
	}

	private static DelegateMarker cachedMarker;
}
