// Stand-in for Google's Maps add-on (no tiles drawn): something drawn on a MapView that may take its touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
