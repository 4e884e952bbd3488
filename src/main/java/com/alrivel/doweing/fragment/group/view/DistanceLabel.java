/*
 * Draws a straight blue polyline on the map between two points and writes the distance to a marker
 * into a TextView in metric or imperial units. The route object gates the work: once clearRoute or
 * remove sets it to null, toggleUnit, showDistance and updateRoute do nothing.
 */
package com.alrivel.doweing.fragment.group.view;

import android.widget.TextView;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.fragment.group.markers.MapMarker;

import java.util.Arrays;

/**
 * 用於顯示從目前位置到某目標的路線與距離
 * 依距離單位的顯示分為「公尺/公里」與「英尺/英哩」兩種，由 useMetric 控制顯示單位
 */
public class DistanceLabel {

  private boolean useMetric = true; // 由內部控制單位開關
  private MapPolyline route = null; // 繪製路線物件
  private TextView distanceView; // 負責顯示距離的 View

  public DistanceLabel(MapController map, GeoPoint startPoint, GeoPoint endPoint, boolean display) {
    useMetric = true;
    PolylineOptions options = new PolylineOptions();
    options.setColor(0xFF2196F3);
    options.setWidth(8.64f);
    route = map.addPolyline(options);
    // When display is false the line is created hidden, and nothing in this class changes its
    // visibility afterwards.
    route.setVisible(display);
    route.setPoints(Arrays.asList(startPoint, endPoint));
  }

  // 切換「公尺/公里」與「英尺/英哩」單位
  public void toggleUnit() {
    if (route == null) {
      return;
    }
    // This only flips the flag, and the text changes on the next showDistance call.
    useMetric = !useMetric;
  }

  // 設定用來顯示距離的TextView
  public void setDistanceView(TextView distanceView) {
    this.distanceView = distanceView;
  }

  // 顯示距離
  public void showDistance(MapMarker defaultMarker) {
    if (route == null || defaultMarker == null) {
      return;
    }
    // The distance comes from GroupViewManager.computeDistance for the marker position and is
    // treated as meters. distanceView must be set through setDistanceView before this runs.
    float distance = GroupViewManager.computeDistance(defaultMarker.getPosition());
    String distanceText;
    if (useMetric) {
      if (distance >= 1000) {
        distanceText = String.format("%.2f km", distance / 1000.0);
      } else {
        distanceText = String.format("%d m", (int) distance);
      }
    } else {
      // Meters are converted to feet, and miles are shown from 1000 ft upward. For example, 500 m
      // gives 1640.42 ft, shown as "0.31 mi", while in metric 850.7 m shows "850 m" because the
      // cast truncates.
      distance *= 3.28084f;
      if (distance >= 1000) {
        distanceText = String.format("%.2f mi", distance / 5280);
      } else {
        distanceText = String.format("%d ft", (int) distance);
      }
    }
    distanceView.setText(distanceText);
  }

  public void updateRoute(MapMarker defaultMarker, GeoPoint currentLocation) {
    if (route != null && defaultMarker != null) {
      // The drawn line ends at currentLocation, but the shown distance is recomputed by
      // showDistance from the marker alone.
      route.setPoints(Arrays.asList(defaultMarker.getPosition(), currentLocation));
      showDistance(defaultMarker);
    }
  }

  // 移除路線
  public void clearRoute() {
    if (route != null) {
      route.remove();
      // Setting route to null turns later calls into no-ops and keeps a second remove from
      // touching the map again.
      route = null;
    }
  }

  public void remove() {
    clearRoute();
  }
}
