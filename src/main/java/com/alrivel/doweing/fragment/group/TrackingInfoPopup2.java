/*
 * Shows a full-screen popup for one group member's tracked route: header text from
 * GroupMemberInfo, a map with the route drawn as polylines, and the computed distance and speed.
 * showPopup binds the views, then creates the map asynchronously or clears and redraws on a kept
 * controller. drawRoute fits the camera and starts a RouteAnimator thread, whose posted runnables
 * read and write routeOverlay, routePoints and zoomLevel. dismissPopup destroys the map and drops
 * the controller, so the next show builds a fresh map.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TrackingInfoPopup2 implements View.OnClickListener{

	private PopupWindow popupWindow;

	private Context context;
	private AutoScaler themeApplier;
	private GroupMemberInfo trackingData;

	private FNMapView mapView;
	/**
	 * Non-null only after onMapReady and before dismissPopup. showPopup uses it to choose between
	 * creating the map and redrawing on it.
	 */
	private MapController mapController;
	private ImageLoaderManager settings = ImageLoaderManager.getInstance();
	private Bundle savedState;

	private FNCropImageView avatarView;
	private TextView titleView;
	private TextView locationView;
	private TextView timeView;
	private TextView distanceView;
	private TextView speedView;
	private TextView speedTitleView;
	private TextView descriptionView;
	private TextView dateView;
	/**
	 * The polyline the replay is extending. Null means the next AddRoutePointRunnable creates a
	 * new one.
	 */
	MapPolyline routeOverlay;
	/**
	 * Points of the current replay segment. This list is replaced by a new one at every break
	 * point.
	 */
	List<GeoPoint> routePoints = new ArrayList<>();
	/**
	 * Written by UpdateZoomRunnable and read by MoveCameraRunnable during the replay.
	 */
	float zoomLevel;

	public TrackingInfoPopup2(Context context, AutoScaler themeApplier, Bundle savedState, GroupMemberInfo data) {

		this.context = context;
		this.themeApplier = themeApplier;
		this.savedState = savedState;
		this.trackingData = data;

	}

	/**
	 * Location.distanceBetween writes metres into results[0]. For example, 1530 m becomes 1.53 km.
	 */
	private float calcDistanceKm(GeoPoint pt1, GeoPoint pt2) {

		float results[] = new float[5];
		Location.distanceBetween(pt1.latitude, pt1.longitude, pt2.latitude, pt2.longitude, results);
		return results[0] / 1000;
	}

	/**
	 * Returns without drawing when the route, the controller or the point list is empty. Otherwise
	 * it splits the points into polylines, sums the distance, fits the camera, fills the speed and
	 * distance fields, and starts the replay thread.
	 */
	private void drawRoute(FNMapView mapView, final MapController map, Route route) {
		if (route == null) {
			return;
		}
		ArrayList<GeoPoint> list = route.getPoints();
		ArrayList<MapPolyline> polylines = new ArrayList<>();

		if (map == null) {
			return;
		}

		if (list.size() == 0) {
			return;
		}

		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.setWidth(9f);
		polylineOptions.setColor(Color.parseColor(route.getColor()));
		polylineOptions.setGeodesic(true);

		float totalDistance = 0f;
		GeoPoint last = null;
		// a point at (0, 0) ends the current segment and starts a new polyline
		for (GeoPoint pt : list) {
			// Either coordinate being zero counts as a break, not only both being zero.
			if (pt.latitude != 0 && pt.longitude != 0) {
				polylineOptions.addPoint(pt);

				if (last != null) {
					totalDistance += calcDistanceKm(pt, last);
				}

				last = pt;
			} else {
				// Each break adds the current segment even if it has no points. Two breaks in a
				// row leave an empty polyline, which the bounds loop skips.
				polylines.add(map.addPolyline(polylineOptions));
				polylineOptions = new PolylineOptions();
				polylineOptions.setWidth(9f);
				polylineOptions.setColor(Color.parseColor(route.getColor()));
				polylineOptions.setGeodesic(true);

				// Clearing last keeps the jump across a break out of totalDistance.
				last = null;
			}
		}

		// Adds the final segment. polylineOptions still holds it afterwards and is handed to
		// RouteAnimator.
		polylines.add(map.addPolyline(polylineOptions));

		final LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// Stays true only if no polyline has a point. In that case bounds stays null and the
		// camera is not moved.
		boolean isEmpty = true;
		for (MapPolyline polyline : polylines) {
			if (polyline.getPoints().size() > 0) {
				for (GeoPoint p : polyline.getPoints()) {
					builder.include(p);
					isEmpty = false;
				}
			}
		}

		LatLngBounds bounds = null;
		if (!isEmpty) {
			bounds = builder.build();

			int screenWidth = mapView.getWidth();
			int screenHeight = mapView.getHeight();
			int minScreen = screenWidth > screenHeight ? screenHeight : screenWidth;
			// For a 1080×720 map, the padding is 720 / 5 = 144 pixels.
			int padding = minScreen / 5;

			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
		}

		if (route.getDurationSeconds() != null && totalDistance > 0) {
			DecimalFormat df = new DecimalFormat("##0.00");

			// For example, 5 km with a duration value of 1,800,000 gives 1000·5·3600 / 1,800,000 =
			// 10.00. Both fields keep their layout text unless a duration exists and the distance
			// is positive.
			float speed = 1000 * totalDistance * 3600 / route.getDurationSeconds();
			speedView.setText(String.valueOf(df.format(speed)));
			distanceView.setText(String.valueOf(df.format(totalDistance)));
		}

		Thread thread = new Thread(new RouteAnimator(this, map, list, polylineOptions, mapView, bounds));
		thread.start();
	}

	/**
	 * Fills the header from trackingData. Any field whose value is missing keeps its layout text,
	 * except the avatar and title, which fall back when info is null.
	 */
	private void bindTrackingInfo() {

		if (trackingData.info != null) {
			GroupInfo info = trackingData.info;
			Certificate certificate = info.getCertificate();

			// The guest avatar is used when there is no certificate or when displayObject returns
			// false.
			if (certificate == null || !settings.displayObject(certificate, avatarView)) {
				avatarView.setImageResource(R.drawable.group_avatar_guest);
			}

			String title = trackingData.info.getName();

			titleView.setText(title);
		} else {
			avatarView.setImageResource(R.drawable.group_avatar_guest);
			titleView.setText("");
		}

		if (trackingData.route != null) {

			if (trackingData.route.getDurationSeconds() != null) {

				// The duration is divided by 1000 before it is formatted.
				timeView.setText(TimeUtils.formatDuration(trackingData.route.getDurationSeconds() / 1000));
			}

			if (trackingData.route.getDescription() != null) {
				descriptionView.setText(trackingData.route.getDescription());
			}

			if (trackingData.route.getStartTime() > 0) {
				dateView.setText(TimeUtils.formatTimestamp(trackingData.route.getStartTime(), "yyyy-MM-dd"));
			}

			// The location line is hidden only when a route exists; otherwise it stays visible.
			locationView.setVisibility(View.GONE);
		}
	}

	/**
	 * Must follow showPopup, because mapView is assigned there. Nulling mapController makes the
	 * next showPopup create the map again.
	 */
	public void dismissPopup() {
		ThreadChecker.check();

		if (popupWindow != null) {
			popupWindow.dismiss();
		}

		mapView.onDestroy();
		mapController = null;
	}

	public void show(View anchor) {
		showPopup(anchor);
	}

	public void showPopup(final View anchor) {
		ThreadChecker.check();

		LayoutInflater inflater = LayoutInflater.from(context);
		final View popupView = inflater.inflate(R.layout.view_group_tracking_info, null);
		themeApplier.scaleView(popupView);

		mapView = popupView.findViewById(R.id.map);
		avatarView = popupView.findViewById(R.id.img_avatar);
		titleView = popupView.findViewById(R.id.txt_title);
		locationView = popupView.findViewById(R.id.txt_location);
		timeView = popupView.findViewById(R.id.txt_time_value);
		distanceView = popupView.findViewById(R.id.txt_distance_value);
		speedView = popupView.findViewById(R.id.txt_speed_value);
		speedTitleView = popupView.findViewById(R.id.txt_speed_title);
		descriptionView = popupView.findViewById(R.id.txt_description);
		dateView = popupView.findViewById(R.id.txt_date);
		// Strips the "${NUM}" placeholder so the title shows only the unit text.
		speedTitleView.setText(context.getString(R.string.unit_speed).replace("${NUM}", ""));

		avatarView.setCropShape(0.5f, 0.5f, 0.5f, Path.Direction.CW);

		bindTrackingInfo();

		// A show with no live controller creates the map. Otherwise the controller is reused,
		// cleared and redrawn.
		if (mapController == null) {

			mapView.onCreate(savedState);
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(MapController map) {

					mapView.onResume();
					mapController = map;
					MapSettings uiSettings = map.getSettings();
					// Zoom, rotate and tilt gestures are turned off; the camera is driven only by
					// drawRoute and the replay.
					uiSettings.setZoomGesturesEnabled(false);
					uiSettings.setRotateGesturesEnabled(false);
					uiSettings.setTiltGesturesEnabled(false);
					map.setMapType(4);

					// Drawing waits for the ready callback because drawRoute needs a controller.
					drawRoute(mapView, mapController, trackingData.route);

					map.setOnMapClickListener(new MapController.OnMapClickListener() {
						@Override
						public void onMapClick(GeoPoint geoPoint) {
							// A tap on the map opens TrackingMapPlayer for the same route, passing
							// the certificate or null when info is missing.
							TrackingMapPlayer popup = new TrackingMapPlayer(context, themeApplier, trackingData.route, trackingData.info != null ? trackingData.info.getCertificate() : null);
							popup.show(anchor);
						}
					});
				}
			});

		} else {
			// Clearing first keeps the previous polylines from stacking under the new drawing.
			mapController.clear();
			drawRoute(mapView, mapController, trackingData.route);
		}

		popupView.setSoundEffectsEnabled(false);
		// A tap anywhere on the popup's own view closes it.
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dismissPopup();
			}
		});

		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setAnimationStyle(R.style.popup_animation);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View view) {

	}
}
