/*
 * Contract for a circle on the map. CircleProxy carries its calls to another process, and
 * CircleStub subclasses serve them locally.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import maps.wrapper.ObjectWrapper;

import java.util.List;

public interface CircleDelegate extends IInterface {

	/**
	 * Only methods that change state declare RemoteException; the getters, isSameAs and
	 * getHashCode declare no checked exception, so implementations cannot throw one from them.
	 */
	void remove() throws RemoteException;
	String getId();
	void setCenter(LatLng center) throws RemoteException;
	LatLng getCenter();
	void setRadius(double radius) throws RemoteException;
	double getRadius();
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
	void setClickable(boolean clickable) throws RemoteException;
	boolean isClickable();
	/**
	 * Identity goes through isSameAs and getHashCode instead of equals and hashCode; CircleProxy
	 * answers both with a remote call.
	 */
	boolean isSameAs(CircleDelegate delegate);
	int getHashCode();
	void setTag(ObjectWrapper tag) throws RemoteException;
	ObjectWrapper getTag();
	void setStrokePattern(List<PatternItem> strokePattern) throws RemoteException;
	List<PatternItem> getStrokePattern();
}
