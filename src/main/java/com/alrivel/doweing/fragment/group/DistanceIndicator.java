package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.view.DistanceLabel;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * All state is static. init must run before toggle, refresh or update, because session, container
 * and overlayHost are used there.
 */
public class DistanceIndicator
{
	private static DistanceIndicator instance;

	// View Components
	private static View indicatorView;
	private static DistanceLabel distanceOverlay;
	private static AutoScaler overlayHost;

	// Flag indicating whether this is visible
	public static boolean visible = false;

	// Container layout
	private static RelativeLayout container;

	// Anchor node
	private static MapMarker route;

	// Session
	private static Member session;

	// Map Controller
	private static MapController mapController;

	// Private constructor
	private DistanceIndicator()
	{ }

	/**
	 * Shows the indicator anchored at the session's current location, or hides it. The visible
	 * flag is flipped only after show or hide returns.
	 */
	public static void toggle(Context context, MapMarker route)
	{
		if(!visible)
			show(route, session.getLocation().getGeoPoint(), context);
		else
			hide();
		visible = !visible;
	}

	public static void init(MapController mapController, Member session, RelativeLayout container, AutoScaler overlayHost)
	{
		DistanceIndicator.mapController = mapController;
		DistanceIndicator.session = session;
		DistanceIndicator.container = container;
		DistanceIndicator.overlayHost = overlayHost;
	}

	/**
	 * Rebuilds the view around a new anchor point. Does nothing while the indicator is hidden.
	 */
	public static void refresh(MapMarker route, GeoPoint acc, Context context)
	{
		if(!visible) return;

		hide();
		show(route, acc, context);
	}

	private static void show(MapMarker marker, GeoPoint acc, Context context)
	{
		// Show distance view
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		indicatorView = layoutInflater.inflate(R.layout.dialog_distance_indicator, null);

		// Scale the view
		overlayHost.scaleView(indicatorView);

		// Set the alpha
		indicatorView.setAlpha(0.9f);

		// Get the distance text view
		final TextView distance = (TextView) indicatorView.findViewById(R.id.distance_text);

		// Add indicator to the layout
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, context.getResources().getDisplayMetrics().heightPixels/2);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		container.addView(indicatorView, layoutParams);

		// Show the distance overlay item
		route = marker;
		route.member.refreshVisibility();
		// Any earlier route is cleared before a new label replaces it.
		if(distanceOverlay != null)
			distanceOverlay.clearRoute();

		// Create new route
		distanceOverlay = new DistanceLabel(mapController, route.getPosition(), acc, false);
		distanceOverlay.setDistanceView(distance);
		distanceOverlay.showDistance(route);

		// Listen for the unit click
		indicatorView.findViewById(R.id.distance_units).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (distanceOverlay == null) return;
				distanceOverlay.toggleUnit();
				distanceOverlay.showDistance(route);
			}
		});
	}

	/**
	 * The instance holds no state; every member is static.
	 */
	public static DistanceIndicator getInstance()
	{
		if(instance == null)
			instance = new DistanceIndicator();
		return instance;
	}

	public static MapMarker getRoute()
	{
		return route;
	}

	/**
	 * Needs show to have run at least once, because distanceOverlay and route are set there.
	 */
	public static void update()
	{
		distanceOverlay.updateRoute(route, session.getLocation().getGeoPoint());
		distanceOverlay.showDistance(route);
	}

	private static void hide()
	{
		distanceOverlay.clearRoute();
		container.removeView(indicatorView);
	}

	/**
	 * Takes the view off its container and the route line off its map before init hands over new
	 * ones. visible and the anchor stay, so refresh can show the indicator again.
	 */
	public static void reset()
	{
		if(distanceOverlay != null)
			distanceOverlay.clearRoute();
		if(container != null && indicatorView != null)
			container.removeView(indicatorView);
	}

	/**
	 * Rewrites the distance text for the current anchor. Needs show to have run, as update does.
	 */
	public static void refreshDistance()
	{
		distanceOverlay.showDistance(route);
	}
}
