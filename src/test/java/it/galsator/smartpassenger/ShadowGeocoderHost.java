/*
 * Answers reverse geocoding from a static table that a test fills through aggiungi before the app
 * asks. A lookup rounds the position to the same five-decimal key and gets a list with the one
 * stored address, or an empty list. isPresent always answers true, so code that checks for a
 * geocoder goes on to call it.
 */
package it.galsator.smartpassenger;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host's part: the device's Geocoder. It knows the addresses the host gives it, by position
 * (to five decimals), and has none for any other position.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderHost {
	private static final Map<String, Address> indirizzi = new HashMap<String, Address>();

	public static void aggiungi(double latitudine, double longitudine, String... righe) {
		Address indirizzo = new Address(Locale.ITALY);
		for (int i = 0; i < righe.length; i++) {
			indirizzo.setAddressLine(i, righe[i]);
		}
		indirizzi.put(chiave(latitudine, longitudine), indirizzo);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitudine, double longitudine, int massimo) {
		List<Address> risultato = new ArrayList<Address>();
		Address indirizzo = indirizzi.get(chiave(latitudine, longitudine));
		if (indirizzo != null) {
			risultato.add(indirizzo);
		}
		return risultato;
	}

	private static String chiave(double latitudine, double longitudine) {
		// Locale.ROOT keeps the dot as decimal mark under any default locale; e.g. 45.464204, 9.19
		// gives 45.46420,9.19000.
		return String.format(Locale.ROOT, "%.5f,%.5f", latitudine, longitudine);
	}
}
