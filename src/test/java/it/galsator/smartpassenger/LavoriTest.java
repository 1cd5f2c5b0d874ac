/*
 * Runs each documented job end to end against the app that Host starts, checking views, app
 * fields, dialogs and the local service's records. Helpers hold the shared steps. avvia starts a
 * fresh Host for every test, prenota books through the confirm and result dialogs, riga opens the
 * bookings list and waits for a row, and scegli drives a context menu. chiudi stops the service
 * after each test. The tests that book rely on a fresh service numbering bookings from 1, as job7
 * and job9 check.
 */
package it.galsator.smartpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.GpsStatus;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/** One test a job of shared/JOBS.md, through SmartPassenger as the start joins it (Host). */
@RunWith(RobolectricTestRunner.class)
public class LavoriTest {
	private static final int SI = AlertDialog.BUTTON_POSITIVE;
	private static final int NO = AlertDialog.BUTTON_NEGATIVE;
	private Host host;
	private SmartPassenger app;

	private void avvia(boolean attivato) throws Exception {
		// The position is always known here, so start-up fills the departure from the geocoder.
		host = new Host(attivato, true);
		app = host.app;
	}

	@After
	public void chiudi() {
		if (host != null) host.chiudi();
	}

	/** Books with the form as it is, and returns the number the service gave. */
	private int prenota() throws Exception {
		host.clic(R.id.immagine_prenota);
		host.aspettaDialogo(host.stringa(R.string.prenotazione_richiesta));
		host.premi(SI);
		String ok = host.stringa(R.string.prenotazione_ok);
		host.aspettaDialogo(ok);
		// The number is whatever follows the prenotazione_ok text in the message, trimmed, so that
		// text followed by "  1" gives 1.
		int numero = Integer.parseInt(host.messaggio().substring(host.messaggio().indexOf(ok) + ok.length()).trim());
		host.premi(SI);
		return numero;
	}

	/** Fetches the bookings list on page 4 and gives its row i. */
	private View riga(int i) throws Exception {
		// Goes through the main page's list icon and then the refresh button. The wait needs the
		// button enabled again and at least i + 1 rows laid out.
		host.clic(R.id.immagine_lista);
		host.clic(R.id.bottone_corse);
		ListView lista = host.vista(R.id.list_corse);
		host.aspetta(() -> host.vista(R.id.bottone_corse).isEnabled() && lista.getChildCount() > i);
		return lista.getChildAt(i);
	}

	private static String testo(View riga, int id) {
		return ((TextView) riga.findViewById(id)).getText().toString();
	}

	private ContextMenuBuilder scegli(int campo, int voce) {
		// Builds the menu the app shows for that field's view and selects the item whose id is
		// voce. The menu is returned so that a test can check which items were left out.
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		app.onCreateContextMenu(menu, host.vista(campo), null);
		app.onContextItemSelected(menu.findItem(voce));
		return menu;
	}

	@Test
	public void job1_avvioDispositivoAttivato_recuperaLeListeEAzzeraLaPrenotazione() throws Exception {
		avvia(true);
		assertEquals(app.PAGINA_PRINCIPALE, app.Display_PaginaCorrente);
		assertEquals(Host.NUMERO, app.CFG_SimGPS);
		assertTrue(app.BagagliRecuperati && app.PagamentiRecuperati && app.TuttoRecuperato);
		assertEquals("7", app.prenota_bagaglio);
		assertEquals("-", host.testo(R.id.campo_nome));
		assertEquals(Host.NUMERO, host.testo(R.id.campo_cellulare));
		// The phone field takes the SIM number from the fetched configuration, and the date field
		// shows today in dd/MM/yyyy.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), host.testo(R.id.campo_data));
		assertEquals(host.stringa(R.string.campo_contanti), host.testo(R.id.campo_pagamento));
	}

	@Test
	public void job2_richiestaSms_rispondeOkOppureNok() throws Exception {
		avvia(false);
		assertEquals(app.PAGINA_LOGIN, app.Display_PaginaCorrente);
		((TextView) host.vista(R.id.login_cellulare)).setText(Host.NUMERO);
		host.clic(R.id.login_sms);
		// The confirmation text is login_richiesta, a space, the typed number and " ?".
		host.aspettaDialogo(host.stringa(R.string.login_richiesta) + " " + Host.NUMERO + " ?");
		host.premi(SI);
		host.aspettaDialogo(host.stringa(R.string.login_sms_ok));
		// The service kept the code it sent for this IMEI, and job3 types that code back.
		assertNotNull(host.servizio.codiceInviato(Host.IMEI));
		host.premi(SI);

		((TextView) host.vista(R.id.login_cellulare)).setText("");
		host.clic(R.id.login_sms);
		host.aspettaDialogo(host.stringa(R.string.login_richiesta));
		host.premi(SI);
		host.aspettaDialogo(host.stringa(R.string.login_sms_nok));
	}

	@Test
	public void job3_codiceAttivazione_sbagliatoRifiutato_giustoPortaAllaPaginaPrincipale() throws Exception {
		avvia(false);
		((TextView) host.vista(R.id.login_cellulare)).setText(Host.NUMERO);
		host.clic(R.id.login_sms);
		// The confirmation opens inside the click, so premi can press it without waiting.
		host.premi(SI);
		host.aspettaDialogo(host.stringa(R.string.login_sms_ok));
		String codice = host.servizio.codiceInviato(Host.IMEI);

		((TextView) host.vista(R.id.login_codice)).setText(codice + "9");
		host.clic(R.id.login_conferma);
		host.aspettaDialogo(host.stringa(R.string.login_richiesta2) + " " + codice + "9 ?");
		host.premi(SI);
		host.aspettaDialogo(host.stringa(R.string.login_codice_nok));
		host.premi(SI);

		((TextView) host.vista(R.id.login_codice)).setText(codice);
		host.clic(R.id.login_conferma);
		host.premi(SI);
		// The right code activates the device, and the app then fetches its lists and moves to the
		// main page.
		host.aspetta(() -> app.TuttoRecuperato && app.Display_PaginaCorrente == app.PAGINA_PRINCIPALE);
		assertEquals(Host.NUMERO, host.testo(R.id.campo_cellulare));
	}

	@Test
	public void job4_posizione_fixCentroDellaMappaERicentratura() throws Exception {
		avvia(true);
		// The geocoder's two lines, joined by a newline, fill the search box, its large twin and
		// the departure field.
		String indirizzo = "Via Roma 1\n10121 Torino";
		assertEquals(indirizzo, host.testo(R.id.testo_ricerca));
		assertEquals(indirizzo, host.testo(R.id.testo_ricerca_grande));
		assertEquals(indirizzo, host.testo(R.id.campo_partenza));

		MapView mappa = host.vista(R.id.map_gps);
		// The address is registered before the map moves, so that the release below can resolve
		// the new centre.
		ShadowGeocoderHost.aggiungi(45.1, 7.7, "Piazza Castello", "Torino");
		// GeoPoint takes microdegrees, so 45100000 is 45.1 degrees.
		mappa.getController().animateTo(new GeoPoint(45100000, 7700000));
		// A press alone leaves the address unchanged; only the release looks up the map centre and
		// sets the departure coordinates.
		mappa.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(indirizzo, host.testo(R.id.testo_ricerca));
		mappa.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("Piazza Castello\nTorino", host.testo(R.id.campo_partenza));
		assertEquals(45.1, app.partenza_latitudine, 1e-6);

		// These coordinates have no geocoder entry, so the release shows the no-address text and
		// sets the departure latitude to 0.
		mappa.getController().animateTo(new GeoPoint(46000000, 8000000));
		mappa.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(host.stringa(R.string.campo_nessun_indirizzo_partenza), host.testo(R.id.testo_ricerca));
		assertEquals(0, app.partenza_latitudine, 0);

		// The current-position button recentres on the last fix, so the centre must be
		// Host.LATITUDINE times 1e6, truncated.
		host.clic(R.id.immagine_posizione_attuale);
		assertEquals((int) (Host.LATITUDINE * 1e6), mappa.getMapCenter().getLatitudeE6());
		assertEquals(indirizzo, host.testo(R.id.testo_ricerca));
	}

	@Test
	public void job5_opzioni_dataOraEMenuImpostanoCampiECodici() throws Exception {
		avvia(true);
		host.clic(R.id.immagine_opzioni);
		assertEquals(app.PAGINA_OPZIONI, app.Display_PaginaCorrente);

		// mese is zero-based and the field shows mese + 1. Day, month, hour and minute are each
		// padded to two digits.
		host.dataEOra(2027, 0, 5, 7, 5);
		assertEquals("05/01/2027", host.testo(R.id.campo_data));
		assertEquals("07:05", app.prenota_ora);

		// The menu item id becomes the stored code string, and the field shows that item's label;
		// id 3 gives "3 posti" and "3".
		scegli(R.id.campo_posti, 3);
		assertEquals("3 posti", host.testo(R.id.campo_posti));
		assertEquals("3", app.prenota_posti);
		scegli(R.id.campo_valigie, 2);
		assertEquals("2", app.prenota_valigie);
		ContextMenuBuilder bagagli = scegli(R.id.campo_bagaglio, 4);
		assertEquals("Sci", host.testo(R.id.campo_bagaglio));
		assertEquals("4", app.prenota_bagaglio);
		// Item 1 is left out of the bagagli menu, and of the payment menu below.
		assertNull(bagagli.findItem(1));
		ContextMenuBuilder pagamenti = scegli(R.id.campo_pagamento, 3);
		assertEquals("Carta di credito", host.testo(R.id.campo_pagamento));
		assertEquals("3", app.prenota_pagamento);
		assertNull(pagamenti.findItem(1));
		scegli(R.id.campo_disabili, 1);
		assertEquals("1", app.prenota_disabili);
		scegli(R.id.campo_animali, 1);
		assertEquals("Si", host.testo(R.id.campo_animali));
		assertEquals("1", app.prenota_animali);
	}

	@Test
	public void job6_partenzaManuale_impostaViaCivicoCitta() throws Exception {
		avvia(true);
		host.clic(R.id.immagine_opzioni);
		// On the options page, the departure field opens the manual address page.
		host.clic(R.id.campo_partenza);
		assertEquals(app.PAGINA_PARTENZA, app.Display_PaginaCorrente);
		((TextView) host.vista(R.id.campo_via)).setText("Via Po");
		((TextView) host.vista(R.id.campo_civico)).setText("10");
		((TextView) host.vista(R.id.campo_citta)).setText("Torino");
		host.clic(R.id.bottone_conferma_indirizzo);
		assertEquals(app.PAGINA_OPZIONI, app.Display_PaginaCorrente);
		// Street, number and city are joined with commas and no spaces. A typed address has no
		// coordinates, so partenza_latitudine stays 0.
		assertEquals("Via Po,10,Torino", app.prenota_partenza);
		assertEquals("Via Po,10,Torino", host.testo(R.id.campo_partenza));
		assertEquals(0, app.partenza_latitudine, 0);
	}

	@Test
	public void job7_prenotazione_riepilogoNumeroEFormAzzerato() throws Exception {
		avvia(true);
		((TextView) host.vista(R.id.campo_nome)).setText("Mario Rossi");
		host.clic(R.id.immagine_prenota);
		host.aspettaDialogo(host.stringa(R.string.prenotazione_richiesta));
		// The summary dialog must show the typed name and the geocoded departure before anything
		// is sent.
		assertTrue(host.messaggio().contains("Mario Rossi"));
		assertTrue(host.messaggio().contains("Via Roma 1"));
		host.premi(SI);
		// The first booking on a fresh service gets number 1, written after two spaces, and the
		// form resets the name to "-".
		host.aspettaDialogo(host.stringa(R.string.prenotazione_ok) + "  1");
		assertEquals("-", host.testo(R.id.campo_nome));
	}

	@Test
	public void job8_rispostaDelTaxi_siNoENessunTassista() throws Exception {
		avvia(true);
		// Two bookings, so that each answer is tied to its own booking. Yes to the first marks it
		// Confirmed with the driver's name, and no to the second leaves it waiting.
		int prima = prenota();
		int seconda = prenota();
		// The name and the minutes passed here appear in the dialog as "[name] sarà da lei tra N
		// minuti.".
		host.servizio.taxiAccetta(prima, "Mario", 5, Host.LATITUDINE, Host.LONGITUDINE);
		host.aspettaDialogo("[Mario] sarà da lei tra 5 minuti.");
		host.premi(SI);
		host.servizio.taxiAccetta(seconda, "Luigi", 3, Host.LATITUDINE, Host.LONGITUDINE);
		host.aspettaDialogo("[Luigi] sarà da lei tra 3 minuti.");
		host.premi(NO);
		assertEquals("Confermato", testo(riga(0), R.id.corsa_stato));
		assertEquals("Mario", testo(riga(0), R.id.corsa_nickname));
		assertEquals("In attesa", testo(riga(1), R.id.corsa_stato));

		// nessunTaxi on the booking that is still waiting raises the no-driver dialog.
		host.servizio.nessunTaxi(seconda);
		host.aspettaDialogo(host.stringa(R.string.prenotazione_nessun_tassista));
		host.premi(SI);

		host.servizio.taxiAccetta(seconda, "Luigi", 3, Host.LATITUDINE, Host.LONGITUDINE);
		host.aspettaDialogo("[Luigi]");
		// The network is dropped before the yes, so sending the acceptance fails and the app shows
		// prenotazione_nok.
		host.rete(ConnectivityManager.TYPE_WIFI, null);
		host.premi(SI);
		host.aspettaDialogo(host.stringa(R.string.prenotazione_nok));
	}

	@Test
	public void job9_elencoCorse_unaRigaPerPrenotazione() throws Exception {
		avvia(true);
		prenota();
		prenota();
		// riga(1) waits for two rows. The second row carries booking id 2, the geocoded departure
		// and the SIM number.
		View riga = riga(1);
		assertEquals(app.PAGINA_CORSE, app.Display_PaginaCorrente);
		assertEquals(2, ((ListView) host.vista(R.id.list_corse)).getAdapter().getCount());
		assertEquals("2", testo(riga, R.id.corsa_idprenotazione));
		assertEquals("Via Roma 1\n10121 Torino", testo(riga, R.id.corsa_partenza));
		assertEquals(Host.NUMERO, testo(riga, R.id.corsa_cellulare));
	}

	@Test
	public void job10_annullaPrenotazione_mostraIlMessaggioDelServizio() throws Exception {
		avvia(true);
		int numero = prenota();
		// The cancel button lives inside the row. The service's reply, carrying the booking
		// number, becomes the message under annulla_titolo, and the reloaded row reads Annullato.
		riga(0).findViewById(R.id.bottone_annulla).performClick();
		host.aspettaDialogo(host.stringa(R.string.annulla_domanda));
		host.premi(SI);
		host.aspettaDialogo("Prenotazione " + numero + " annullata.");
		assertEquals(host.stringa(R.string.annulla_titolo), shadowOf(host.dialogo()).getTitle().toString());
		host.premi(SI);
		assertEquals("Annullato", testo(riga(0), R.id.corsa_stato));
	}

	@Test
	public void job11_seguiIlTaxi_marcatorePopupAggiornamentoEFine() throws Exception {
		avvia(true);
		int numero = prenota();
		// Tracking a booking that is not yet confirmed only shows tracker_non_confermato.
		riga(0).findViewById(R.id.bottone_tracker).performClick();
		host.aspettaDialogo(host.stringa(R.string.tracker_non_confermato));
		host.premi(SI);

		// The taxi stands 0.009 degrees of latitude north of the fix. At about 111 km a degree
		// that is 1.0 km, which the dialog shows with one decimal.
		host.servizio.taxiAccetta(numero, "Mario", 5, Host.LATITUDINE + 0.009, Host.LONGITUDINE);
		host.aspettaDialogo("[Mario]");
		host.premi(SI);
		riga(0).findViewById(R.id.bottone_tracker).performClick();
		host.aspettaDialogo(host.stringa(R.string.tracker_distanza) + " 1.0 " + host.stringa(R.string.tracker_km));
		host.premi(SI);

		MapView mappa = host.vista(R.id.map_gps);
		// Confirming starts tracking on the main page. The bottom bar, list and options icons are
		// hidden, the book icon becomes the end icon and the first overlay is the app's
		// MapOverlay. The map centres on the taxi, and a popup shows its name and distance.
		assertEquals(app.PAGINA_PRINCIPALE, app.Display_PaginaCorrente);
		assertTrue(app.TrackingTassista);
		assertEquals(View.INVISIBLE, host.vista(R.id.LinearLayout21).getVisibility());
		assertEquals(View.INVISIBLE, host.vista(R.id.immagine_lista).getVisibility());
		assertEquals(View.INVISIBLE, host.vista(R.id.immagine_opzioni).getVisibility());
		assertEquals(R.drawable.immagine_fine, shadowOf(((ImageView) host.vista(R.id.immagine_prenota)).getDrawable()).getCreatedFromResId());
		assertTrue(mappa.getOverlays().get(0) instanceof SmartPassenger.MapOverlay);
		assertEquals((int) ((Host.LATITUDINE + 0.009) * 1e6), mappa.getMapCenter().getLatitudeE6());
		assertEquals("Mario", testo(mappa, R.id.mappa_nome));
		assertEquals("1.0 km", testo(mappa, R.id.mappa_distanza));

		// At 0.018 degrees north the distance reads 2.0 km. The 10 s of looper time let the
		// periodic position fetch start, and aspetta waits for its background reply.
		host.servizio.taxiPosizione(numero, Host.LATITUDINE + 0.018, Host.LONGITUDINE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		host.aspetta(() -> testo(mappa, R.id.mappa_distanza).equals("2.0 km"));

		// The end icon stops tracking, brings the bar back and removes the popup from the map.
		host.clic(R.id.immagine_prenota);
		assertFalse(app.TrackingTassista);
		assertEquals(View.VISIBLE, host.vista(R.id.LinearLayout21).getVisibility());
		assertEquals(0, mappa.getChildCount());
	}

	@Test
	public void job12_menuInfo_mostraLeInformazioni() throws Exception {
		avvia(true);
		// Menu items are chosen by title, so these strings must match the titles the app gives its
		// menu.
		host.menu("Info...");
		host.aspettaDialogo(host.stringa(R.string.app_nome) + " " + host.stringa(R.string.app_num_versione));
		assertEquals(host.stringa(R.string.app_info), shadowOf(host.dialogo()).getTitle().toString());
	}

	@Test
	public void job13_aggiorna_versioneUltimaOppureScaricaEInstalla() throws Exception {
		avvia(true);
		host.menu("Aggiorna");
		// The service first reports the app's own version, so the app answers that it is up to
		// date.
		host.aspettaDialogo(host.stringa(R.string.versione_ok));
		host.premi(SI);

		byte[] pacchetto = "pacchetto 1.1".getBytes("UTF-8");
		// Serves a newer version with a small byte package. Confirming downloads it through
		// TaskDownloadFile into download/SmartPassenger1.1.apk on external storage, then starts a
		// VIEW intent with the package-archive type.
		host.servizio.setVersioneCorrente("1.1", pacchetto);
		host.menu("Aggiorna");
		host.aspettaDialogo(host.stringa(R.string.versione_nuova) + " 1.1");
		host.premi(SI);
		// The download runs on a background thread. aspetta keeps the looper running until
		// onPostExecute has started the installer.
		host.aspetta(() -> shadowOf(host.application).peekNextStartedActivity() != null);
		Intent installa = shadowOf(host.application).getNextStartedActivity();
		File scaricato = new File(Environment.getExternalStorageDirectory(), "download/SmartPassenger1.1.apk");
		assertEquals(Intent.ACTION_VIEW, installa.getAction());
		assertEquals("application/vnd.android.package-archive", installa.getType());
		assertEquals(scaricato.getPath(), installa.getData().getPath());
		// The file must hold exactly the served bytes. The progress ends at 100 because a content
		// length was sent, and the dialog is already dismissed.
		assertTrue(Arrays.equals(pacchetto, Files.readAllBytes(scaricato.toPath())));
		assertEquals(100, app.mProgressDialog.getProgress());
		assertFalse(app.mProgressDialog.isShowing());
	}

	@Test
	public void job14_esci_domandaFermaIServiziEChiudeIlProcesso() throws Exception {
		avvia(true);
		// Back on the main page asks the closing question, and no leaves the process alive.
		app.onBackPressed();
		host.aspettaDialogo(host.stringa(R.string.app_chiusura));
		host.premi(NO);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		host.menu("Esci");
		host.aspettaDialogo(host.stringa(R.string.app_chiusura));
		// Yes stops ServiceGPS and then ServiceAvvisi, in that order, and then kills the process.
		host.premi(SI);
		assertEquals(ServiceGPS.class.getName(), shadowOf(host.application).getNextStoppedService().getComponent().getClassName());
		assertEquals(ServiceAvvisi.class.getName(), shadowOf(host.application).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Stopped services are not destroyed by Robolectric, so they are destroyed here. After
		// that no location or GPS listener may remain, a network drop no longer changes
		// Stato_NETWORK, and 3 s of timer bring no configuration fetch.
		for (ServiceController<?> servizio : host.servizi.values()) servizio.destroy();
		assertTrue(shadowOf(host.location).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(host.location).getGpsStatusListeners().isEmpty());
		host.rete(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(1, app.Stato_NETWORK);
		app.TuttoRecuperato = false;
		app.ConfigurazioneRecuperata = false;
		host.attendi(3);
		assertFalse(app.ConfigurazioneRecuperata);
	}

	@Test
	public void job15_indietro_tornaAllaPaginaPrecedente() throws Exception {
		// Back goes from the address page to options and then to main. From the bookings list it
		// returns to main without the closing dialog.
		avvia(true);
		host.clic(R.id.immagine_opzioni);
		host.clic(R.id.campo_partenza);
		app.onBackPressed();
		assertEquals(app.PAGINA_OPZIONI, app.Display_PaginaCorrente);
		app.onBackPressed();
		assertEquals(app.PAGINA_PRINCIPALE, app.Display_PaginaCorrente);
		host.clic(R.id.immagine_lista);
		app.onBackPressed();
		assertEquals(app.PAGINA_PRINCIPALE, app.Display_PaginaCorrente);
		assertNull(host.dialogo());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void job16_schermoGrande_barreGrandiETestiPiuGrandi() throws Exception {
		avvia(true);
		assertEquals(app.RISOLUZIONE_GRANDE, app.Display_RisoluzioneSchermo);
		assertEquals(View.VISIBLE, host.vista(R.id.LinearLayout24).getVisibility());
		assertEquals(View.INVISIBLE, host.vista(R.id.LinearLayout23).getVisibility());
		assertEquals(View.VISIBLE, host.vista(R.id.LinearLayout25).getVisibility());
		assertEquals(View.INVISIBLE, host.vista(R.id.LinearLayout21).getVisibility());
		assertEquals(R.drawable.immagine_splash_grande, shadowOf(((ImageView) host.vista(R.id.immagine_splash)).getDrawable()).getCreatedFromResId());
		assertEquals(80, ((TextView) host.vista(R.id.testo_nomeapp)).getTextSize(), 0);
		assertEquals(30, ((TextView) host.vista(R.id.campo_nome)).getTextSize(), 0);
		prenota();
		assertEquals(20, ((TextView) riga(0).findViewById(R.id.corsa_data)).getTextSize(), 0);
	}

	@Test
	public void job17_statoReteEGps() throws Exception {
		avvia(true);
		// MOBILE and WIFI count as connected (1); ETHERNET and no network count as 0.
		host.rete(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		assertEquals(1, app.Stato_NETWORK);
		host.rete(ConnectivityManager.TYPE_ETHERNET, "ETHERNET");
		assertEquals(0, app.Stato_NETWORK);
		host.rete(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(0, app.Stato_NETWORK);
		// With the network down and both flags cleared, 5 s of timer fetch nothing; once WIFI is
		// back, the fetch finishes.
		app.ConfigurazioneRecuperata = false;
		app.TuttoRecuperato = false;
		host.attendi(5);
		assertFalse(app.ConfigurazioneRecuperata);
		host.rete(ConnectivityManager.TYPE_WIFI, "WIFI");
		assertEquals(1, app.Stato_NETWORK);
		host.aspetta(() -> app.TuttoRecuperato);

		// The app's GPS status listener is driven by hand. STARTED means waiting, FIRST_FIX and
		// SATELLITE_STATUS mean active, and STOPPED means not active.
		GpsStatus.Listener gps = shadowOf(host.location).getGpsStatusListeners().get(0);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
		assertEquals(app.GPS_ATTESA, app.Stato_GPS);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		assertEquals(app.GPS_ATTIVO, app.Stato_GPS);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
		assertEquals(app.GPS_NON_ATTIVO, app.Stato_GPS);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertEquals(app.GPS_ATTIVO, app.Stato_GPS);
		// After 61 s of looper time since the earlier events, the same satellite status event
		// gives GPS_NON_ATTIVO instead of GPS_ATTIVO.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertEquals(app.GPS_NON_ATTIVO, app.Stato_GPS);
	}
}
