/*
 * Builds a Robolectric device around the SmartPassenger activity and drives it the way a user or
 * the system would. The constructor starts the local RadioTaxiService and sets the shadows for
 * permissions, phone, location and geocoder. It then launches the activity and every service the
 * activity asked for, sends a connectivity broadcast and runs the main looper until the expected
 * first page shows. The other methods click, pick and wait, and they idle the main looper
 * afterwards so that posted work runs before a test reads the views. chiudi must be called at the
 * end to stop the service.
 */
package it.galsator.smartpassenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radiotaxi.RadioTaxiService;

/**
 * The host's part of the start (README), as a device does it for the app under Robolectric: the
 * service stand-in, permissions, IMEI, a location fix and its address, the app and its two
 * services, the connectivity broadcast, then the main looper until start-up settles.
 */
public class Host {
	public static final String IMEI = "356938035643809";
	public static final String NUMERO = "3331234567";
	public static final double LATITUDINE = 45.07049, LONGITUDINE = 7.68682;

	public final RadioTaxiService servizio;
	public final Application application = RuntimeEnvironment.getApplication();
	public final LocationManager location = application.getSystemService(LocationManager.class);
	public final SmartPassenger app;
	/** The app's running services, by class: destroy() ends one as the system does after stopService. */
	public final Map<Class<?>, ServiceController<?>> servizi = new HashMap<>();

	public Host(boolean attivato, boolean posizioneNota) throws Exception {
		servizio = new RadioTaxiService(0);
		servizio.start();
		// Only with attivato does the service know this IMEI and number beforehand, and the wait
		// at the end then expects the main page instead of login.
		if (attivato) {
			servizio.attiva(IMEI, NUMERO);
		}
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Gives TelephonyManager the same IMEI that attiva registered, so the device and the
		// service share one identity.
		shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		if (posizioneNota) {
			shadowOf(location).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, posizione(LATITUDINE, LONGITUDINE));
		}
		// The address is registered even when no fix is set, so a fix simulated later at these
		// coordinates still resolves to an address.
		ShadowGeocoderHost.aggiungi(LATITUDINE, LONGITUDINE, "Via Roma 1", "10121 Torino");

		app = Robolectric.buildActivity(SmartPassenger.class).setup().get();
		// The URL fields are set only after setup(), so only the work that reads them afterwards
		// reaches the local service.
		app.CFG_URL = servizio.getUrl();
		app.CFG_URL_TEST = servizio.getUrl();
		app.CFG_URL_APK = servizio.getUrlApk();
		Intent avviato;
		// Robolectric records startService calls but does not run them. Each recorded Intent
		// therefore becomes a real service, created and given onStartCommand, and its controller
		// is kept so that a test can destroy it later.
		while ((avviato = shadowOf(application).getNextStartedService()) != null) {
			Class<? extends Service> classe = Class.forName(avviato.getComponent().getClassName()).asSubclass(Service.class);
			servizi.put(classe, Robolectric.buildService(classe, avviato).create().startCommand(0, 1));
		}
		rete(ConnectivityManager.TYPE_WIFI, "WIFI");
		// The WIFI broadcast makes the network available, and the wait then allows up to 20 s for
		// the page that matches attivato.
		aspetta(() -> app.Display_PaginaCorrente == (attivato ? app.PAGINA_PRINCIPALE : app.PAGINA_LOGIN));
	}

	/** The device's active network (none with a null name), and its connectivity broadcast. */
	public void rete(int tipo, String nome) {
		NetworkInfo attiva = null;
		if (nome != null) {
			attiva = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, tipo, 0, true, NetworkInfo.State.CONNECTED);
			// newInstance takes no type name, so it is written into the field by reflection; WIFI,
			// MOBILE and ETHERNET are told apart only by this name.
			ReflectionHelpers.setField(attiva, "mTypeName", nome);
		}
		shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(attiva);
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the app's receiver before rete returns, so a caller can check Stato_NETWORK
		// at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Location posizione(double latitudine, double longitudine) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitudine);
		fix.setLongitude(longitudine);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Runs the main looper, its clock 100 ms a step, until the condition holds (20 s at most). */
	public void aspetta(BooleanSupplier condizione) throws InterruptedException {
		// The 20 s limit is wall-clock time. Each pass advances the looper clock by 100 ms but
		// sleeps only 5 ms for the background threads, so the app's timers run much faster than in
		// real time.
		long fine = System.currentTimeMillis() + 20000;
		while (!condizione.getAsBoolean()) {
			if (System.currentTimeMillis() > fine) {
				throw new AssertionError("Condizione non raggiunta; pagina " + app.Display_PaginaCorrente);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	/** Runs the services' timer for some seconds, letting the tasks it starts end. */
	public void attendi(int secondi) throws InterruptedException {
		// Advances secondi * 10 steps of 100 ms, with no condition checked. For example,
		// attendi(3) advances 3 s of looper time in 30 steps, with about 150 ms of real sleep.
		for (int i = 0; i < secondi * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	/** Chooses an item of the options menu that the app builds, by its title. */
	public void menu(String voce) {
		// The menu is built fresh on every call. Every item whose title matches is performed, and
		// nothing happens when no title matches.
		MenuBuilder menu = new MenuBuilder(app);
		app.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(voce)) menu.performItemAction(menu.getItem(i), 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public AlertDialog dialogo() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public String messaggio() {
		AlertDialog dialogo = dialogo();
		// Gives an empty string when no AlertDialog has been shown, so a contains check in aspetta
		// stays false instead of failing.
		return dialogo == null ? "" : shadowOf(dialogo).getMessage().toString();
	}

	/** Waits for a dialog whose message holds the text. */
	public AlertDialog aspettaDialogo(String testo) throws InterruptedException {
		// A dialog that is no longer showing is ignored, so an older dismissed dialog with the
		// same text cannot end the wait.
		aspetta(() -> dialogo() != null && dialogo().isShowing() && messaggio().contains(testo));
		return dialogo();
	}

	/** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE is "Si" or "Ok"). */
	public void premi(int bottone) {
		// Acts on the latest AlertDialog whatever its text. The idle lets the click handler, and
		// anything it posts, run before the caller goes on.
		dialogo().getButton(bottone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void clic(int id) {
		vista(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a date and a time through campo_data's and campo_ora's dialogs, as a user does. */
	public void dataEOra(int anno, int mese, int giorno, int ora, int minuto) {
		clic(R.id.campo_data);
		// Each picker is the latest dialog right after its field's click. mese is zero-based as in
		// DatePicker, so 0 is January.
		DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
		data.updateDate(anno, mese, giorno);
		data.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		clic(R.id.campo_ora);
		TimePickerDialog orario = (TimePickerDialog) ShadowDialog.getLatestDialog();
		orario.updateTime(ora, minuto);
		orario.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String testo(int id) {
		return ((TextView) vista(id)).getText().toString();
	}

	public String stringa(int id) {
		return app.getString(id);
	}

	public <T extends View> T vista(int id) {
		return app.findViewById(id);
	}

	public void screenshot(File file) throws Exception {
		View decor = app.getWindow().getDecorView();
		Bitmap immagine = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(immagine));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			immagine.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public void chiudi() {
		// Stops only the RadioTaxiService; the activity and the service controllers are not
		// destroyed here.
		servizio.stop();
	}
}
