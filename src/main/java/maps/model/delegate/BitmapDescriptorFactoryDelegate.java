/*
 * Contract for getting marker image descriptors from several kinds of source, each returned as an
 * ObjectWrapper; BitmapDescriptorFactoryProxy implements it across processes.
 */
package maps.model.delegate;

import android.graphics.Bitmap;
import android.os.IInterface;

import maps.wrapper.ObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {

	ObjectWrapper getDefaultMarkerIcon();

	ObjectWrapper fromAssetName(String assetName);

	ObjectWrapper fromFilePath(String filePath);

	ObjectWrapper fromHue(float hue);

	ObjectWrapper fromResource(int resourceId);

	ObjectWrapper fromBitmap(Bitmap bitmap);

	ObjectWrapper fromUrl(String url);
}
