// Stand-in for Google's Maps add-on (no tiles drawn): an Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
