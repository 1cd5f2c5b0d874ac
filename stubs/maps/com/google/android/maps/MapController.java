// Stand-in for Google's Maps add-on (no tiles drawn): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on point at once (no animation). */
	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
		mapView.invalidate();
	}

	/** Sets the zoom level, kept within 1..21. */
	public void setZoom(int zoomLevel) {
		// Returns nothing here; the add-on's setZoom returns the new zoom level.
		mapView.setZoomLevel(zoomLevel);
		mapView.invalidate();
	}
}
