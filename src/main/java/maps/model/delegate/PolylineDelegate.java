/*
 * Contract for a line through a list of points, with width, color, start and end caps, joint type,
 * stroke pattern, geodesic mode, visibility, click state and a tag.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import maps.wrapper.ObjectWrapper;

import java.util.List;

public interface PolylineDelegate extends IInterface {

	/**
	 * As in the other delegates, only mutators declare RemoteException; getters and the identity
	 * methods declare no checked exception.
	 */
	void remove() throws RemoteException;
	String getId();
	void setPoints(List<LatLng> points) throws RemoteException;
	List<LatLng> getPoints();
	void setWidth(float width) throws RemoteException;
	float getWidth();
	void setZIndex(float zIndex) throws RemoteException;
	float getZIndex();
	void setVisible(boolean visible) throws RemoteException;
	boolean isVisible();
	void setColor(int color) throws RemoteException;
	int getColor();
	void setClickable(boolean clickable) throws RemoteException;
	boolean isClickable();
	boolean isSameAs(PolylineDelegate delegate);
	int getHashCode();
	/**
	 * Start and end caps are separate Cap values, each with its own setter and getter.
	 */
	void setStartCap(Cap cap) throws RemoteException;
	Cap getStartCap();
	void setEndCap(Cap cap) throws RemoteException;
	Cap getEndCap();
	/**
	 * The joint type is a bare int, while caps and patterns use model types.
	 */
	void setJointType(int jointType) throws RemoteException;
	int getJointType();
	void setPattern(List<PatternItem> pattern) throws RemoteException;
	List<PatternItem> getPattern();
	void setTag(ObjectWrapper tag) throws RemoteException;
	ObjectWrapper getTag();
	void setGeodesic(boolean geodesic) throws RemoteException;
	boolean isGeodesic();
}
