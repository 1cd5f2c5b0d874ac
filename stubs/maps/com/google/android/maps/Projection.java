// Stand-in for Google's Maps add-on (no tiles drawn): turns a GeoPoint into the MapView's pixels.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Only toPixels here; the add-on's Projection also has fromPixels and metersToEquatorPixels.
 */
public interface Projection {
	/** Pixels of in on the view (Web Mercator at the current zoom and centre); fills out, or a new Point if out is null. */
	Point toPixels(GeoPoint in, Point out);
}
