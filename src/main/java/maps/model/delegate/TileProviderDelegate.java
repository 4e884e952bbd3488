/*
 * Single-method contract that returns a Tile for three int arguments.
 */
package maps.model.delegate;

import android.os.IInterface;

import com.google.android.gms.maps.model.Tile;

public interface TileProviderDelegate extends IInterface {

	Tile getTile(int x, int y, int z);
}
