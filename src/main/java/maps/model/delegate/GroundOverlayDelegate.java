/*
 * Contract for an overlay drawn from an image and placed by position or by bounds, with bearing,
 * size, transparency, visibility, click and tag state; GroundOverlayStub resolves binders to it.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import maps.wrapper.ObjectWrapper;

public interface GroundOverlayDelegate extends IInterface {

	void remove() throws RemoteException;
	String getId();
	void setPosition(LatLng position) throws RemoteException;
	LatLng getPosition();
	/**
	 * Size has a two-argument form and a one-argument form; both change state and declare
	 * RemoteException, unlike the getters.
	 */
	void setDimensions(float w, float h) throws RemoteException;
	void setDimensions(float w) throws RemoteException;
	void setPositionFromBounds(LatLngBounds bounds) throws RemoteException;
	LatLngBounds getBounds();
	float getBearing();
	float getWidth();
	float getHeight();
	void setImage(ObjectWrapper image) throws RemoteException;
	void setZIndex(float zIndex) throws RemoteException;
	float getZIndex();
	void setVisible(boolean visible) throws RemoteException;
	boolean isVisible();
	void setTransparency(float transparency) throws RemoteException;
	float getTransparency();
	void setClickable(boolean clickable) throws RemoteException;
	boolean isClickable();
	/**
	 * Identity checks use isSameAs and getHashCode, and neither declares RemoteException.
	 */
	boolean isSameAs(GroundOverlayDelegate delegate);
	int getHashCode();
	void setTag(ObjectWrapper wrapper) throws RemoteException;
	ObjectWrapper getTag();
	void setBearing(float bearing) throws RemoteException;
}
