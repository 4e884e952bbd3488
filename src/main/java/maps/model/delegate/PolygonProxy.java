/*
 * Binder-backed PolygonDelegate. Setters write one argument and send it with transact. Getters
 * send an empty request with transactAndRead, read one value from the reply and recycle it. Each
 * transaction code is fixed by the remote interface, not derived from the method, so every code
 * must stay as the remote side defines it. Points and stroke patterns travel as typed lists and
 * holes as a plain list. Booleans go through ParcelHelper, and the tag travels as an interface
 * binder.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import maps.wrapper.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public final class PolygonProxy extends DelegateProxy implements PolygonDelegate {

	/**
	 * Package-private constructor; the descriptor must match what the receiving stub checks with
	 * enforceInterface.
	 */
	PolygonProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.model.internal.IPolygonDelegate");
	}

	@Override
	public final List getHoles() {
		Parcel parcel = transactAndRead(6, obtainParcel());
		ArrayList list = ParcelHelper.readList(parcel);
		parcel.recycle();
		return list;
	}

	@Override
	public final int getStrokeColor() {
		Parcel parcel = transactAndRead(24, obtainParcel());
		int temp = parcel.readInt();
		parcel.recycle();
		return temp;
	}

	@Override
	public final void setStrokeWidth(float width) throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeFloat(width);
		transact(13, parcel);
	}

	@Override
	public final void setFillColor(int color) throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeInt(color);
		transact(9, parcel);
	}

	@Override
	public final void setTag(ObjectWrapper wrapper) throws RemoteException {
		// The tag is written as an interface binder; getTag reverses this with readStrongBinder
		// and ObjectWrapperFactory.fromBinder.
		Parcel parcel = obtainParcel();
		ParcelHelper.writeInterface(parcel, wrapper);
		transact(27, parcel);
	}

	@Override
	public final void setStrokePattern(List<PatternItem> strokePattern)
			throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeTypedList(strokePattern);
		transact(25, parcel);
	}

	@Override
	public final void setGeodesic(boolean isGeodesic) throws RemoteException {
		Parcel parcel = obtainParcel();
		ParcelHelper.writeBoolean(parcel, isGeodesic);
		transact(21, parcel);
	}

	@Override
	public final boolean isSameAs(PolygonDelegate d) {
		Parcel parcel = obtainParcel();
    	// The other polygon goes out as an interface binder, so the comparison happens on the
    	// remote side; the answer is a boolean read with ParcelHelper.
    	ParcelHelper.writeInterface(parcel, d);
    	parcel = transactAndRead(19, parcel);
		boolean temp = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return temp;
	}

	@Override
	public final String getId() {
		Parcel parcel = transactAndRead(2, obtainParcel());
		String str = parcel.readString();
		parcel.recycle();
		return str;
	}

	@Override
	public final int getFillColor() {
		Parcel parcel = transactAndRead(20, obtainParcel());
		int color = parcel.readInt();
		parcel.recycle();
		return color;
	}

	@Override
	public final void setZIndex(float zIndex) throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeFloat(zIndex);
		transact(7, parcel);
	}

	@Override
	public final void setPoints(List<LatLng> list) throws RemoteException {
		Parcel parcel = obtainParcel();
		// writeTypedList writes the count and then each LatLng. getPoints reads them back with
		// createTypedArrayList and LatLng.CREATOR, and a null list comes back as null.
		parcel.writeTypedList(list);
		transact(3, parcel);
	}

	@Override
	public final void setClickable(boolean clickable) throws RemoteException {
		Parcel parcel = obtainParcel();
		ParcelHelper.writeBoolean(parcel, clickable);
		transact(17, parcel);
	}

	@Override
	public final void setStrokeColor(int color) throws RemoteException {
		Parcel parcel = obtainParcel();
		parcel.writeInt(color);
		transact(11, parcel);
	}

	@Override
	public final void setHoles(List holes) throws RemoteException {
		Parcel parcel = obtainParcel();
		// writeList tags each element with its own type, unlike the writeTypedList used for
		// points, so the reader can rebuild the elements without a CREATOR supplied here.
		parcel.writeList(holes);
		transact(5, parcel);
	}

	@Override
	public final void setStrokeJointType(int strokeJointType)
			throws RemoteException {
		Parcel parcel = obtainParcel();
		// The joint type is a plain int that this proxy passes on unchecked, so no range is
		// enforced here.
		parcel.writeInt(strokeJointType);
		transact(23, parcel);
	}

	@Override
	public final float getZIndex() {
		Parcel parcel = transactAndRead(14, obtainParcel());
		float zIndex = parcel.readFloat();
		parcel.recycle();
		return zIndex;
	}

	@Override
	public final ObjectWrapper getTag() {
		Parcel parcel = transactAndRead(28, obtainParcel());
		ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory
				.fromBinder(parcel.readStrongBinder());
		parcel.recycle();
		return wrapper;
	}

	@Override
	public final boolean isGeodesic() {
		Parcel parcel = transactAndRead(22, obtainParcel());
		boolean geodesic = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return geodesic;
	}

	@Override
	public final boolean isVisible() {
		Parcel parcel = transactAndRead(16, obtainParcel());
		boolean visible = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return visible;
	}

	@Override
	public final int getStrokeJointType() {
		Parcel parcel = transactAndRead(10, obtainParcel());
		int temp = parcel.readInt();
		parcel.recycle();
		return temp;
	}

	@Override
	public final int getPointsCount() {
		// Returns only an int read from the reply, without transferring the point list that
		// getPoints fetches.
		Parcel parcel = transactAndRead(12, obtainParcel());
		int temp = parcel.readInt();
		parcel.recycle();
		return temp;
	}

	@Override
	public final List<LatLng> getPoints() {
		Parcel parcel = transactAndRead(4, obtainParcel());
		List<LatLng> points = parcel.createTypedArrayList(LatLng.CREATOR);
		parcel.recycle();
		return points;
	}

	@Override
	public final boolean isClickable() {
		Parcel parcel = transactAndRead(18, obtainParcel());
		boolean temp = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return temp;
	}

	@Override
	public final List<PatternItem> getStrokePattern() {
		Parcel parcel = transactAndRead(26, obtainParcel());
		List<PatternItem> points = parcel.createTypedArrayList(PatternItem.CREATOR);
		parcel.recycle();
		return points;
	}

	@Override
	public final void remove() throws RemoteException {
		// Sends an empty request under code 1 and reads no reply.
		transact(1, obtainParcel());
	}

	@Override
	public final float getStrokeWidth() {
		Parcel parcel = transactAndRead(8, obtainParcel());
		float width = parcel.readFloat();
		parcel.recycle();
		return width;
	}

	@Override
	public final void setVisible(boolean visible) throws RemoteException {
		Parcel parcel = obtainParcel();
		ParcelHelper.writeBoolean(parcel, visible);
		transact(15, parcel);
	}
}
