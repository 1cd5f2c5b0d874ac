// Stand-in for Google's Maps add-on (no tiles drawn): a plain ViewGroup that draws its overlays and places children at GeoPoints.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;
	private boolean builtInZoomControls;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		if (getBackground() == null) {
			setBackgroundColor(0xFFE5E3DF);
		}
	}

	/**
	 * Only stored: no zoom buttons appear, unlike the add-on, which shows them when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public MapController getController() {
		return controller;
	}

	/** The live list of overlays, drawn in order. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return projection;
	}

	void setMapCenter(GeoPoint point) {
		if (point != null) {
			center = point;
			requestLayout();
		}
	}

	void setZoomLevel(int level) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		requestLayout();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			// Each overlay is drawn once, with shadow false; the add-on first calls every overlay
			// with shadow true to lay down a shadow layer, then again with false.
			overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			// Every overlay gets every event and its answer is ignored; in the add-on, an overlay
			// that returns true keeps the event from the others. The map itself never pans or
			// zooms on touch here.
			overlay.onTouchEvent(event, this);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			ViewGroup.LayoutParams vp = child.getLayoutParams();
			if (vp instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) vp;
				if (lp.point != null) {
					projection.toPixels(lp.point, p);
					left = p.x;
					top = p.y;
				}
				left += lp.x;
				top += lp.y;
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				if (horizontal == Gravity.CENTER_HORIZONTAL) {
					left -= w / 2;
				} else if (horizontal == Gravity.RIGHT) {
					left -= w;
				}
				if (vertical == Gravity.BOTTOM) {
					top -= h;
				} else if (vertical == Gravity.CENTER_VERTICAL) {
					top -= h / 2;
				}
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	/** Web Mercator on 256-pixel tiles: the world is 256 * 2^zoom pixels across, the centre sits mid-view. */
	private class MercatorProjection implements Projection {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = 256.0 * (1L << zoomLevel);
			double dx = mercX(in, world) - mercX(center, world);
			double dy = mercY(in, world) - mercY(center, world);
			out.x = getWidth() / 2 + (int) Math.round(dx);
			out.y = getHeight() / 2 + (int) Math.round(dy);
			return out;
		}

		private double mercX(GeoPoint g, double world) {
			return (g.getLongitudeE6() / 1e6 + 180.0) / 360.0 * world;
		}

		private double mercY(GeoPoint g, double world) {
			double lat = Math.max(-85.05112878, Math.min(85.05112878, g.getLatitudeE6() / 1e6));
			double s = Math.sin(Math.toRadians(lat));
			return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
		}
	}

	/** Places a child at a GeoPoint, offset by x,y pixels, aligned by Gravity flags relative to that point. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
