/*
 * Calls getTile in another process. It writes x, y and z as ints in that order under code 1, reads
 * the Tile from the reply and then recycles the reply.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.maps.model.Tile;

public final class TileProviderProxy extends DelegateProxy implements TileProviderDelegate {

	TileProviderProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
	}

	@Override
	public final Tile getTile(int x, int y, int z) {
		Parcel parcel = obtainParcel();
    	parcel.writeInt(x);
    	parcel.writeInt(y);
    	parcel.writeInt(z);
    	parcel = transactAndRead(1, parcel);
    	Tile tile = ParcelHelper.readParcelable(parcel, Tile.CREATOR);
    	parcel.recycle();
    	return tile;
	}
}
