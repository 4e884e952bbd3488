/*
 * Declares the polygon calls that a binder proxy or a remote object must answer. Setters declare
 * RemoteException, and getters declare no checked exception.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import maps.wrapper.ObjectWrapper;

import java.util.List;

/**
 * Polygon calls across a binder. Setters declare RemoteException and getters do not. Holes are an
 * untyped list of point lists.
 */
public interface PolygonDelegate extends IInterface {

	void remove() throws RemoteException;
	String getId();
	void setPoints(List<LatLng> points) throws RemoteException;
	List<LatLng> getPoints();
	/**
	 * Lets a caller get the point count without a getPoints call.
	 */
	int getPointsCount();
	/**
	 * The raw type accepts elements of any type at compile time, and getHoles returns the same
	 * untyped form.
	 */
	void setHoles(List holes) throws RemoteException;
	List getHoles();
	void setStrokeWidth(float width) throws RemoteException;
	float getStrokeWidth();
	void setStrokeColor(int color) throws RemoteException;
	int getStrokeColor();
	void setFillColor(int color) throws RemoteException;
	int getFillColor();
	void setZIndex(float zIndex) throws RemoteException;
	float getZIndex();
	void setVisible(boolean visible) throws RemoteException;
	boolean isVisible();
	void setGeodesic(boolean geodesic) throws RemoteException;
	boolean isGeodesic();
	boolean isSameAs(PolygonDelegate delegate);
	void setClickable(boolean clickable) throws RemoteException;
	boolean isClickable();
	void setStrokeJointType(int strokeJointType) throws RemoteException;
	int getStrokeJointType();
	/**
	 * PatternItem here is the Google Play services model type, not the fnmapkit one with a length
	 * field.
	 */
	void setStrokePattern(List<PatternItem> strokePattern) throws RemoteException;
	List<PatternItem> getStrokePattern();
	void setTag(ObjectWrapper tag) throws RemoteException;
	ObjectWrapper getTag();
}
