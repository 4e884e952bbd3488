package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * Base for client proxies: each call writes the interface token first, sends a transaction code
 * to the remote binder and checks the reply for an exception the remote side wrote.
 */
public class DelegateProxy implements IInterface {
	private final IBinder remote;
	private final String descriptor;

	protected DelegateProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	/**
	 * A new request parcel holding the interface token.
	 */
	protected final Parcel obtainParcel() {
		Parcel parcel = Parcel.obtain();
		parcel.writeInterfaceToken(descriptor);
		return parcel;
	}

	/**
	 * Sends the request, recycles it and returns the reply for the caller to read and recycle. A
	 * failed call throws RuntimeRemoteException.
	 */
	protected final Parcel transactAndRead(int code, Parcel data) {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} catch (RemoteException e) {
			reply.recycle();
			throw new RuntimeRemoteException(e);
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}

	/**
	 * Sends the request and checks the reply; both are recycled.
	 */
	protected final void transact(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
}
