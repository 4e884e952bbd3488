/*
 * Binder-backed CircleDelegate. Setters write one value and send it with transact. Getters send an
 * empty request with transactAndRead, read one value from the reply and recycle it. The codes come
 * from the remote interface: here each setter uses an odd code and its getter the next even code,
 * such as setRadius 5 and getRadius 6, while remove is 1 and getId is 2.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import maps.wrapper.ObjectWrapper;

import java.util.List;

public final class CircleProxy extends DelegateProxy implements CircleDelegate {

	/**
	 * Built by CircleStub.fromBinder for binders that are not local; the descriptor must match the
	 * one CircleStub attaches.
	 */
	CircleProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.model.internal.ICircleDelegate");
	}

	@Override
	public final LatLng getCenter() {
		Parcel parcel = transactAndRead(4, obtainParcel());
		// The LatLng is read with its CREATOR through ParcelHelper, which matches setCenter
		// writing it with ParcelHelper.writeParcelable.
		LatLng center = ParcelHelper.readParcelable(parcel, LatLng.CREATOR);
		parcel.recycle();
		return center;
	}

	@Override
	public final double getRadius() {
		Parcel parcel = transactAndRead(6, obtainParcel());
		double radius = parcel.readDouble();
		parcel.recycle();
		return radius;
	}

	@Override
	public final void setRadius(double radius) throws RemoteException {
		Parcel parcel = obtainParcel();
    	parcel.writeDouble(radius);
    	transact(5, parcel);
	}

	@Override
	public final void setStrokeWidth(float width) throws RemoteException {
		Parcel parcel = obtainParcel();
    	parcel.writeFloat(width);
    	transact(7, parcel);
	}

	@Override
	public final void setStrokeColor(int color) throws RemoteException {
		Parcel parcel = obtainParcel();
    	parcel.writeInt(color);
    	transact(9, parcel);
	}

	@Override
	public final void setCenter(LatLng center) throws RemoteException {
		Parcel parcel = obtainParcel();
    	ParcelHelper.writeParcelable(parcel, center);
    	transact(3, parcel);
	}

	@Override
	public final void setTag(ObjectWrapper wrapper) throws RemoteException {
		Parcel parcel = obtainParcel();
        // The tag travels as an interface binder, and getTag rebuilds it from the reply with
        // readStrongBinder and ObjectWrapperFactory.fromBinder.
        ParcelHelper.writeInterface(parcel, wrapper);
        transact(23, parcel);
	}

	@Override
	public final void setStrokePattern(List<PatternItem> strokePattern)
			throws RemoteException {
		Parcel parcel = obtainParcel();
		// writeTypedList writes the element count and then each PatternItem. A null list is
		// written as count -1, which createTypedArrayList in getStrokePattern reads back as null,
		// not as an empty list.
		parcel.writeTypedList(strokePattern);
		transact(21, parcel);
	}

	@Override
	public final void setClickable(boolean clickable) throws RemoteException {
		Parcel parcel = obtainParcel();
    	// Booleans go through ParcelHelper on both the write side and the read side, so
    	// setClickable and isClickable must keep using the same helper pair.
    	ParcelHelper.writeBoolean(parcel, clickable);
    	transact(19, parcel);
	}

	@Override
	public final boolean isSameAs(CircleDelegate d) {
		Parcel parcel = obtainParcel();
    	// The other circle is sent as an interface binder, so the remote side makes the
    	// comparison; the answer is read with ParcelHelper.readBoolean.
    	ParcelHelper.writeInterface(parcel, d);
    	parcel = transactAndRead(17, parcel);
		boolean temp = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return temp;
	}

	@Override
	public final String getId() {
		Parcel parcel = transactAndRead(2, obtainParcel());
		String id = parcel.readString();
		parcel.recycle();
		return id;
	}

	@Override
	public final int getHashCode() {
		Parcel parcel = transactAndRead(18, obtainParcel());
		int temp = parcel.readInt();
		parcel.recycle();
		return temp;
	}

	@Override
	public final void setZIndex(float zIndex) throws RemoteException {
		Parcel parcel = obtainParcel();
    	parcel.writeFloat(zIndex);
    	transact(13, parcel);
	}

	@Override
	public final void setFillColor(int color) throws RemoteException {
		Parcel parcel = obtainParcel();
    	parcel.writeInt(color);
    	transact(11, parcel);
	}

	@Override
	public final float getStrokeWidth() {
		Parcel parcel = transactAndRead(8, obtainParcel());
		float width = parcel.readFloat();
		parcel.recycle();
		return width;
	}

	@Override
	public final ObjectWrapper getTag() {
		Parcel parcel = transactAndRead(24, obtainParcel());
		ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel
                .readStrongBinder());
        parcel.recycle();
        return wrapper;
	}

	@Override
	public final boolean isClickable() {
		Parcel parcel = transactAndRead(20, obtainParcel());
		boolean clickable = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return clickable;
	}

	@Override
	public final boolean isVisible() {
		Parcel parcel = transactAndRead(16, obtainParcel());
		boolean visible = ParcelHelper.readBoolean(parcel);
		parcel.recycle();
		return visible;
	}

	@Override
	public final int getStrokeColor() {
		Parcel parcel = transactAndRead(10, obtainParcel());
		int color = parcel.readInt();
		parcel.recycle();
		return color;
	}

	@Override
	public final int getFillColor() {
		Parcel parcel = transactAndRead(12, obtainParcel());
		int color = parcel.readInt();
		parcel.recycle();
		return color;
	}

	@Override
	public final List<PatternItem> getStrokePattern() {
		Parcel parcel = transactAndRead(22, obtainParcel());
        List<PatternItem> items = parcel.createTypedArrayList(PatternItem.CREATOR);
        parcel.recycle();
        return items;
	}

	@Override
	public final void remove() throws RemoteException {
		// Sends an empty request under code 1 and reads nothing back.
		transact(1, obtainParcel());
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
		ParcelHelper.writeBoolean(parcel, visible);
		transact(15, parcel);
	}
}
