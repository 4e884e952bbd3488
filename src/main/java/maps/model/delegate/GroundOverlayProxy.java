/*
 * Forwards each ground-overlay call to a remote object over a binder. A request parcel starts with
 * the interface token, its arguments follow in order, and a transaction code picks the remote
 * method; getters then read their value out of the reply. Setters go through transact, which lets
 * the checked RemoteException through, while getters go through transactAndRead, which wraps it in
 * RuntimeRemoteException, matching which interface methods declare it. Each reply read here is
 * recycled once its value is out.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import maps.wrapper.ObjectWrapper;

/**
 * Client proxy for a ground overlay behind an IBinder. Codes and argument order must match
 * IGroundOverlayDelegate on the remote side: remove 1, id 2, position 3/4, width-only dimension 5,
 * dimensions 6, width 7, height 8, bounds 9/10, bearing 11/12, z-index 13/14, visible 15/16,
 * transparency 17/18, same-as 19, hash 20, image 21, clickable 22/23, tag 24/25.
 */
public final class GroundOverlayProxy extends DelegateProxy implements GroundOverlayDelegate {

	/**
	 * The descriptor is written as the interface token of every request, so it must equal the name
	 * the remote side expects.
	 */
	GroundOverlayProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
	}

	@Override
	public final void remove() throws RemoteException {
		// No arguments follow the token; the reply is only checked for an exception.
		transact(1, obtainParcel());
	}

	@Override
	public final String getId() {
		Parcel parcel = transactAndRead(2, obtainParcel());
		String id = parcel.readString();
		parcel.recycle();
		return id;
	}

	@Override
	public final void setPosition(LatLng position) throws RemoteException {
		Parcel parcel = obtainParcel();
		// Written as a presence flag, then the point, so null goes out as a lone 0.
		ParcelHelper.writeParcelable(parcel, position);
		transact(3, parcel);
	}

	@Override
	public final LatLng getPosition() {
		Parcel parcel = transactAndRead(4, obtainParcel());
		// A leading 0 in the reply yields null instead of a LatLng.
		LatLng position = ParcelHelper.readParcelable(parcel, LatLng.CREATOR);
		parcel.recycle();
		return position;
	}

	@Override
	public final void setDimensions(float w) throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeFloat(w);
		// Code 5 sends only a width, unlike code 6, which follows it with the height.
		transact(5, parcel);
	}

	@Override
	public final void setDimensions(float w, float h) throws RemoteException {
		Parcel parcel = obtainParcel();
		// Width must go before height, the order in which the remote side reads them.
		parcel.writeFloat(w);
		parcel.writeFloat(h);
		transact(6, parcel);
	}

	@Override
	public final float getWidth() {
		Parcel parcel = transactAndRead(7, obtainParcel());
		float width = parcel.readFloat();
		parcel.recycle();
		return width;
	}

	@Override
	public final float getHeight() {
		Parcel parcel = transactAndRead(8, obtainParcel());
		float height = parcel.readFloat();
		parcel.recycle();
		return height;
	}

	@Override
	public final void setPositionFromBounds(LatLngBounds bounds) throws RemoteException {
		Parcel parcel = obtainParcel();
		// Same flag-then-value layout as setPosition.
		ParcelHelper.writeParcelable(parcel, bounds);
		transact(9, parcel);
	}

	@Override
	public final LatLngBounds getBounds() {
		Parcel parcel = transactAndRead(10, obtainParcel());
		LatLngBounds bounds = ParcelHelper.readParcelable(parcel, LatLngBounds.CREATOR);
		parcel.recycle();
		return bounds;
	}

	@Override
	public final void setBearing(float bearing) throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeFloat(bearing);
		transact(11, parcel);
	}

	@Override
	public final float getBearing() {
		Parcel parcel = transactAndRead(12, obtainParcel());
		float bearing = parcel.readFloat();
		parcel.recycle();
		return bearing;
	}

	@Override
	public final void setZIndex(float zIndex) throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeFloat(zIndex);
		transact(13, parcel);
	}

	@Override
	public final float getZIndex() {
		Parcel parcel = transactAndRead(14, obtainParcel());
		float zIndex = parcel.readFloat();
		parcel.recycle();
		return zIndex;
	}

	@Override
	public final void setVisible(boolean visible) throws RemoteException {
		Parcel parcel = obtainParcel();
		// Sent as int 1 or 0.
		ParcelHelper.writeBoolean(parcel, visible);
		transact(15, parcel);
	}

	@Override
	public final boolean isVisible() {
		Parcel parcel = transactAndRead(16, obtainParcel());
		boolean visible = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return visible;
	}

	@Override
	public final void setTransparency(float transparency) throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeFloat(transparency);
		transact(17, parcel);
	}

	@Override
	public final float getTransparency() {
		Parcel parcel = transactAndRead(18, obtainParcel());
		float transparency = parcel.readFloat();
		parcel.recycle();
		return transparency;
	}

	@Override
	public final boolean isSameAs(GroundOverlayDelegate delegate) {
		// A null delegate goes out as a null binder.
		Parcel parcel = obtainParcel();
		ParcelHelper.writeInterface(parcel, delegate);
		// transactAndRead recycles the request, so the variable now holds only the reply, which is
		// the parcel recycled below.
		parcel = transactAndRead(19, parcel);
		// Any nonzero int in the reply reads as true.
		boolean same = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return same;
	}

	@Override
	public final int getHashCode() {
		Parcel parcel = transactAndRead(20, obtainParcel());
		int hash = parcel.readInt();
		parcel.recycle();
		return hash;
	}

	@Override
	public final void setImage(ObjectWrapper image) throws RemoteException {
		Parcel parcel = obtainParcel();
		// The handle travels as its binder, and null as a null binder.
		ParcelHelper.writeInterface(parcel, image);
		transact(21, parcel);
	}

	@Override
	public final void setClickable(boolean clickable) throws RemoteException {
		Parcel parcel = obtainParcel();
		ParcelHelper.writeBoolean(parcel, clickable);
		transact(22, parcel);
	}

	@Override
	public final boolean isClickable() {
		Parcel parcel = transactAndRead(23, obtainParcel());
		boolean clickable = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return clickable;
	}

	@Override
	public final void setTag(ObjectWrapper wrapper) throws RemoteException {
		Parcel parcel = obtainParcel();
		ParcelHelper.writeInterface(parcel, wrapper);
		transact(24, parcel);
	}

	@Override
	public final ObjectWrapper getTag() {
		Parcel parcel = transactAndRead(25, obtainParcel());
		// A null binder gives null. A binder whose object lives in this process comes back as that
		// object; any other binder comes back as a new remote handle.
		ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel.readStrongBinder());
		parcel.recycle();
		return wrapper;
	}
}
