/*
 * Checks the branches behind the jobs, each test starting its own Host and stopping the service
 * afterwards. The cases are retries of the start-up fetch, a start without activation, and the
 * first fix when no position was known. Then come date padding, failed bookings, short or late
 * coordinate replies, a failed update download and the reuse of list rows.
 */
package it.galsator.smartpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RegoleTest {
	private static final int SI = AlertDialog.BUTTON_POSITIVE;
	private Host host;
	private SmartPassenger app;

	private void avvia(boolean attivato, boolean posizioneNota) throws Exception {
		host = new Host(attivato, posizioneNota);
		app = host.app;
	}

	@After
	public void chiudi() {
		if (host != null) host.chiudi();
	}

	@Test
	public void avvio_recuperoFallito_vieneRipetutoFinoAlServizio() throws Exception {
		avvia(true, true);
		// With CFG_URL on a path the service does not answer, every fetch fails, and 3 s of timer
		// leave the flags and CFG_SimGPS as they were. Restoring the URL lets the retry finish.
		app.CFG_URL = host.servizio.getUrlApk() + "Nessuno.asmx";
		app.TuttoRecuperato = false;
		app.ConfigurazioneRecuperata = false;
		app.CFG_SimGPS = "";
		host.attendi(3);
		assertFalse(app.ConfigurazioneRecuperata);
		assertEquals("", app.CFG_SimGPS);
		app.CFG_URL = host.servizio.getUrl();
		host.aspetta(() -> app.TuttoRecuperato);
		assertEquals(Host.NUMERO, app.CFG_SimGPS);

		// The same check with only the bags flag cleared: the bags list is fetched again, and
		// TuttoRecuperato waits for it.
		app.CFG_URL = host.servizio.getUrlApk() + "Nessuno.asmx";
		app.TuttoRecuperato = false;
		app.BagagliRecuperati = false;
		host.attendi(3);
		assertFalse(app.BagagliRecuperati);
		assertFalse(app.TuttoRecuperato);
		app.CFG_URL = host.servizio.getUrl();
		host.aspetta(() -> app.TuttoRecuperato && app.BagagliRecuperati);
	}

	@Test
	public void avvio_dispositivoNonAttivato_siFermaAllaLogin() throws Exception {
		avvia(false, true);
		// Going back to the splash on a device that is not activated leads to login again, with no
		// lists fetched.
		app.MostraPagina(app.PAGINA_SPLASH);
		host.attendi(3);
		assertEquals(app.PAGINA_LOGIN, app.Display_PaginaCorrente);
		assertFalse(app.BagagliRecuperati);
		assertFalse(app.TuttoRecuperato);
	}

	@Test
	public void nessunaPosizioneNota_soloIlPrimoFixDopoLAvvioMuoveLaMappa() throws Exception {
		avvia(true, false);
		assertEquals(host.stringa(R.string.testo_ricerca), ((TextView) host.vista(R.id.testo_ricerca)).getText().toString());
		// With no last known fix, the first simulated fix sets the address. A second fix elsewhere
		// updates ServiceGPS's location but does not move the map.
		shadowOf(host.location).simulateLocation(Host.posizione(Host.LATITUDINE, Host.LONGITUDINE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Via Roma 1\n10121 Torino", ((TextView) host.vista(R.id.testo_ricerca)).getText().toString());
		shadowOf(host.location).simulateLocation(Host.posizione(46, 8));
		shadowOf(Looper.getMainLooper()).idle();
		MapView mappa = host.vista(R.id.map_gps);
		assertEquals((int) (Host.LATITUDINE * 1e6), mappa.getMapCenter().getLatitudeE6());
		assertEquals(46, ServiceGPS.GetLocation().getLatitude(), 0);
	}

	@Test
	public void dataEOra_dueCifreSenzaZeroIniziale() throws Exception {
		avvia(true, true);
		// Day and month already have two digits, so no zero is added, and the month shown is mese
		// + 1.
		host.dataEOra(2027, 10, 15, 14, 30);
		assertEquals("15/11/2027", app.prenota_data);
		assertEquals("14:30", ((TextView) host.vista(R.id.campo_ora)).getText().toString());
	}

	@Test
	public void prenotazione_senzaPartenzaOServizioIrraggiungibile_mostraNok() throws Exception {
		avvia(true, false);
		// With no position the departure is empty and booking ends in prenotazione_nok. With a
		// typed departure but an unreachable port it fails the same way, and the book icon is
		// enabled again.
		host.clic(R.id.immagine_prenota);
		host.premi(SI);
		host.aspettaDialogo(host.stringa(R.string.prenotazione_nok));
		host.premi(SI);

		app.prenota_partenza = "Via Po,10,Torino";
		app.CFG_URL = "http://127.0.0.1:1/RadioTaxi/RadioTaxiService.asmx?WSDL";
		host.clic(R.id.immagine_prenota);
		host.premi(SI);
		host.aspettaDialogo(host.stringa(R.string.prenotazione_nok));
		assertTrue(host.vista(R.id.immagine_prenota).isEnabled());
	}

	@Test
	public void coordinate_rispostaN_fuoriTempo_rispostaCorta_nessunDialogo() throws Exception {
		avvia(true, true);
		// A reply starting with S but too short shows nothing. A reply starting with N shows
		// tracker_fuori_tempo, and tracking stays off.
		new TaskRecuperaCoordinate().onPostExecute("S*45.1*7.7");
		assertNull(host.dialogo());
		new TaskRecuperaCoordinate().onPostExecute("N*0*0*0");
		host.aspettaDialogo(host.stringa(R.string.tracker_fuori_tempo));
		assertFalse(app.TrackingTassista);
	}

	@Test
	public void aggiornamento_fileMancante_nessunInstallatore() throws Exception {
		avvia(true, true);
		// A new version with no package: the download fails, the progress dialog still closes, no
		// installer starts and no non-empty file is left behind.
		host.servizio.setVersioneCorrente("1.2", null);
		host.menu("Aggiorna");
		host.aspettaDialogo(host.stringa(R.string.versione_nuova) + " 1.2");
		host.premi(SI);
		host.aspetta(() -> app.mProgressDialog != null && !app.mProgressDialog.isShowing());
		assertNull(shadowOf(host.application).getNextStartedActivity());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "download/SmartPassenger1.2.apk").length() > 0);
	}

	@Test
	public void elencoCorse_rigaRiusata_mostraEAnnullaLaNuovaPrenotazione() throws Exception {
		avvia(true, true);
		// Two bookings are set directly. getView for row 1, given row 0's view, must return that
		// same view filled with row 1's data. Its cancel button must then act on booking 8, which
		// the service does not know.
		app.ElencoCorse = new GestioneCorse[] { new GestioneCorse("7", "01/01/2027 10:00", "A", "B", "In attesa", "-", Host.NUMERO),
				new GestioneCorse("8", "02/01/2027 11:00", "C", "D", "Confermato", "Mario", Host.NUMERO) };
		app.AggiornaElencoCorse();
		ListAdapter corse = app.list_corse.getAdapter();
		View riga = corse.getView(0, null, app.list_corse);
		assertSame(riga, corse.getView(1, riga, app.list_corse));
		assertEquals("Mario", ((TextView) riga.findViewById(R.id.corsa_nickname)).getText().toString());
		riga.findViewById(R.id.bottone_annulla).performClick();
		host.premi(SI);
		host.aspettaDialogo("Prenotazione 8 non trovata.");
	}
}
