/*
 * Keeps GpsStatus listeners in a plain list for each instance. Adding always succeeds and appends,
 * and removing drops the first equal entry. getGpsStatusListeners hands back that same live list,
 * so a test can see what the app registered and call the listeners itself.
 */
package it.galsator.smartpassenger;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: Robolectric's LocationManager at SDK 35 refuses GpsStatus listeners whatever
 * the app targets; a device running this app (target 10) keeps them, and so does this shadow.
 */
@Implements(LocationManager.class)
public class ShadowLocationManagerGps extends ShadowLocationManager {
	/**
	 * Duplicates stay, so a listener added twice needs two removals.
	 */
	private final List<GpsStatus.Listener> ascoltatori = new ArrayList<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		ascoltatori.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		ascoltatori.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return ascoltatori;
	}
}
