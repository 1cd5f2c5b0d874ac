// Stand-in for the taxi company's SOAP web service (GalsatorRadioTaxiWs), used by SmartPassenger.
// State is kept in memory only; it serves on 127.0.0.1. Its operations are those that the app's Task* classes and ServiceAvvisi call.
package radiotaxi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class RadioTaxiService {
	private static final String NS = "http://GalsatorRadioTaxiWs/";
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String PATH_WS = "/RadioTaxi/RadioTaxiService.asmx";
	private static final String PATH_APK = "/RadioTaxi/Apk/";
	private static final String[][] BAGAGLI = { { "1", "-" }, { "3", "Bici" }, { "4", "Sci" }, { "5", "Carrozzina" }, { "6", "Animale" }, { "7", "Nessuno" } };
	private static final String[][] PAGAMENTI = { { "1", "-" }, { "2", "Contanti" }, { "3", "Carta di credito" }, { "4", "Buono" } };

	private static class Dispositivo {
		String SimGPS = "", UltimoCodice, NumeroCodice;
		boolean Attivato = false;
		final ArrayDeque<String> Messaggi = new ArrayDeque<>();
	}

	private static class Prenotazione {
		int IdPrenotazione;
		String Imei, Data, Partenza, Arrivo, Stato = "In attesa";
		String NomeTaxi, Nickname = "-";
		double Latitudine, Longitudine;
		Double TaxiLat, TaxiLon;
	}

	private final HttpServer server;
	private final Map<String, Dispositivo> dispositivi = new HashMap<>();
	private final Map<Integer, Prenotazione> prenotazioni = new LinkedHashMap<>();
	private final Map<String, byte[]> fileApk = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int ultimaPrenotazione = 0;
	private String versioneCorrente = "1.0";

	public RadioTaxiService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH_WS, this::gestisciSoap);
		server.createContext(PATH_APK, this::gestisciApk);
	}

	public void start() { server.start(); }
	public void stop() { server.stop(0); }
	public int getPort() { return server.getAddress().getPort(); }
	public String getUrl() { return "http://127.0.0.1:" + getPort() + PATH_WS + "?WSDL"; }
	public String getUrlApk() { return "http://127.0.0.1:" + getPort() + PATH_APK; }

	public static void main(String[] args) throws IOException {
		RadioTaxiService s = new RadioTaxiService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println(s.getUrl());
	}

	// ---------------------------------------------------------------- state (also called by tests)

	public synchronized void setVersioneCorrente(String v, byte[] file) {
		versioneCorrente = v;
		if (file != null) fileApk.put("SmartPassenger" + v + ".txt", file.clone());
	}

	public synchronized String codiceInviato(String imei) {
		Dispositivo d = dispositivi.get(imei);
		return d == null ? null : d.UltimoCodice;
	}

	public synchronized void attiva(String imei, String numero) {
		Dispositivo d = dispositivo(imei);
		d.SimGPS = numero;
		d.Attivato = true;
	}

	public synchronized void taxiAccetta(int idPrenotazione, String nome, int minuti, double lat, double lon) {
		Prenotazione p = prenotazioneNota(idPrenotazione);
		p.NomeTaxi = nome;
		p.TaxiLat = lat;
		p.TaxiLon = lon;
		dispositivo(p.Imei).Messaggi.add(idPrenotazione + "*" + minuti + "*" + nome);
	}

	/** The taxi side: the position that the taxi of a booking reports. */
	public synchronized void taxiPosizione(int idPrenotazione, double lat, double lon) {
		Prenotazione p = prenotazioneNota(idPrenotazione);
		p.TaxiLat = lat;
		p.TaxiLon = lon;
	}

	public synchronized void nessunTaxi(int idPrenotazione) {
		dispositivo(prenotazioneNota(idPrenotazione).Imei).Messaggi.add("ND*0*-");
	}

	private Prenotazione prenotazioneNota(int id) {
		Prenotazione p = prenotazioni.get(id);
		if (p == null) throw new IllegalArgumentException("Prenotazione " + id + " sconosciuta");
		return p;
	}

	private Dispositivo dispositivo(String imei) {
		return dispositivi.computeIfAbsent(imei, k -> new Dispositivo());
	}

	private synchronized byte[] fileApk(String nome) { return fileApk.get(nome); }

	// ---------------------------------------------------------------- operations

	private synchronized String esegui(String op, Map<String, String> p) {
		switch (op) {
		case "RecuperaConfigurazionePassenger": {
			String imei = par(p, "Imei");
			if (imei.startsWith("17*")) imei = imei.substring(3);
			Dispositivo d = dispositivo(imei);
			return escape("1*" + d.SimGPS + "*" + (d.Attivato ? 1 : 0) + "*1000");
		}
		case "RichiestaInvioSms": {
			String numero = par(p, "SimGPS").trim();
			if (numero.isEmpty()) return "NOK";
			Dispositivo d = dispositivo(par(p, "Imei"));
			d.UltimoCodice = String.format("%05d", random.nextInt(100000));
			d.NumeroCodice = numero;
			System.out.println("SMS to " + numero + ": " + d.UltimoCodice);
			return "OK";
		}
		case "AggiornaCodiceAttivazione": {
			Dispositivo d = dispositivi.get(par(p, "Imei"));
			String codice = par(p, "CodiceAttivazione").trim();
			if (d == null || d.UltimoCodice == null || !d.UltimoCodice.equals(codice)) return "NOK";
			d.SimGPS = d.NumeroCodice;
			d.Attivato = true;
			return "OK";
		}
		case "RecuperaElencoBagagliPassenger":
			return elenco(BAGAGLI, "Bagaglio", "IdBagaglio");
		case "RecuperaElencoPagamentiPassenger":
			return elenco(PAGAMENTI, "Pagamento", "IdPagamento");
		case "PrenotazionePassenger": {
			String imei = par(p, "Imei");
			Dispositivo d = dispositivi.get(imei);
			String partenza = par(p, "Partenza").trim();
			if (d == null || !d.Attivato || partenza.isEmpty()) return "0";
			Prenotazione pr = new Prenotazione();
			pr.IdPrenotazione = ++ultimaPrenotazione;
			pr.Imei = imei;
			pr.Data = par(p, "DataPrenotazione") + " " + par(p, "OraPrenotazione");
			pr.Partenza = partenza;
			pr.Arrivo = par(p, "Arrivo");
			pr.Latitudine = numero(p.get("Latitudine"));
			pr.Longitudine = numero(p.get("Longitudine"));
			prenotazioni.put(pr.IdPrenotazione, pr);
			return Integer.toString(pr.IdPrenotazione);
		}
		case "RecuperaMessaggioPassegner": {
			Dispositivo d = dispositivi.get(par(p, "Imei"));
			String m = d == null ? null : d.Messaggi.poll();
			return escape(m == null ? "N*N*N" : m);
		}
		case "ConfermaPrenotazionePassenger": {
			Prenotazione pr = prenotazioni.get(intero(p.get("IdPrenotazione")));
			String stato = par(p, "Stato");
			if (pr != null && "PASSENGER_OK".equals(stato)) {
				pr.Stato = "Confermato";
				pr.Nickname = pr.NomeTaxi == null ? "-" : pr.NomeTaxi;
			} else if (pr != null && "WAIT_NOK".equals(stato)) {
				pr.Stato = "In attesa";
				pr.Nickname = "-";
				pr.NomeTaxi = null;
				pr.TaxiLat = pr.TaxiLon = null;
			}
			return "OK";
		}
		case "RecuperaElencoCorsePassenger": {
			String imei = par(p, "Imei");
			Dispositivo d = dispositivi.get(imei);
			StringBuilder sb = new StringBuilder();
			for (Prenotazione pr : prenotazioni.values()) {
				if (!pr.Imei.equals(imei)) continue;
				sb.append("<Corsa>");
				campo(sb, "IdPrenotazione", Integer.toString(pr.IdPrenotazione));
				campo(sb, "Data", pr.Data);
				campo(sb, "Partenza", pr.Partenza);
				campo(sb, "Arrivo", pr.Arrivo);
				campo(sb, "Stato", pr.Stato);
				campo(sb, "Nickname", pr.Nickname);
				campo(sb, "Cellulare", d == null ? "" : d.SimGPS);
				sb.append("</Corsa>");
			}
			return sb.toString();
		}
		case "AnnullaPrenotazione": {
			String id = par(p, "IdPrenotazione").trim();
			Prenotazione pr = prenotazioni.get(intero(id));
			if (pr == null) return escape("Prenotazione " + id + " non trovata.");
			pr.Stato = "Annullato";
			return escape("Prenotazione " + id + " annullata.");
		}
		case "RecuperaCoordinatePassenger": {
			Prenotazione pr = prenotazioni.get(intero(p.get("IdPrenotazione")));
			if (pr == null || !pr.Imei.equals(par(p, "Imei")) || !"Confermato".equals(pr.Stato) || pr.TaxiLat == null)
				return "N*0*0*0";
			double km = distanzaKm(pr.Latitudine, pr.Longitudine, pr.TaxiLat, pr.TaxiLon);
			return escape("S*" + pr.TaxiLat + "*" + pr.TaxiLon + "*" + String.format(Locale.ROOT, "%.1f", km));
		}
		case "VerificaVersionePassenger":
			return escape(versioneCorrente.equals(par(p, "VersioneAttuale").trim()) ? "N" : versioneCorrente);
		case "VerificaConnessione":
			return "OK";
		default:
			return null;
		}
	}

	private static String elenco(String[][] dati, String elemento, String campoId) {
		StringBuilder sb = new StringBuilder();
		for (String[] r : dati) {
			sb.append('<').append(elemento).append('>');
			campo(sb, campoId, r[0]);
			campo(sb, "Descrizione", r[1]);
			sb.append("</").append(elemento).append('>');
		}
		return sb.toString();
	}

	private static void campo(StringBuilder sb, String nome, String valore) {
		sb.append('<').append(nome).append('>').append(escape(valore)).append("</").append(nome).append('>');
	}

	private static double distanzaKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String par(Map<String, String> p, String nome) {
		String v = p.get(nome);
		return v == null ? "" : v;
	}

	private static double numero(String s) {
		try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (Exception e) { return 0; }
	}

	private static int intero(String s) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
	}

	private static String escape(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	// ---------------------------------------------------------------- HTTP

	private void gestisciSoap(HttpExchange ex) throws IOException {
		try {
			String op;
			Map<String, String> parametri = new HashMap<>();
			try {
				Element richiesta = leggiRichiesta(ex.getRequestBody());
				op = richiesta.getLocalName();
				for (Node n = richiesta.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element) parametri.put(n.getLocalName(), n.getTextContent());
			} catch (Exception e) {
				fault(ex, "soap:Client", "Richiesta non valida: " + e.getMessage());
				return;
			}
			String risultato = esegui(op, parametri);
			if (risultato == null) {
				fault(ex, "soap:Client", "Operazione sconosciuta: " + op);
				return;
			}
			invia(ex, 200, "text/xml; charset=utf-8", busta("<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + risultato
					+ "</" + op + "Result></" + op + "Response>"));
		} catch (RuntimeException e) {
			fault(ex, "soap:Server", String.valueOf(e.getMessage()));
		}
	}

	private void gestisciApk(HttpExchange ex) throws IOException {
		String nome = ex.getRequestURI().getPath().substring(PATH_APK.length());
		byte[] dati = "GET".equalsIgnoreCase(ex.getRequestMethod()) ? fileApk(nome) : null;
		if (dati == null) invia(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
		else invia(ex, 200, "application/octet-stream", dati);
	}

	// The first element child of soap:Body: the operation, its element children the parameters.
	private static Element leggiRichiesta(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new DefaultHandler());
		Document doc = b.parse(new ByteArrayInputStream(in.readAllBytes()));
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "Body".equals(n.getLocalName()))
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
					if (c instanceof Element) return (Element) c;
		throw new IllegalArgumentException("nessuna operazione nel Body");
	}

	private static void fault(HttpExchange ex, String codice, String messaggio) throws IOException {
		invia(ex, 500, "text/xml; charset=utf-8", busta("<soap:Fault><faultcode>" + codice + "</faultcode><faultstring>"
				+ escape(messaggio) + "</faultstring></soap:Fault>"));
	}

	private static byte[] busta(String contenuto) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>" + contenuto
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static void invia(HttpExchange ex, int codice, String tipo, byte[] dati) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codice, dati.length == 0 ? -1 : dati.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(dati);
		}
	}
}
