/*
 * Starts the app once on a device that is not activated but has a known position. It prints the
 * service URL, the current page and the two login labels beside the strings expected for them,
 * then saves the drawn screen as a PNG and stops the service.
 */
package it.galsator.smartpassenger;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): Robolectric hosts the app as a new device, with the service stand-in, and
 * shows the page that start-up reaches, with a screenshot in target/avvio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {
	@Test
	public void avvia() throws Exception {
		Host host = new Host(false, true);
		System.out.println("SmartPassenger su " + host.servizio.getUrl());
		System.out.println("Pagina " + host.app.Display_PaginaCorrente + ": " + ((TextView) host.vista(R.id.TextView4_cellulare)).getText()
				+ " [" + host.stringa(R.string.login_sms) + "] " + ((TextView) host.vista(R.id.TextView4_codice)).getText() + " [" + host.stringa(R.string.login_conferma) + "]");
		host.screenshot(new File("target/avvio.png"));
		System.out.println("Schermata: target/avvio.png");
		host.chiudi();
	}
}
