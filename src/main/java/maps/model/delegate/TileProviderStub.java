/*
 * Receiving side of the tile provider. fromBinder picks a local object or a TileProviderProxy, and
 * dispatchTransaction answers code 1 by calling the subclass's getTile.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.maps.model.Tile;

public abstract class TileProviderStub extends DelegateStub implements TileProviderDelegate {

	public static TileProviderDelegate fromBinder(IBinder iBinder) {
		if (iBinder == null) {
			return null;
		}
		IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
		if (iInterface instanceof TileProviderDelegate) {
			return (TileProviderDelegate) iInterface;
		}
		return new TileProviderProxy(iBinder);
	}

	public TileProviderStub() {
		super("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
	}

	@Override
	protected final boolean dispatchTransaction(int code, Parcel source, Parcel dest, int flags) {
		switch (code) {
		case 1:// getTile
			// Java evaluates arguments left to right, so the ints are read in the same order the
			// proxy writes them; a request written as 3, 5, 4 calls getTile(3, 5, 4).
			Tile tile = getTile(source.readInt(), source.readInt(), source.readInt());
			// The no-exception header is written before the tile.
			dest.writeNoException();
			ParcelHelper.writeParcelableResult(dest, tile);
			return true;
		default:
			// Unknown codes return false, which tells Binder the call was not handled.
			return false;
		}
	}
}
