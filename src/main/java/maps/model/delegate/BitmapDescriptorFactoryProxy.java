/*
 * Client side of the bitmap descriptor factory. Each method writes its one argument into a parcel,
 * sends it under a fixed transaction code, reads a strong binder from the reply and wraps it as an
 * ObjectWrapper. The codes are set by the remote interface, not by the order of methods here:
 * fromResource uses 1 and fromAssetName uses 7. Changing any code sends the call to a different
 * remote method. Every reply parcel is recycled only after its binder has been read.
 */
package maps.model.delegate;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;

import maps.wrapper.ObjectWrapper;

public final class BitmapDescriptorFactoryProxy extends DelegateProxy implements
        BitmapDescriptorFactoryDelegate {

	/**
	 * Package-private; BitmapDescriptorFactoryStub.fromBinder builds this proxy when the binder is
	 * not local. The descriptor passed up must equal the one the receiving stub registers.
	 */
	BitmapDescriptorFactoryProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
	}

	@Override
	public final ObjectWrapper getDefaultMarkerIcon() {
    	// No argument is written, so the request holds only what obtainParcel prepares.
    	Parcel parcel = transactAndRead(4, obtainParcel());
    	ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel
        		.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromAssetName(String assetName) {
    	Parcel parcel = obtainParcel();
    	parcel.writeString(assetName);
    	// The reassigned parcel is the reply, and the wrapper must be built before recycle,
    	// because a recycled parcel can no longer be read.
    	parcel = transactAndRead(7, parcel);
    	ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel
        		.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromFilePath(String filePath) {
        Parcel parcel = obtainParcel();
        parcel.writeString(filePath);
        parcel = transactAndRead(3, parcel);
        ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel
        		.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromHue(float hue) {
    	Parcel parcel = obtainParcel();
    	parcel.writeFloat(hue);
    	parcel = transactAndRead(5, parcel);
    	ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel
        		.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromResource(int resourceId) {
    	Parcel parcel = obtainParcel();
    	parcel.writeInt(resourceId);
    	parcel = transactAndRead(1, parcel);
    	ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel
        		.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromBitmap(Bitmap bitmap) {
    	Parcel parcel = obtainParcel();
    	// The Bitmap is written through ParcelHelper.writeParcelable, while the string, float and
    	// int arguments use the parcel's plain write methods.
    	ParcelHelper.writeParcelable(parcel, bitmap);
    	parcel = transactAndRead(6, parcel);
    	ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel
        		.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override
    public final ObjectWrapper fromUrl(String url) {
    	Parcel parcel = obtainParcel();
    	parcel.writeString(url);
    	parcel = transactAndRead(2, parcel);
    	ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperFactory.fromBinder(parcel
        		.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }
}
