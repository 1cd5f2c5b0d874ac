/*
 * Runs a passenger taxi-booking client from one map activity whose pages are the children of a
 * single ViewFlipper. onCreate binds every widget, starts the GPS and notice services with this
 * instance as their callback target, and schedules a runnable every 10 seconds. Background tasks
 * and services report back through public methods such as GestioneURL, CompletaPrenotazione,
 * TaxiInIngresso and AggiornaCoordinate, which update shared fields and open dialogs. The booking
 * lives in the prenota_* fields, which pickers, context menus and reverse geocoding fill and
 * AzzeraPrenotazione resets. Driver tracking is a flag-driven mode: the timer polls coordinates,
 * and an overlay and popup follow the taxi.
 */
package it.galsator.smartpassenger;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Keeps all UI and booking state in instance fields shared by listeners, dialogs and callback
 * methods. Most methods wrap their body in try/catch, so an exception ends only the current method
 * and is logged or ignored. The public fields and methods are what the services and asynchronous
 * tasks started from here use.
 */
public class SmartPassenger extends MapActivity
{
	/************************************************************************************************************
	********************************************* VARIABILI GLOBALI *********************************************
	************************************************************************************************************/
	//PER IL WEBSERVICE
	public   final String CFG_PREFISSO_IMEI							= "17*";
	/**
	 * Primary host. GestioneURL writes it back into CFG_Server_Attivo after a success or after a
	 * first failure.
	 */
	public   final String CFG_SERVER_PRIMARIO						= "203.0.113.10";
	public   final String CFG_SERVER_SECONDARIO						= "";
	/**
	 * Web-service address used for calls. GestioneURL rebuilds it, together with CFG_URL_APK, from
	 * CFG_Server_Attivo every time it runs.
	 */
	public   String CFG_URL											= "http://203.0.113.10/RadioTaxi/RadioTaxiService.asmx?WSDL";
	public   String CFG_URL_APK										= "http://203.0.113.10/RadioTaxi/Apk/";
	public   String CFG_URL_TEST									= "http://203.0.113.10/RadioTaxi/RadioTaxiService.asmx?WSDL";
	public   final String NAMESPACE									= "http://GalsatorRadioTaxiWs/";
	public   String CFG_Server_Attivo								= "203.0.113.10";
	/**
	 * Counts consecutive failed checks reported to GestioneURL. An "OK" resets it to 0, and
	 * reaching 2 clears the active server.
	 */
	public   Integer CFG_Server_Counter								= 0;
	/**
	 * Set to true by the first "OK" passed to GestioneURL. No method in this class sets it back to
	 * false.
	 */
	public   boolean CFG_Connessione_Avvisi							= false;
	
	//PER LA GESTIONE DELLO STATO DEL GPS
	public final int GPS_NON_ATTIVO 								= 0;
	public final int GPS_ATTESA 									= 1;
	public final int GPS_ATTIVO 									= 2;
	/**
	 * The timer runnable compares Stato_NETWORK with NETWORK_ATTIVO before it polls driver
	 * coordinates.
	 */
	public final int NETWORK_NON_ATTIVO 							= 0;
	public final int NETWORK_ATTIVO 								= 1;
	public final int URL_NON_ATTIVO 								= 0;
	public final int URL_ATTIVO 									= 1;
	
	//PER LA GESTIONE DELLE PAGINE
	public final int PAGINA_SPLASH 									= 0;
	/**
	 * These values are child indexes of flipper_generale. MostraPagina advances the flipper until
	 * getDisplayedChild equals one of them, so the values must match the child order in the
	 * layout.
	 */
	public final int PAGINA_PRINCIPALE 								= 1;
	public final int PAGINA_OPZIONI 								= 2;
	public final int PAGINA_LOGIN 									= 3;
	public final int PAGINA_CORSE 									= 4;
	public final int PAGINA_PARTENZA 								= 5;
	
	//PER LA GESTIONE DEL RADAR
	public final int RADAR_FERMO 									= 0;
	public final int RADAR_POSIZIONE 								= 1;
	public final int RADAR_MOVIMENTO 								= 2;
	
	//PER LA GESTIONE DELLA RISOLUZIONE SCHERMO
	public final int RISOLUZIONE_PICCOLA							= 1;
	/**
	 * Screen classes are chosen in onCreate from the rounded-up diagonal in inches. Only
	 * RISOLUZIONE_GRANDE makes GestioneRisoluzioneSchermo switch to the large layouts and text
	 * sizes.
	 */
	public final int RISOLUZIONE_MEDIA								= 2;
	public final int RISOLUZIONE_GRANDE								= 3;
	
	//PER LA GESTIONE DEL CONTEXT MENU
	public final int GRUPPO_MENU_DATA								= 1;
	/**
	 * GRUPPO_MENU_DATA and GRUPPO_MENU_ORA double as the dialog ids passed to showDialog and
	 * matched in onCreateDialog. The others are context-menu group ids that onContextItemSelected
	 * uses to tell which field a chosen item belongs to.
	 */
	public final int GRUPPO_MENU_ORA								= 2;
	public final int GRUPPO_MENU_POSTI								= 3;
	public final int GRUPPO_MENU_VALIGIE							= 4;
	public final int GRUPPO_MENU_BAGAGLIO							= 5;
	public final int GRUPPO_MENU_PAGAMENTO							= 6;
	public final int GRUPPO_MENU_DISABILI							= 7;
	public final int GRUPPO_MENU_ANIMALI							= 8;
	public final int GRUPPO_MENU_SMS								= 9;
	public final int GRUPPO_MENU_CONFERMA							= 10;
	
	//PER IL CONTROLLO DEL TIMER
	public final int TIMER_TRACKER									= 10000;
	
	//GENERALI
	public static SmartPassenger MainActivity;
	/**
	 * Filled from resources in onCreate.
	 */
	public  String CFG_Versione										= "";
	/**
	 * Read from TelephonyManager in onCreate.
	 */
	public  String CFG_Imei											= "";
	/**
	 * Phone number shown in the booking form and in the confirmation summary. This class only
	 * reads it.
	 */
	public  String CFG_SimGPS										= "";
	/**
	 * Non-null only once the matching service has been started, and onDestroy and the exit dialog
	 * stop a service only in that case. The null check in onCreate keeps a second start from this
	 * instance from happening.
	 */
	private Intent ServizioGPS;
	private Intent ServizioAvvisi;
	private Resources Risorse;
	private TextView testo_nomeapp;
	private TextView testo_versione;
	private TextView testo_informazioni;
	private TextView testo_caricamento;
	private TextView testo_4_codice;
	private TextView testo_4_cellulare;
	
	//PER LA GESTIONE DELLA PRENOTAZIONE
	public  String prenota_nome 									= "";
	/**
	 * Built by AggiornaDataSelezionata as day/month/year with two-digit day and month.
	 */
	public  String prenota_data 									= "";
	/**
	 * Built by AggiornaOraSelezionata as hours:minutes, each two digits.
	 */
	public  String prenota_ora  									= "";
	/**
	 * Filled either from the reverse-geocoded address lines or from the typed street, number and
	 * city joined by commas.
	 */
	public  String prenota_partenza 								= "";
	public  String prenota_arrivo 									= "";
	/**
	 * The fields backed by menus hold the chosen menu item id as a string, not the label. Their
	 * defaults here match the ones AzzeraPrenotazione restores.
	 */
	public  String prenota_posti 									= "1";
	public  String prenota_valigie 									= "0";
	public  String prenota_bagaglio 								= "7";
	public  String prenota_pagamento								= "2";
	public  String prenota_disabili									= "0";
	public  String prenota_animali									= "0";
	/**
	 * The context menus read ElencoBagagli and ElencoPagamenti only when BagagliRecuperati or
	 * PagamentiRecuperati is true. ElencoCorse must be set before AggiornaElencoCorse runs,
	 * because Arrays.asList fails on a null array.
	 */
	public  GestioneBagagli[] ElencoBagagli;
	public  GestionePagamenti[] ElencoPagamenti;
	public  GestioneCorse[] ElencoCorse;
	
	//HANDLER PER LA GESTIONE DEL THREAD DI AGGIORNAMENTO
	private Handler mHandler;
	
	//GESTIONE DEL DISPLAY E PAGINA ATTIVA
	public  int Display_PaginaCorrente 								= 0;
	public  int Display_RisoluzioneSchermo							= 0;
	/**
	 * Screen diagonal in whole inches, rounded up in onCreate.
	 */
	public  int Display_Pollici										= 0;
	
	//PER LA GESTIONE DEL GPS
	public  int Stato_GPS 											= 0;
	/**
	 * Only the timer runnable reads it; coordinates are polled only while it equals
	 * NETWORK_ATTIVO.
	 */
	public  int Stato_NETWORK 										= 0;
	
	//PER LA GESTIONE DELLA CONFIGURAZIONE
	public  int CFG_CodiceCliente									= 0;
	public  int CFG_Attivazione										= 0;
	public  int CFG_Timer_Avvisi									= 1000;
	/**
	 * ConfermaCodiceAttivazione sets it back to false when an activation code is accepted.
	 */
	public  boolean ConfigurazioneRecuperata						= false;
	/**
	 * Gate the baggage and payment context menus. While they are false, those buttons open an
	 * empty menu.
	 */
	public  boolean BagagliRecuperati								= false;
	public  boolean PagamentiRecuperati								= false;
	public  boolean TuttoRecuperato									= false;
	
	//PER LA GESTIONE DEL TRACKING
	public  boolean TrackingTassista								= false;
	/**
	 * True only while a timer-started coordinate request is pending. It stops the timer from
	 * starting a second request and is cleared in AggiornaCoordinate.
	 */
	public  boolean TrackingTask									= false;
	/**
	 * Booking id and driver nickname stored by RecuperaCoordinate. The timer polls with the id,
	 * and the map popup shows the nickname.
	 */
	private String  TrackingPrenotazione;
	private String  TrackingNome;
	
	//PER LA GESTIONE DELLA MAPPA
	private MapView map_Gps;
	public  double partenza_latitudine								= 0;
	/**
	 * Departure coordinates in degrees. They are 0,0 whenever the departure did not come from a
	 * successful reverse geocode.
	 */
	public  double partenza_longitudine								= 0;
	/**
	 * Last point placed on the map. MapOverlay.draw and the popup anchor in AggiornaPosizioneTaxi
	 * both read it.
	 */
	private GeoPoint map_Punto;
	private MapController map_Controller;
	
	//PER LA GESTIONE DELLE FORM
	private ArrayAdapter<GestioneCorse> ListAdapterCorse;
	/**
	 * The TextView3_* labels are looked up only in the large-screen branch of
	 * GestioneRisoluzioneSchermo and stay null otherwise.
	 */
	private TextView TextView3_nome; 
	private TextView TextView3_cellulare; 
	private TextView TextView3_partenza; 
	private TextView TextView3_arrivo;
	private TextView TextView3_data;
	private TextView TextView3_ora; 
	private TextView TextView3_posti; 
	private TextView TextView3_valigie; 
	private TextView TextView3_bagaglio; 
	private TextView TextView3_pagamento; 
	private TextView TextView3_disabili; 
	private TextView TextView3_animali;
	private TextView TextView3_via;
	private TextView TextView3_civico;
	private TextView TextView3_citta;
	
	private Button campo_data;
	private Button campo_ora;
	private Button campo_posti;
	private Button campo_valigie;
	private Button campo_bagaglio;
	private Button campo_pagamento;
	private Button campo_disabili;
	private Button campo_animali;
	
	private Button campo_partenza;
	private Button bottone_conferma_indirizzo;
	private TextView campo_via;
	private TextView campo_civico;
	private TextView campo_citta;
	
	private TextView campo_arrivo;
	private TextView campo_nome;
	private TextView campo_cellulare;
	
	private Button login_sms;
	private Button login_conferma;
	private TextView login_cellulare;
	private TextView login_codice;
	
	private TextView campo_ricerca;
	private ImageView immagine_opzioni;
	private ImageView immagine_prenota;
	private ImageView immagine_lista;
	private ImageView immagine_posizione_attuale;
	
	private TextView campo_ricerca_grande;
	private ImageView immagine_opzioni_grande;
	private ImageView immagine_prenota_grande;
	private ImageView immagine_lista_grande;
	private ImageView immagine_posizione_attuale_grande;
	private ImageView immagine_splash;
	
	private Button bottone_corse;
	public  ListView list_corse;
	
	//FINESTRA DI ATTESA
	public ProgressDialog mProgressDialog;
	
	//DATA E ORA SELEZIONATE
	private int Giorno 												= 0;
	/**
	 * Zero-based month, as Calendar and DatePicker return it. AggiornaDataSelezionata adds 1 when
	 * formatting.
	 */
	private int Mese 												= 0;
	private int Anno 												= 0;
	/**
	 * Hour in 24-hour form, from HOUR_OF_DAY or the 24-hour time picker.
	 */
	private int Ora 												= 0;
	private int Minuto 												= 0;
	
	/************************************************************************************************************
	**************************************** ACTIVITY PRINCIPALE ************************************************
	************************************************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		// Binds every view before GestioneRisoluzioneSchermo runs at the end, because that method
		// resizes text on these fields and would hit null fields if called earlier.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finestra_stato);
		
		//RECUPERA IMEI DEL DISPOSITIVO
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission.
		CFG_Imei = tm.getDeviceId();
				
		//RECUPERA RISORSE
		Risorse = getResources();
		
		//RECUPERA DATI SU VERSIONE APP
		CFG_Versione = Risorse.getString(R.string.app_num_versione);
		
		//RECUPERA MAIN ACTIVITY
		MainActivity = this;
		
		//IMPOSTA PAGINA SPLASH
		this.Display_PaginaCorrente = PAGINA_SPLASH;
		
		//VERIFICA CARATTERISTICHE DISPLAY
		DisplayMetrics dm = new DisplayMetrics();
		// Computes the physical diagonal from pixels divided by dots per inch on each axis. For
		// example, 480x800 pixels at 240 dpi gives 2 and 3.33 inches, sqrt(4+11.1)=3.89, rounded
		// up to 4, which is the small class.
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
		this.Display_Pollici = (int) Math.ceil(Math.sqrt(x+y));
		// Diagonals under 7 are small, 7 or 8 are medium, and anything above 8 is large. For
		// example, 1280x800 at 160 dpi gives 8 by 5 inches, sqrt(89)=9.43, rounded up to 10, which
		// is the large class.
		if(this.Display_Pollici < 7)
		{
			this.Display_RisoluzioneSchermo = RISOLUZIONE_PICCOLA;
		}
		else
		{
			if(this.Display_Pollici >= 7 && this.Display_Pollici <= 8)
			{
				this.Display_RisoluzioneSchermo = RISOLUZIONE_MEDIA;
			}
			else
			{
				if(this.Display_Pollici > 8)
				{
					this.Display_RisoluzioneSchermo = RISOLUZIONE_GRANDE;
				}
			}
		}
		
		//AVVIO DEL SERVICE PER LA GESTIONE DEL GPS
		if (this.ServizioGPS == null)
		{
			this.ServizioGPS = new Intent(this,ServiceGPS.class);
			// The service gets this instance before startService, so it can call back into the
			// activity as soon as it starts.
			ServiceGPS.setMainActivity(this);
			startService(this.ServizioGPS);
		}
		
		//AVVIO DEL SERVICE PER GLI AVVISI
		if (this.ServizioAvvisi == null)
		{
			this.ServizioAvvisi = new Intent(this,ServiceAvvisi.class);
			ServiceAvvisi.setMainActivity(this);
			startService(this.ServizioAvvisi);
		}
		
		//REGISTRA PULSANTE INVIO CELLULARE
		this.login_cellulare = (TextView) findViewById(R.id.login_cellulare);
		this.login_sms = (Button) findViewById(R.id.login_sms);
		this.login_sms.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		         RichiestaInvioSms();						       	
		    }
		});
		this.login_codice = (TextView) findViewById(R.id.login_codice);
		this.login_conferma = (Button) findViewById(R.id.login_conferma);
		this.login_conferma.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		         RichiestaInvioCodice();						       	
		    }
		});
		
		//REGISTRA MAPPA
		this.map_Gps = (MapView) findViewById(R.id.map_gps);
		this.map_Gps.setBuiltInZoomControls(false);
		this.map_Controller = this.map_Gps.getController();
		
		//REGISTRA IMMAGINE POSIZIONE
		this.immagine_posizione_attuale = (ImageView) findViewById(R.id.immagine_posizione_attuale);
		this.immagine_posizione_attuale.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	// GetLocation can return null before a first fix, in which case the tap does
		    	// nothing.
		    	Location tmp = ServiceGPS.GetLocation();
				if(tmp != null)
				{
					AggiornaPosizioneMappa(tmp.getLatitude(),tmp.getLongitude(),true);
				}
		    }
		});
		this.immagine_posizione_attuale_grande = (ImageView) findViewById(R.id.immagine_posizione_attuale_grande);
		this.immagine_posizione_attuale_grande.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	Location tmp = ServiceGPS.GetLocation();
				if(tmp != null)
				{
					AggiornaPosizioneMappa(tmp.getLatitude(),tmp.getLongitude(),true);
				}
		    }
		});
		
		//REGISTRA CAMPO RICERCA INDIRIZZO
		this.campo_ricerca = (TextView) findViewById(R.id.testo_ricerca);
		this.campo_ricerca_grande = (TextView) findViewById(R.id.testo_ricerca_grande);
						
		//REGISTRA IMMAGINE OPZIONI
		this.immagine_opzioni = (ImageView) findViewById(R.id.immagine_opzioni);
		this.immagine_opzioni.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		        MostraPagina(PAGINA_OPZIONI);						       	
		    }
		});
		this.immagine_opzioni_grande = (ImageView) findViewById(R.id.immagine_opzioni_grande);
		this.immagine_opzioni_grande.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		        MostraPagina(PAGINA_OPZIONI);						       	
		    }
		});
		
		//REGISTRA IMMAGINE PRENOTA
		this.immagine_prenota = (ImageView) findViewById(R.id.immagine_prenota);
		this.immagine_prenota.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	// The same image serves as the end-tracking button while TrackingTassista is set,
		    	// and AttivazioneTracker swaps its picture accordingly.
		    	if(TrackingTassista)
		    	{
		    		AttivazioneTracker(false);
		    	}
		    	else
		    	{
		    		// Name and arrival are copied from their text fields only at this point,
		    		// because typed text is not tracked anywhere else.
		    		prenota_nome = campo_nome.getText().toString();
		    		prenota_arrivo = campo_arrivo.getText().toString();
		        	EffettuaPrenotazione();
		    	}
		    }
		});
		this.immagine_prenota_grande = (ImageView) findViewById(R.id.immagine_prenota_grande);
		this.immagine_prenota_grande.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	if(TrackingTassista)
		    	{
		    		AttivazioneTracker(false);
		    	}
		    	else
		    	{
		    		prenota_nome = campo_nome.getText().toString();
		    		prenota_arrivo = campo_arrivo.getText().toString();
		        	EffettuaPrenotazione();
		    	}
		    }
		});
		
		//REGISTRA IMMAGINE LISTA
		this.immagine_lista = (ImageView) findViewById(R.id.immagine_lista);
		this.immagine_lista.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		        MostraPagina(PAGINA_CORSE);						       	
		    }
		});
		this.immagine_lista_grande = (ImageView) findViewById(R.id.immagine_lista_grande);
		this.immagine_lista_grande.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		        MostraPagina(PAGINA_CORSE);						       	
		    }
		});
		
		//REGISTRA CAMPO ARRIVO E NOME
		this.campo_nome = (TextView) findViewById(R.id.campo_nome);
		this.campo_cellulare = (TextView) findViewById(R.id.campo_cellulare);
		this.campo_arrivo = (TextView) findViewById(R.id.campo_arrivo);	
		
		//REGISTRA CAMPO PARTENZA
		this.campo_partenza = (Button) findViewById(R.id.campo_partenza);
		this.campo_partenza.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		        MostraPagina(PAGINA_PARTENZA);						       	
		    }
		});
	    this.campo_via = (TextView) findViewById(R.id.campo_via);
	    this.campo_civico = (TextView) findViewById(R.id.campo_civico);
	    this.campo_citta = (TextView) findViewById(R.id.campo_citta);
	    
	    //REGISTRA BOTTONE INDIRIZZO PARTENZA
	    this.bottone_conferma_indirizzo = (Button) findViewById(R.id.bottone_conferma_indirizzo);
	    this.bottone_conferma_indirizzo.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	// A typed address replaces any geocoded one, so the coordinates are zeroed as they
		    	// are when geocoding finds nothing. The pieces are joined with commas into
		    	// prenota_partenza.
		    	partenza_latitudine = 0;
		    	partenza_longitudine =0;
		    	prenota_partenza = campo_via.getText()+","+campo_civico.getText()+","+campo_citta.getText();
		    	campo_partenza.setText(prenota_partenza);
		        MostraPagina(PAGINA_OPZIONI);			       	
		    }
		});
	    
	    //REGISTRA DATA
	    this.campo_data = (Button) findViewById(R.id.campo_data);
	    this.campo_data.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
                // showDialog calls onCreateDialog with this id the first time. Later shows reuse
                // the same dialog instance.
                showDialog(GRUPPO_MENU_DATA);					       	
		    }
		});
	    
	    //REGISTRA ORA
	    this.campo_ora = (Button) findViewById(R.id.campo_ora);
	    this.campo_ora.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
                showDialog(GRUPPO_MENU_ORA);					       	
		    }
		});
	    
	    //REGISTRA CAMPO POSTI
	    this.campo_posti = (Button) findViewById(R.id.campo_posti);
		// Registering the button lets both a long press and the showContextMenu call in its click
		// listener open the menu built in onCreateContextMenu.
		registerForContextMenu(this.campo_posti);	
		this.campo_posti.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	v.showContextMenu();					       	
		    }
		});
		
		//REGISTRA CAMPO VALIGIE
	    this.campo_valigie = (Button) findViewById(R.id.campo_valigie);
		registerForContextMenu(this.campo_valigie);	
		this.campo_valigie.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	v.showContextMenu();					       	
		    }
		});
		
		//REGISTRA CAMPO BAGAGLIO
	    this.campo_bagaglio = (Button) findViewById(R.id.campo_bagaglio);
		registerForContextMenu(this.campo_bagaglio);
		this.campo_bagaglio.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	v.showContextMenu();					       	
		    }
		});
		
		//REGISTRA CAMPO PAGAMENTO
		this.campo_pagamento = (Button) findViewById(R.id.campo_pagamento);
		registerForContextMenu(this.campo_pagamento);
		this.campo_pagamento.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	v.showContextMenu();					       	
		    }
		});
		
		//REGISTRA CAMPO DISABILI
		this.campo_disabili = (Button) findViewById(R.id.campo_disabili);
		registerForContextMenu(this.campo_disabili);
		this.campo_disabili.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	v.showContextMenu();					       	
		    }
		});
		
		//REGISTRA CAMPO ANIMALI
		this.campo_animali = (Button) findViewById(R.id.campo_animali);
		registerForContextMenu(this.campo_animali);
		this.campo_animali.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	v.showContextMenu();					       	
		    }
		});

		//REGISTRA LISTVIEW
		list_corse = (ListView) findViewById(R.id.list_corse);		
		this.bottone_corse = (Button) findViewById(R.id.bottone_corse);
		this.bottone_corse.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	// The button stays disabled until AggiornaElencoCorse re-enables it, so only one
		    	// list request runs at a time.
		    	bottone_corse.setEnabled(false);
		    	new TaskRecuperaElencoCorse().execute();
		    }
		});		
		
		// MESSA IN ESECUZIONE DEL THREAD
        this.mHandler = new Handler();
        // Removing the runnable first leaves at most one pending instance. postDelayed makes the
        // first run happen after TIMER_TRACKER ms, which is 10 seconds.
        this.mHandler.removeCallbacks(mUpdateTimeTask);
        this.mHandler.postDelayed(mUpdateTimeTask, TIMER_TRACKER);
        
	    //GESTISCE LA RISOLUZIONE SCHERMO
		GestioneRisoluzioneSchermo();
	}
	
	/************************************************************************************************************
	**************************************** GESTIONE DELLA DISTRUZIONE *****************************************
	************************************************************************************************************/
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Any exception from the superclass during a configuration change is discarded.
		try
		{
			super.onConfigurationChanged(newConfig);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * MapActivity requires this method. Returning false reports that no route is shown on the map.
	 */
	@Override
    protected boolean isRouteDisplayed() 
    {
        return false;
    }
		
	@Override
	protected void onDestroy() 
	{
		//DISTRUZIONE SERVIZIO ALLA CHIUSURA
		try
		{
			// Each service is stopped only if this instance started it.
			if (this.ServizioGPS != null) 
			{
				stopService(this.ServizioGPS);
			}
				
			if (this.ServizioAvvisi != null) 
			{
				stopService(this.ServizioAvvisi);
			}
			super.onDestroy();
			// Removing the runnable stops it from reposting itself after the activity is
			// destroyed.
			this.mHandler.removeCallbacks(mUpdateTimeTask);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Tracks server reachability from the reported state. For example, a first failure gives
	 * counter 1 and keeps the primary, a second consecutive failure gives 2 and clears the active
	 * server, and a later "OK" gives 0 with the primary restored. The URLs are then rebuilt from
	 * whichever server is active.
	 */
	public void GestioneURL(String Stato)
	{
		try
		{
			if(Stato.equalsIgnoreCase("OK"))
			{
				this.CFG_Connessione_Avvisi = true;
				this.CFG_Server_Counter = 0;
				this.CFG_Server_Attivo = CFG_SERVER_PRIMARIO;
			}
			else
			{
				this.CFG_Server_Counter = this.CFG_Server_Counter+1;
				if(this.CFG_Server_Counter>=2)
				{
					this.CFG_Server_Attivo = "";
				}
				else
				{
					this.CFG_Server_Attivo = CFG_SERVER_PRIMARIO;
				}
			}
			
			Log.i("SERVER", "VERIFICA CONNESSIONE PRIMARIO: " + Stato);
			Log.i("SERVER", "CONNESSIONE PRIMARIA AVVISI: " + this.CFG_Connessione_Avvisi);
			Log.i("SERVER", "COUNTER CONNESSIONE: " + this.CFG_Server_Counter);
			Log.i("SERVER", "SERVER ATTIVO: " + this.CFG_Server_Attivo);
			Log.i("SERVER", "********************************************************************");
			
			// Both URLs are rebuilt on every call, so they always follow CFG_Server_Attivo.
			this.CFG_URL = "http://" + this.CFG_Server_Attivo + "/RadioTaxi/RadioTaxiService.asmx?WSDL";
			this.CFG_URL_APK = "http://" + this.CFG_Server_Attivo + "/RadioTaxi/Apk/";
		}
		catch(Exception e)
		{
		
		}
	}
	
	/************************************************************************************************************
	****************************************** GESTIONE DEL DISPLAY *********************************************
	************************************************************************************************************/
	private void GestioneRisoluzioneSchermo()
	{
		// Switches between the small and large bottom and central layouts and, for large screens,
		// raises text sizes on every page. It relies on fields bound in onCreate, such as
		// login_sms and the campo_* views.
		try
		{
			//LINEAR LAYOUT
			LinearLayout LayoutTmp_Basso_Piccolo = (LinearLayout) findViewById(R.id.LinearLayout23);
			LinearLayout LayoutTmp_Basso_Grande = (LinearLayout) findViewById(R.id.LinearLayout24);
			LinearLayout LayoutTmp_Centrale_Piccolo = (LinearLayout) findViewById(R.id.LinearLayout21);
			LinearLayout LayoutTmp_Centrale_Grande = (LinearLayout) findViewById(R.id.LinearLayout25);
			
			// Small and medium screens share the same layouts, and their text sizes are left as
			// set in the layout.
			if(this.Display_RisoluzioneSchermo == RISOLUZIONE_PICCOLA || this.Display_RisoluzioneSchermo == RISOLUZIONE_MEDIA)
			{
				//LINEAR LAYOUT
				LayoutTmp_Basso_Piccolo.setVisibility(View.VISIBLE);
				LayoutTmp_Basso_Grande.setVisibility(View.INVISIBLE);
				LayoutTmp_Centrale_Piccolo.setVisibility(View.VISIBLE);
				LayoutTmp_Centrale_Grande.setVisibility(View.INVISIBLE);
			}
			else
			{
				if(this.Display_RisoluzioneSchermo == RISOLUZIONE_GRANDE)
				{
					//LINEAR LAYOUT
					LayoutTmp_Basso_Piccolo.setVisibility(View.INVISIBLE);
					LayoutTmp_Basso_Grande.setVisibility(View.VISIBLE);
					LayoutTmp_Centrale_Piccolo.setVisibility(View.INVISIBLE);
					LayoutTmp_Centrale_Grande.setVisibility(View.VISIBLE);
					
					//FINESTRA DI STATO
					testo_nomeapp = (TextView) findViewById(R.id.testo_nomeapp);
					testo_versione = (TextView) findViewById(R.id.testo_versione);
					testo_informazioni = (TextView) findViewById(R.id.testo_informazioni);
					testo_caricamento = (TextView) findViewById(R.id.testo_caricamento);
					
					// setTextSize with a single number uses scaled pixels (sp).
					testo_nomeapp.setTextSize(80);
					testo_versione.setTextSize(40);
					testo_informazioni.setTextSize(20);
					testo_caricamento.setTextSize(20);
					
					//CARICA L'IMMAGINE SULLO SPLASH
					immagine_splash = (ImageView) findViewById(R.id.immagine_splash);
					immagine_splash.setImageResource(R.drawable.immagine_splash_grande);
					
					//FINESTRA DI LOGIN
					this.testo_4_codice = (TextView) findViewById(R.id.TextView4_codice);
					this.testo_4_cellulare = (TextView) findViewById(R.id.TextView4_cellulare);
					
					this.testo_4_codice.setTextSize(30);
					this.testo_4_cellulare.setTextSize(30);
					this.login_sms.setTextSize(30);
					this.login_conferma.setTextSize(30);
					this.login_cellulare.setTextSize(30);
					this.login_codice.setTextSize(30);
					this.bottone_corse.setTextSize(30);
					
					//FINESTRA DI PRENOTAZIONE
					this.TextView3_nome = (TextView) findViewById(R.id.TextView3_nome);
					this.TextView3_cellulare = (TextView) findViewById(R.id.TextView3_cellulare);
					this.TextView3_partenza = (TextView) findViewById(R.id.TextView3_partenza);
					this.TextView3_arrivo = (TextView) findViewById(R.id.TextView3_arrivo);
					this.TextView3_data = (TextView) findViewById(R.id.TextView3_data);
					this.TextView3_ora = (TextView) findViewById(R.id.TextView3_ora);
					this.TextView3_posti = (TextView) findViewById(R.id.TextView3_posti);
					this.TextView3_valigie = (TextView) findViewById(R.id.TextView3_valigie);
					this.TextView3_bagaglio = (TextView) findViewById(R.id.TextView3_bagaglio);
					this.TextView3_pagamento = (TextView) findViewById(R.id.TextView3_pagamento);
					this.TextView3_disabili = (TextView) findViewById(R.id.TextView3_disabili);
					this.TextView3_animali = (TextView) findViewById(R.id.TextView3_animali);
					
					this.TextView3_nome.setTextSize(30);
					this.TextView3_cellulare.setTextSize(30);
					this.TextView3_partenza.setTextSize(30);
					this.TextView3_arrivo.setTextSize(30);
					this.TextView3_data.setTextSize(30);
					this.TextView3_ora.setTextSize(30);
					this.TextView3_posti.setTextSize(30);
					this.TextView3_valigie.setTextSize(30);
					this.TextView3_bagaglio.setTextSize(30);
					this.TextView3_pagamento.setTextSize(30);
					this.TextView3_disabili.setTextSize(30);
					this.TextView3_animali.setTextSize(30);
					
					this.campo_nome.setTextSize(30);
					this.campo_cellulare.setTextSize(30);
					this.campo_partenza.setTextSize(30);
					this.campo_arrivo.setTextSize(30);
					this.campo_data.setTextSize(30);
					this.campo_ora.setTextSize(30);
					this.campo_posti.setTextSize(30);
					this.campo_valigie.setTextSize(30);
					this.campo_bagaglio.setTextSize(30);
					this.campo_pagamento.setTextSize(30);
					this.campo_disabili.setTextSize(30);
					this.campo_animali.setTextSize(30);
					
					//FINESTRA DI PARTENZA
					this.TextView3_via = (TextView)findViewById(R.id.TextView3_via);
					this.TextView3_civico = (TextView)findViewById(R.id.TextView3_civico);	
					this.TextView3_citta = (TextView)findViewById(R.id.TextView3_citta);	
					
					this.TextView3_via.setTextSize(30);
					this.TextView3_civico.setTextSize(30);
					this.TextView3_citta.setTextSize(30);
					
					this.campo_via.setTextSize(30);
					this.campo_civico.setTextSize(30);
					this.campo_citta.setTextSize(30);
					
					this.bottone_conferma_indirizzo.setTextSize(30);
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	********************************************* FINESTRA ATTIVITA *********************************************
	************************************************************************************************************/
	
	public void GestioneAvvio()
	{
		// Goes through the static MainActivity reference rather than this. It clears the booking
		// form and then shows the main page.
		try
		{
			MainActivity.AzzeraPrenotazione();
			MainActivity.MostraPagina(MainActivity.PAGINA_PRINCIPALE);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	********************************************* FINESTRA OPZIONI **********************************************
	************************************************************************************************************/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Each menu item carries its own click listener, so onOptionsItemSelected is not needed.
		menu.add("Info...").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{   
			public boolean onMenuItemClick(MenuItem item) 
			{
				MostraInformazioni();
				return true;
			}
		});
		menu.add("Aggiorna").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{   
			public boolean onMenuItemClick(MenuItem item) 
			{
				// Starts the version check. Its result arrives in VerificaVersione.
				new TaskVerificaVersione().execute();
				return true;
			}
		});
		menu.add("Esci").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{   
			public boolean onMenuItemClick(MenuItem item) 
			{
				ChiusuraProgramma();
				return true;
			}
		});
		return true;
	}
	
	/************************************************************************************************************
	******************************************* GESTIONE PULSANTE BACK ******************************************
	************************************************************************************************************/
	
	@Override
    public void onBackPressed() 
	{
		// The page checks are separate ifs in sequence, so a page reached by one branch could
		// match a later check. The current order avoids this: OPZIONI goes to PRINCIPALE, which is
		// not tested again, and PARTENZA goes to OPZIONI, whose check has already run.
		try
		{
			if (Display_PaginaCorrente == PAGINA_SPLASH) 
			{
				ChiusuraProgramma();
			}
			
			if (Display_PaginaCorrente == PAGINA_LOGIN) 
			{
				ChiusuraProgramma();
			}
			
			if (Display_PaginaCorrente == PAGINA_PRINCIPALE) 
			{
				ChiusuraProgramma();
			}
			
			if (Display_PaginaCorrente == PAGINA_OPZIONI) 
			{
				MostraPagina(PAGINA_PRINCIPALE);
			}
			
			if (Display_PaginaCorrente == PAGINA_PARTENZA) 
			{
				MostraPagina(PAGINA_OPZIONI);
			}
			
			if (Display_PaginaCorrente == PAGINA_CORSE) 
			{
				MostraPagina(PAGINA_PRINCIPALE);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	**************************************** GESTIONE AGGIORNTO ORA E DATA **************************************
	************************************************************************************************************/
	
	private void AggiornaDataSelezionata()
	{
		// Pads day and month to two digits and adds 1 to the zero-based month. For example,
		// Giorno=5 and Mese=2 give "05/03/" followed by the year, which is then shown on the date
		// button.
		try
		{
			//GESTIONE GIORNO
			if(Giorno < 10)
			{
				prenota_data = "0"+Giorno+"/";
			}
			
			if(Giorno >= 10)
			{
				prenota_data = Giorno+"/";
			}
			
			//GESTIONE MESE
			int TmpMese = Mese + 1;
			if(TmpMese < 10)
			{
				prenota_data = prenota_data + "0"+TmpMese+"/";
			}
			
			if(TmpMese >= 10)
			{
				prenota_data = prenota_data + TmpMese+"/";
			}
		
			//GESTIONE ANNO
			prenota_data = prenota_data + Anno;
			
			campo_data.setText(prenota_data);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Pads hours and minutes to two digits. For example, Ora=9 and Minuto=7 give "09:07", which is
	 * shown on the time button.
	 */
	private void AggiornaOraSelezionata()
	{
		try
		{
			//GESTIONE ORA
			if(Ora < 10)
			{
				prenota_ora = "0"+Ora+":";
			}
			
			if(Ora >= 10)
			{
				prenota_ora = Ora+":";
			}
			
			//GESTIONE MINUTI
			if(Minuto < 10)
			{
				prenota_ora = prenota_ora + "0"+Minuto;
			}
			
			if(Minuto >= 10)
			{
				prenota_ora = prenota_ora + Minuto;
			}
			
			campo_ora.setText(prenota_ora);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	********************************************* GESTIONE DELLE DATE ******************************************
	************************************************************************************************************/
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{   
		// Stores the picked year, zero-based month and day, then reformats prenota_data and the
		// button text.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{            
			//GESTIONE DATA
			Anno = year;
			Mese = monthOfYear;
            Giorno = dayOfMonth;
            AggiornaDataSelezionata();
        }
	};
	
	/************************************************************************************************************
	********************************************* GESTIONE DELLE ORE *******************************************
	************************************************************************************************************/
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		// Stores the picked hour and minute, then reformats prenota_ora and the button text.
		public void onTimeSet(TimePicker view, int hour, int minute) 
		{            
			//GESTIONE ORA
			Ora = hour;
			Minuto = minute;
			AggiornaOraSelezionata();
        }
	};
	
	/************************************************************************************************************
	****************************************** DIALOG PER DATE E ORE *******************************************
	************************************************************************************************************/
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Builds the picker for a dialog id and returns null for any other id. Because showDialog
		// keeps the created dialog, later openings start from the values present at first
		// creation, not from later resets.
		try
		{
			switch (id) 
	        {
		        case GRUPPO_MENU_DATA:
		            return new DatePickerDialog(this,mDateSetListener,Anno,Mese,Giorno);
		        case GRUPPO_MENU_ORA:
		            // The last argument makes the picker use 24-hour format, which matches Ora
		            // holding HOUR_OF_DAY.
		            return new TimePickerDialog(this,mTimeSetListener,Ora,Minuto,true);
	        }
	        return null;
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","onCreateDialog. Errore: " +e.getMessage());
			return null;
		}
	}	
	
	/************************************************************************************************************
	******************************************* RUNNABLE PER LA MAPPA ******************************************
	************************************************************************************************************/
	
	private Runnable mUpdateTimeTask  = new Runnable() 
	{
        // Runs every TIMER_TRACKER ms. It starts a coordinate request only when the network is
        // active, tracking is on and no timer request is pending. It sets TrackingTask before
        // starting, so overlapping ticks do not start a second request.
        public void run() 
        {
            try 
            {
            	if(Stato_NETWORK == NETWORK_ATTIVO)
            	{
	            	if(TrackingTassista && !TrackingTask)
	            	{
	            		TrackingTask = true;
	            		new TaskRecuperaCoordinate().execute(TrackingPrenotazione);
	            	}
            	}

            	// Reposts itself, which keeps the polling loop going until onDestroy removes it.
            	mHandler.postDelayed(mUpdateTimeTask, TIMER_TRACKER);
            }
            catch(Exception e) 
            {
            	
            }
        }
    };
	
	/************************************************************************************************************
	************************************************* DIALOG *****************************************************
	************************************************************************************************************/
	
	private void MostraInformazioni()
	{
		try
		{
	    	//CREAZIONE MESSAGGIO
	    	AlertDialog MsgBoxInfo =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxInfo.setTitle(Risorse.getString(R.string.app_info));

		    //TESTO
		    String Domanda = "\n" + Risorse.getString(R.string.app_nome) + " " + Risorse.getString(R.string.app_num_versione);
		    Domanda = Domanda + "\n\n" + Risorse.getString(R.string.app_android);
		    Domanda = Domanda + "\n\n" + Risorse.getString(R.string.app_copyright);
		    Domanda = Domanda + "\n" + Risorse.getString(R.string.app_ditta) + "\n";
		    MsgBoxInfo.setMessage(Domanda);
		    
		    //BOTTONE OK
		    MsgBoxInfo.setButton("Ok",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		      }
		    });
		    
		    //MOSTRA MESSAGGIO
		    MsgBoxInfo.show();
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","MostraInformazioni. Errore: " +e.getMessage());
		}
	}
	
	/**
	 * The version check reports "N" when nothing newer exists. Any other value is taken as the new
	 * version and offered for download.
	 */
	public void VerificaVersione(String Versione)
	{
		try
		{
	    	//CREAZIONE MESSAGGIO
	    	AlertDialog MsgBoxInfo =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxInfo.setTitle(Risorse.getString(R.string.app_nome));

	    	//NON E' DISPONIBILE UNA VERSIONE NUOVA
	    	if(Versione.equalsIgnoreCase("N"))
	    	{
	    		String DomandaInfo = "\n" + Risorse.getString(R.string.versione_ok) + "\n";
		        MsgBoxInfo.setMessage(DomandaInfo);
		        
		        //BOTTONE OK
		        MsgBoxInfo.setButton("Ok",new DialogInterface.OnClickListener() 
			    {
			      public void onClick(DialogInterface dialog,int which)
			      {
			    	dialog.dismiss();
			      }
			    });
		        
	    	}
	    	else
	    	{
	    		//E' DISPONIBILE UNA NUOVA VERSIONE
	    		String DomandaInfo = "\n" + Risorse.getString(R.string.versione_nuova) +" " + Versione +"\n" + Risorse.getString(R.string.versione_scaricare);
		        MsgBoxInfo.setMessage(DomandaInfo);
		        
		        //BOTTONE SI
		        MsgBoxInfo.setButton("Si",new DialogInterface.OnClickListener() 
			    {
			      public void onClick(DialogInterface dialog,int which)
			      {
			    	dialog.dismiss();
			    	// The same version string goes into the download file names.
			    	ScaricaVersione(Versione);
			      }
			    });
		        
		        //BOTTONE NO
		        MsgBoxInfo.setButton2("No",new DialogInterface.OnClickListener() 
			    {
			      public void onClick(DialogInterface dialog,int which)
			      {
			    	dialog.dismiss();
			      }
			    });
	    	}
	    	
		    //MOSTRA MESSAGGIO
		    MsgBoxInfo.show();
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","VerificaVersione. Errore: " +e.getMessage());
		}
	}
	
	/**
	 * Prepares a horizontal 0–100 progress dialog without showing it here; the public field keeps
	 * it reachable outside this method. It then starts the download with a source under
	 * CFG_URL_APK and a destination in the external storage download folder, both named with the
	 * version.
	 */
	private void ScaricaVersione(String NuovaVersione)
	{
		try
		{
			mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setMessage("Download in corso...");
	        mProgressDialog.setIndeterminate(false);
	        mProgressDialog.setMax(100);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        new TaskDownloadFile().execute(this.CFG_URL_APK+"SmartPassenger"+NuovaVersione+".txt", Environment.getExternalStorageDirectory() + "/download/SmartPassenger"+NuovaVersione+".apk");
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","ScaricaVersione. Errore: " +e.getMessage());
		}
	}
	
	/**
	 * An ACTION_VIEW intent with the package-archive MIME type hands the downloaded file to the
	 * system installer.
	 */
	public void AggiornaVersione(String Percorso)
	{
		try
		{
			Log.i("URL", "Nuovo setup: "+Percorso);							
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Percorso)), "application/vnd.android.package-archive");  
			startActivity(intent);
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","AggiornaVersione. Errore: " +e.getMessage());
		}
	}
	
    /**
     * Asks for confirmation before exiting. On yes it stops both services and then kills the
     * process.
     */
    private void ChiusuraProgramma()
    {
    	try
    	{
    		//CREAZIONE MESSAGGIO
	    	AlertDialog MsgBoxChiusura =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxChiusura.setTitle(Risorse.getString(R.string.app_nome));

	    	//TESTO
	    	String DomandaNuovaVersione = Risorse.getString(R.string.app_chiusura);
	    	MsgBoxChiusura.setMessage(DomandaNuovaVersione);
			        
	        //BOTTONE SI
	        MsgBoxChiusura.setButton("Si",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		    	if (ServizioGPS != null) 
				{
					stopService(ServizioGPS);
				}
				if (ServizioAvvisi != null) 
				{
					stopService(ServizioAvvisi);
				}
				// Killing the process ends everything running in it, including any pending
				// runnable and tasks.
				android.os.Process.killProcess(android.os.Process.myPid());
		      }
		    });
	        
	        //BOTTONE NO
	        MsgBoxChiusura.setButton2("No",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		      }
		    });
	    	
		    //MOSTRA MESSAGGIO
	        MsgBoxChiusura.show();
    	}
    	catch(Exception e)
		{
			Log.i("TAXIAPP","ChiusuraProgramma. Errore: " +e.getMessage());
		}
	}

	/************************************************************************************************************
	**************************************** GESTIONE DEI CONTEXT MENU ******************************************
	************************************************************************************************************/
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Fills the menu according to which registered button opened it. Every item's id is the
		// value that onContextItemSelected stores.
		super.onCreateContextMenu(menu, v, menuInfo);
		try
		{
			//CODIFICA CAMPO POSTI
			if(v == this.campo_posti)
			{
				// Item ids 1 to 8 are the seat counts, and the order argument keeps them in
				// ascending order.
				menu.add(GRUPPO_MENU_POSTI, 1, 0, "1 posto");
				menu.add(GRUPPO_MENU_POSTI, 2, 1, "2 posti");
				menu.add(GRUPPO_MENU_POSTI, 3, 2, "3 posti");
				menu.add(GRUPPO_MENU_POSTI, 4, 3, "4 posti");
				menu.add(GRUPPO_MENU_POSTI, 5, 4, "5 posti");
				menu.add(GRUPPO_MENU_POSTI, 6, 5, "6 posti");
				menu.add(GRUPPO_MENU_POSTI, 7, 6, "7 posti");
				menu.add(GRUPPO_MENU_POSTI, 8, 7, "8 posti");
			}
			
			//CODIFICA CAMPO VALIGIE
			if(v == this.campo_valigie)
			{
				menu.add(GRUPPO_MENU_VALIGIE, 0, 0, "0 valigie");
				menu.add(GRUPPO_MENU_VALIGIE, 1, 1, "1 valigia");
				menu.add(GRUPPO_MENU_VALIGIE, 2, 2, "2 valigie");
				menu.add(GRUPPO_MENU_VALIGIE, 3, 3, "3 valigie");
				menu.add(GRUPPO_MENU_VALIGIE, 4, 4, "4 valigie");
			}
			
			//CODIFICA CAMPO BAGAGLIO
			if(v == this.campo_bagaglio)
			{
				if(BagagliRecuperati)
				{
					// Entries whose description is "-" are skipped. Each id comes from
					// Integer.parseInt, so a non-numeric id ends the loop in the catch, leaving
					// the menu partly filled.
					for(int i=0;i<this.ElencoBagagli.length;i++)
					{
						if(!this.ElencoBagagli[i]._Descrizione.equalsIgnoreCase("-"))
						{
							menu.add(GRUPPO_MENU_BAGAGLIO, Integer.parseInt(this.ElencoBagagli[i]._IdBagaglio), i, this.ElencoBagagli[i]._Descrizione);
						}
					}
				}
			}
			
			//CODIFICA CAMPO PAGAMENTO
			if(v == this.campo_pagamento)
			{
				if(PagamentiRecuperati)
				{
					for(int i=0;i<this.ElencoPagamenti.length;i++)
					{
						if(!this.ElencoPagamenti[i]._Descrizione.equalsIgnoreCase("-"))
						{
							menu.add(GRUPPO_MENU_PAGAMENTO, Integer.parseInt(this.ElencoPagamenti[i]._IdPagamento), i, this.ElencoPagamenti[i]._Descrizione);
						}
					}
				}
			}
			
			//CODIFICA CAMPO DISABILI
			if(v == this.campo_disabili)
			{
				menu.add(GRUPPO_MENU_DISABILI, 0, 0, "No");
				menu.add(GRUPPO_MENU_DISABILI, 1, 1, "Si");
			}
			
			//CODIFICA CAMPO ANIMALI
			if(v == this.campo_animali)
			{
				menu.add(GRUPPO_MENU_ANIMALI, 0, 0, "No");
				menu.add(GRUPPO_MENU_ANIMALI, 1, 1, "Si");
			}
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","onCreateContextMenu. Errore: " +e.getMessage());
		}
	}
	
	/**
	 * Matches the group id to update the button label and the corresponding prenota_* value. Each
	 * item belongs to one group, so at most one branch runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		try
		{
			if(item.getGroupId() == GRUPPO_MENU_POSTI)
			{
				// item.toString returns the item title, which is the same text that was shown in
				// the menu.
				campo_posti.setText(item.toString());
				prenota_posti = Integer.toString(item.getItemId());
			}
			
			if(item.getGroupId() == GRUPPO_MENU_VALIGIE)
			{
				campo_valigie.setText(item.toString());
				prenota_valigie = Integer.toString(item.getItemId());
			}
			
			if(item.getGroupId() == GRUPPO_MENU_BAGAGLIO)
			{
				campo_bagaglio.setText(item.toString());
				prenota_bagaglio = Integer.toString(item.getItemId());
			}
			
			if(item.getGroupId() == GRUPPO_MENU_PAGAMENTO)
			{
				this.campo_pagamento.setText(item.toString());
				prenota_pagamento = Integer.toString(item.getItemId());
			}
			
			if(item.getGroupId() == GRUPPO_MENU_DISABILI)
			{
				this.campo_disabili.setText(item.toString());
				prenota_disabili = Integer.toString(item.getItemId());
			}
			
			if(item.getGroupId() == GRUPPO_MENU_ANIMALI)
			{
				this.campo_animali.setText(item.toString());
				prenota_animali = Integer.toString(item.getItemId());
			}
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","onContextItemSelected. Errore: " +e.getMessage());
		}
		// Returns true for every item, including ones that match no group.
		return true;
	}
	
	/************************************************************************************************************
	*********************************************** GESTIONE FLIPPER *******************************************
	************************************************************************************************************/
	
	public void MostraPagina(int Pagina)
	{
		// Advances the flipper with the slide-left animation until the wanted child shows,
		// wrapping past the last child. For example, going from page 4 to page 1 takes three
		// steps: 5, 0, 1. If the page is already showing, Display_PaginaCorrente is not rewritten.
		try
		{
			ViewFlipper vf = (ViewFlipper) findViewById(R.id.flipper_generale);
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left));
			while (vf.getDisplayedChild() != Pagina) 
			{
				vf.showNext();
				Display_PaginaCorrente = vf.getDisplayedChild();
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	************************************************ INVIO SMS *****************************************************
	************************************************************************************************************/
	
	public void RichiestaInvioSms()
    {
    	// Asks the user to confirm the typed phone number before requesting an SMS for it.
    	try
    	{
    		//CREAZIONE MESSAGGIO
	    	AlertDialog MsgBoxSms =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxSms.setTitle(Risorse.getString(R.string.app_nome));

	    	//TESTO
	    	String Domanda = "\n" + Risorse.getString(R.string.login_richiesta) +" " + login_cellulare.getText().toString()+" ?";
	    	MsgBoxSms.setMessage(Domanda);
			        
	        //BOTTONE SI
	        MsgBoxSms.setButton("Si",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		    	// The number field and button stay disabled until RicezioneInvioSms re-enables
		    	// them.
		    	login_cellulare.setEnabled(false);
		        login_sms.setEnabled(false);
		    	new TaskRichiestaInvioSms().execute(login_cellulare.getText().toString());
		      }
		    });
	        
	        //BOTTONE NO
	        MsgBoxSms.setButton2("No",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		      }
		    });
	    	
		    //MOSTRA MESSAGGIO
	        MsgBoxSms.show();
    	}
    	catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Re-enables the login controls first, so they work again whatever the outcome. Only "OK",
	 * compared case-insensitively, counts as success.
	 */
	public void RicezioneInvioSms(String Esito)
	{
		try
		{
			login_cellulare.setEnabled(true);
	        login_sms.setEnabled(true);
			AlertDialog MsgBoxSms =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxSms.setTitle(Risorse.getString(R.string.app_nome));
	    	
	    	if(Esito.equalsIgnoreCase("OK"))
	    	{
		        MsgBoxSms.setMessage("\n" + Risorse.getString(R.string.login_sms_ok));
	    	}
	    	else
	    	{
	    		MsgBoxSms.setMessage("\n" + Risorse.getString(R.string.login_sms_nok));
	    	}
	    	
	    	MsgBoxSms.setButton("Ok",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		      }
		    });
	    	
		    //MOSTRA MESSAGGIO
	        MsgBoxSms.show();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	************************************************ CODICE ATTIVAZIONE ********************************************
	************************************************************************************************************/
	
	public void RichiestaInvioCodice()
	{
		// Asks the user to confirm the typed activation code before sending it.
		try
		{
			AlertDialog MsgBoxSms =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxSms.setTitle(Risorse.getString(R.string.app_nome));
	    	
	    	String Domanda = "\n" + Risorse.getString(R.string.login_richiesta2) +" " + login_codice.getText().toString()+" ?";
	    	MsgBoxSms.setMessage(Domanda);
	    	
	    	MsgBoxSms.setButton("Si",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		    	// The code field and button stay disabled until ConfermaCodiceAttivazione
		    	// re-enables them.
		    	login_codice.setEnabled(false);
		        login_conferma.setEnabled(false);
		        new TaskAggiornaCodiceAttivazione().execute(login_codice.getText().toString());
		      }
		    });
	    	
	    	MsgBoxSms.setButton2("No",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		      }
		    });
	    	
		    //MOSTRA MESSAGGIO
	        MsgBoxSms.show();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Re-enables the code controls. On "OK" it returns to the splash page without a dialog;
	 * otherwise it reports a rejected code.
	 */
	public void ConfermaCodiceAttivazione(String Esito)
	{
		try
		{
			login_codice.setEnabled(true);
	        login_conferma.setEnabled(true);
	        if(Esito.equalsIgnoreCase("OK"))
            {
            	// Clearing the flag marks the configuration as needing to be fetched again after
            	// activation.
            	this.ConfigurazioneRecuperata = false;
            	MostraPagina(PAGINA_SPLASH);
            }
            else
            {
            	//MESSAGGIO INFORMAZIONI
		    	AlertDialog MsgBoxCodice =new AlertDialog.Builder(this).create();
		    	
		    	MsgBoxCodice.setTitle(Risorse.getString(R.string.app_nome));

		    	//TESTO
		    	MsgBoxCodice.setMessage("\n" + Risorse.getString(R.string.login_codice_nok));
		        
		        //BOTTONE OK
		        MsgBoxCodice.setButton("Ok",new DialogInterface.OnClickListener() 
			    {
			      public void onClick(DialogInterface dialog,int which)
			      {
			    	dialog.dismiss();
			      }
			    });
		        
		      //MOSTRA MESSAGGIO
		        MsgBoxCodice.show();
            }
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	******************************************** PER IL TRACKING DEL TAXISTA ***************************************
	************************************************************************************************************/
	
	public void AttivazioneTracker(boolean Stato)
	{
		// Toggles tracking mode: it sets TrackingTassista, swaps the booking image between its end
		// and book pictures, and hides or shows the list and options images. Only the
		// LinearLayout21 central layout is toggled.
		try
		{
			LinearLayout LayoutTmp = (LinearLayout) findViewById(R.id.LinearLayout21);
			if(Stato)
			{
				this.TrackingTassista = true;
				MostraPagina(PAGINA_PRINCIPALE);
				LayoutTmp.setVisibility(View.INVISIBLE);
				immagine_prenota.setImageResource(R.drawable.immagine_fine);
				immagine_prenota_grande.setImageResource(R.drawable.immagine_fine_grande);
				immagine_lista.setVisibility(View.INVISIBLE);
				immagine_lista_grande.setVisibility(View.INVISIBLE);
				immagine_opzioni.setVisibility(View.INVISIBLE);
				immagine_opzioni_grande.setVisibility(View.INVISIBLE);
				// This request does not set TrackingTask, so AggiornaCoordinate neither shows a
				// dialog for its response nor moves the taxi; it only clears the flag.
				new TaskRecuperaCoordinate().execute(TrackingPrenotazione);
			}
			else
			{
				this.TrackingTassista = false;
				LayoutTmp.setVisibility(View.VISIBLE);
				immagine_prenota.setImageResource(R.drawable.immagine_prenota);
				immagine_prenota_grande.setImageResource(R.drawable.immagine_prenota_grande);
				immagine_lista.setVisibility(View.VISIBLE);
				immagine_lista_grande.setVisibility(View.VISIBLE);
				immagine_opzioni.setVisibility(View.VISIBLE);
				immagine_opzioni_grande.setVisibility(View.VISIBLE);
				// Removes the driver popup view from the map.
				map_Gps.removeAllViews();
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	******************************************** PRENOTAZIONE *****************************************************
	************************************************************************************************************/
	
	public void AzzeraPrenotazione()
	{
		// Resets the form to defaults: the current date and time, the trattino name and the fixed
		// defaults for menu fields with their matching labels. It has no try/catch, so failures
		// reach the caller, such as GestioneAvvio or CompletaPrenotazione.
		this.prenota_nome = Risorse.getString(R.string.campo_trattino);
		this.campo_nome.setText(prenota_nome);
		this.campo_cellulare.setText(this.CFG_SimGPS);
		
		Calendar c = Calendar.getInstance();
		Anno = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which matches what the date picker and
		// AggiornaDataSelezionata expect.
		Mese = c.get(Calendar.MONTH);
		Giorno = c.get(Calendar.DAY_OF_MONTH);
	
		Ora = c.get(Calendar.HOUR_OF_DAY);
		Minuto = c.get(Calendar.MINUTE);
		
        AggiornaDataSelezionata();
        AggiornaOraSelezionata();
        
		this.prenota_arrivo = Risorse.getString(R.string.campo_nessun_indirizzo_arrivo);
		this.campo_arrivo.setText(prenota_arrivo);
		
		this.prenota_posti = "1";
		this.campo_posti.setText(Risorse.getString(R.string.campo_posto));
		
		this.prenota_valigie = "0";
		this.campo_valigie.setText(Risorse.getString(R.string.campo_valigia));
		
		this.prenota_bagaglio = "7";
		this.campo_bagaglio.setText(Risorse.getString(R.string.campo_nessuno));
		
		this.prenota_pagamento = "2";
		this.campo_pagamento.setText(Risorse.getString(R.string.campo_contanti));
		
		this.prenota_disabili = "0";
		this.campo_disabili.setText(Risorse.getString(R.string.campo_no));
		
		this.prenota_animali = "0";
		this.campo_animali.setText(Risorse.getString(R.string.campo_no));
		
	}
	
	/**
	 * Builds a summary of the booking and confirms it before starting the booking task. The phone
	 * number shown is CFG_SimGPS, not the contents of campo_cellulare.
	 */
	public void EffettuaPrenotazione()
	{
		try
		{
			String Domanda = "";
			
			//MESSAGGIO INFORMAZIONI
	    	AlertDialog MsgBoxPrenotazione =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxPrenotazione.setTitle(Risorse.getString(R.string.prenotazione));
		    
		    //MESSAGGIO PRINCIPALE
			Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_nome) +" " + this.prenota_nome;
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_cellulare) +" " + this.CFG_SimGPS;
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_data) +" " + this.prenota_data;
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_ora) +" " + this.prenota_ora;
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_partenza) +" " + this.prenota_partenza;
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_arrivo) +" " + this.prenota_arrivo;	    	
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_posti) +" " + this.prenota_posti;
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_valigie) +" " + this.prenota_valigie;
	    	// Baggage, payment, disability and animal lines show the button labels, because the
	    	// prenota_* fields for them hold menu ids.
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_bagaglio) +" " + this.campo_bagaglio.getText().toString();	    	
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_pagamento) +" " + this.campo_pagamento.getText().toString();
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_disabili) +" " + this.campo_disabili.getText().toString();
	    	Domanda = Domanda + "\n" + Risorse.getString(R.string.opzioni_animali) +" " + this.campo_animali.getText().toString();
	    			
	    			
    		Domanda = Domanda + "\n\n" + Risorse.getString(R.string.prenotazione_richiesta);
	    	MsgBoxPrenotazione.setMessage(Domanda);
	        
	        //BOTTONE SI
	    	MsgBoxPrenotazione.setButton("Si",new DialogInterface.OnClickListener() 
				    {
				      public void onClick(DialogInterface dialog,int which)
				      {					
				    	  dialog.dismiss();
				    	  // Both booking images stay disabled until CompletaPrenotazione, which
				    	  // blocks a second submission while one is running.
				    	  immagine_prenota.setEnabled(false);
				    	  immagine_prenota_grande.setEnabled(false);
				    	  new TaskPrenotazionePassenger().execute();
				      }
				    });
	    	
	    	//BOTTONE NO
	    	MsgBoxPrenotazione.setButton2("No",new DialogInterface.OnClickListener() 
				    {
				      public void onClick(DialogInterface dialog,int which)
				      {
				    	  dialog.dismiss();
				      }
				    });
	    	
		    //MOSTRA MESSAGGIO
	        MsgBoxPrenotazione.show();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Re-enables booking and clears the form before reporting the result. A result of 0 means
	 * failure; any other number is shown after the success text.
	 */
	public void CompletaPrenotazione(int Risultato)
	{
		try
		{
			immagine_prenota.setEnabled(true);
			immagine_prenota_grande.setEnabled(true);
			AzzeraPrenotazione();
	    	AlertDialog MsgBoxInfo =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxInfo.setTitle(Risorse.getString(R.string.prenotazione));

	    	if(Risultato == 0)
	    	{
	    		//TESTO
	    		MsgBoxInfo.setMessage("\n" + Risorse.getString(R.string.prenotazione_nok));
	    	}
	    	else
	    	{
	    		//TESTO
	    		MsgBoxInfo.setMessage("\n" + Risorse.getString(R.string.prenotazione_ok) +"  "+ Risultato);
	    	}
	        
	        //BOTTONE OK
	    	MsgBoxInfo.setButton("Ok",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		      }
		    });
	        
		    //MOSTRA MESSAGGIO
	    	MsgBoxInfo.show();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * "ND" means no driver is available and only an Ok dialog is shown. Otherwise the dialog shows
	 * the driver name and minutes, and the answer is sent with Stato as its first argument:
	 * "PASSENGER_OK" with the time, or "WAIT_NOK" with "0".
	 */
	public void TaxiInIngresso(String Stato,String Tempo,String Nome)
	{
		try
		{
			//MESSAGGIO INFORMAZIONI
			String Messaggio = "";
	    	AlertDialog MsgBoxPrenotazione =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxPrenotazione.setTitle(Risorse.getString(R.string.prenotazione_conferma));
		    
		    //MESSAGGIO PRINCIPALE
			if(Stato.equalsIgnoreCase("ND"))
			{
				Messaggio = Messaggio + "\n" + Risorse.getString(R.string.prenotazione_nessun_tassista);
		    	MsgBoxPrenotazione.setMessage(Messaggio);
		        
		        //BOTTONE OK
		    	MsgBoxPrenotazione.setButton("Ok",new DialogInterface.OnClickListener() 
			    {
			      public void onClick(DialogInterface dialog,int which)
			      {
			    	dialog.dismiss();
			      }
			    });
			    
			    //MOSTRA MESSAGGIO
		    	MsgBoxPrenotazione.show();
			}
			else
			{
				Messaggio = Messaggio + "\n" + Risorse.getString(R.string.prenotazione_tassista) +" [" + Nome + "] sarà da lei tra " + Tempo + " minuti." + "\n" + Risorse.getString(R.string.prenotazione_accettare);
				MsgBoxPrenotazione.setMessage(Messaggio);
		        
		    	//BOTTONE SI
		    	MsgBoxPrenotazione.setButton("Si",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int which)
					{
						dialog.dismiss();
						new TaskConfermaPrenotazionePassenger().execute(Stato,"PASSENGER_OK",Tempo);
					}
				});
			    	
				//BOTTONE NO
				MsgBoxPrenotazione.setButton2("No",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int which)
					{
						dialog.dismiss();
						new TaskConfermaPrenotazionePassenger().execute(Stato,"WAIT_NOK","0");
					}
				});
			    	
				//MOSTRA MESSAGGIO
				MsgBoxPrenotazione.show();
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/************************************************************************************************************
	********************************************* ELENCO CORSE ************************************************
	************************************************************************************************************/
	
	public void AggiornaElencoCorse()
	{
		// Re-enables the refresh button and replaces the list adapter with a fresh copy of
		// ElencoCorse.
		bottone_corse.setEnabled(true);
		ArrayList<GestioneCorse> ListaTmp = new ArrayList<GestioneCorse>();
		ListaTmp.addAll(Arrays.asList(ElencoCorse));
		ListAdapterCorse = new AdapterCorse(this, ListaTmp);
	    list_corse.setAdapter(ListAdapterCorse);
	}
	
	/************************************************************************************************************
	******************************************** GOOGLE MAPS ******************************************************
	************************************************************************************************************/
	
	class MapOverlay extends com.google.android.maps.Overlay 
	{
	    /**
	     * Draws the taxi bitmap only while tracking, with its top-left corner at map_Punto's
	     * screen position. The bitmap is decoded again on every draw.
	     */
	    @Override
	    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	    {
	    	super.draw(canvas, mapView, shadow);
	    	if(TrackingTassista)
	    	{
		    	try
		    	{
		    		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.taxi_tracker);            
	
		    		Point screenPts = new Point();
		    		mapView.getProjection().toPixels(map_Punto, screenPts);
		    		canvas.drawBitmap(bmp, screenPts.x, screenPts.y, null);        
		    	}
		    	catch(Exception e)
		    	{
		    		Log.i("RADAR", "MapOverlay. Errore: " + e.getMessage());
		    	}
	    	}
	        return true;            
	    }
	
	    /**
	     * When not tracking, a finger lift reverse-geocodes the current map centre without moving
	     * the map. Returning false leaves the touch to the map, so panning still works.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event, MapView mapView) 
	    {   
	        try 
	        {        
	            if (event.getAction() == MotionEvent.ACTION_UP && !TrackingTassista) 
	            {                
	            	GeoPoint initGeoPoint = map_Gps.getMapCenter();
	            	// GeoPoint stores microdegrees, so dividing by 1e6 gives degrees again.
	            	AggiornaPosizioneMappa(initGeoPoint.getLatitudeE6()/1e6,initGeoPoint.getLongitudeE6()/1e6,false);    
	            }
	        } 
	        catch (Exception e) 
	        {
	        	Log.i("LOCATION", "onTouchEvent. Errore: " + e.getMessage());    
	        }
	        return false;
	    }
	}

	/**
	 * Only the "Confermato" state allows tracking; any other state shows a not-confirmed notice.
	 * It stores the id and nickname before asking for coordinates, because the popup and polling
	 * use them.
	 */
	public void RecuperaCoordinate(String IdPrenotazione,String Stato,String Nickname)
	{
		try
		{
			if(!Stato.equalsIgnoreCase("Confermato"))
			{
				//MESSAGGIO INFORMAZIONI
		    	AlertDialog MsgBoxInfo =new AlertDialog.Builder(this).create();
		    	
		    	MsgBoxInfo.setTitle(Risorse.getString(R.string.tracker_bottone));

		    	//TESTO
		    	MsgBoxInfo.setMessage("\n" + Risorse.getString(R.string.tracker_non_confermato));
		        
		        //BOTTONE OK
		    	MsgBoxInfo.setButton("Ok",new DialogInterface.OnClickListener() 
			    {
			      public void onClick(DialogInterface dialog,int which)
			      {
			    	dialog.dismiss();
			      }
			    });
		        
		      //MOSTRA MESSAGGIO
		    	MsgBoxInfo.show();
			}
			else
			{
				this.TrackingPrenotazione = IdPrenotazione;
				this.TrackingNome = Nickname;
				new TaskRecuperaCoordinate().execute(this.TrackingPrenotazione);
			}
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","RecuperaPosizione. Errore: " +e.getMessage());
		}
	}
	
	/**
	 * Asks for confirmation before starting the cancellation task for this booking id.
	 */
	public void AnnullaPrenotazione(String IdPrenotazione)
	{
		try
		{
			//MESSAGGIO INFORMAZIONI
	    	AlertDialog MsgBoxInfo =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxInfo.setTitle(Risorse.getString(R.string.app_nome));
	    	
	        MsgBoxInfo.setMessage("\n" + Risorse.getString(R.string.annulla_domanda));
		    
	        //BOTTONE SI
	        MsgBoxInfo.setButton("Si",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		    	new TaskAnnullaPrenotazione().execute(IdPrenotazione);
		      }
		    });
		    
	        //BOTTONE NO
	        MsgBoxInfo.setButton2("No",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		      }
		    });
	        
		    //MOSTRA MESSAGGIO
	        MsgBoxInfo.show();
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","RecuperaPosizione. Errore: " +e.getMessage());
		}
	}
	
	/**
	 * Shows the cancellation result text exactly as received.
	 */
	public void EsitoAnnullamento(String Messaggio)
	{
		try
		{
			//MESSAGGIO INFORMAZIONI
	    	AlertDialog MsgBoxInfo =new AlertDialog.Builder(this).create();
	    	
	    	MsgBoxInfo.setTitle(Risorse.getString(R.string.annulla_titolo));
	    	
	        MsgBoxInfo.setMessage("\n" + Messaggio);
		    
	        //BOTTONE OK
	        MsgBoxInfo.setButton("Ok",new DialogInterface.OnClickListener() 
		    {
		      public void onClick(DialogInterface dialog,int which)
		      {
		    	dialog.dismiss();
		      }
		    });
	        
		    //MOSTRA MESSAGGIO
	        MsgBoxInfo.show();
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","EsitoAnnullamento. Errore: " +e.getMessage());
		}
	}
	
	/**
	 * A response with neither flag set comes from RecuperaCoordinate. It opens the dialog that
	 * either reports "N" as out of time or offers to follow the driver at the given distance. A
	 * response that arrives while tracking and with a timer request pending only moves the taxi.
	 * Every call ends by clearing TrackingTask.
	 */
	public void AggiornaCoordinate(String Esito,String Latitudine,String Longitudine,String Distanza)
	{
		try
		{
			if(!TrackingTassista && !TrackingTask)
			{
				//MESSAGGIO INFORMAZIONI
				AlertDialog MsgBoxInfo =new AlertDialog.Builder(this).create();
				MsgBoxInfo.setTitle(Risorse.getString(R.string.tracker_bottone));
				if(Esito.equalsIgnoreCase("N"))
				{
					//MESSAGGIO
					MsgBoxInfo.setMessage("\n" + Risorse.getString(R.string.tracker_fuori_tempo));
	        
					//BOTTONE OK
					MsgBoxInfo.setButton("Ok",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int which)
						{
							dialog.dismiss();
						}
					});
				}
				else
				{
					//MESSAGGIO
					MsgBoxInfo.setMessage("\n" + Risorse.getString(R.string.tracker_distanza) + " "+ Distanza + " " + Risorse.getString(R.string.tracker_km)+"\n"+Risorse.getString(R.string.tracker_seguire));
	        
					//BOTTONE SI
					MsgBoxInfo.setButton("Si",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int which)
						{
							dialog.dismiss();
							AttivazioneTracker(true);
							// Tracking is turned on before the first position is placed, so the
							// overlay added next already draws the marker.
							AggiornaPosizioneTaxi(Double.parseDouble(Latitudine),Double.parseDouble(Longitudine),Distanza);
						}
					});
	        
					//BOTTONE NO
					MsgBoxInfo.setButton2("No",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int which)
						{
							dialog.dismiss();
							AttivazioneTracker(false);
						}
					});
				}
		        
				//MOSTRA MESSAGGIO
				MsgBoxInfo.show();
			}
			
			if(TrackingTassista && TrackingTask)
			{
				AggiornaPosizioneTaxi(Double.parseDouble(Latitudine),Double.parseDouble(Longitudine),Distanza);
			}
			// Clearing the flag lets the next timer tick start a new request.
			TrackingTask = false;
		}
		catch(Exception e)
		{
			Log.i("TAXIAPP","RecuperaPosizione. Errore: " +e.getMessage());
		}
	}
	
	/**
	 * Centres the map at zoom 18 on the taxi, replaces all overlays with one MapOverlay, and
	 * anchors a single popup at the point showing the driver name and distance.
	 */
	public void AggiornaPosizioneTaxi(double latitudine, double longitudine, String Distanza)
	{
		// Converts degrees to integer microdegrees by truncation. For example, 45.4642 becomes
		// 45464200, which fits in an int for any valid latitude or longitude.
		int latE6 = (int) (latitudine*1e6);
		int longE6 = (int) (longitudine* 1e6);
		try
		{
			//CREA IL PUNTO SULLA MAPPA
			this.map_Punto = new GeoPoint(latE6, longE6);
				
			//AGGIORNAMENTO DELLA MAPPA
			this.map_Controller.animateTo(this.map_Punto);
			this.map_Controller.setZoom(18); 
				
			//AGGIORNAMENTO OVERLAY
			MapOverlay mapOverlay = new MapOverlay(); 
			List<Overlay> listOfOverlays = map_Gps.getOverlays(); 
			listOfOverlays.clear(); 
			listOfOverlays.add(mapOverlay); 
				
			//POP UP
			View popUp = getLayoutInflater().inflate(R.layout.custom_mappa, map_Gps, false);
			// Bottom-centre gravity with no offset places the popup just above the anchored point.
			MapView.LayoutParams mapParams = new MapView.LayoutParams(
			MapView.LayoutParams.WRAP_CONTENT,
			MapView.LayoutParams.WRAP_CONTENT,
			map_Punto,
			0, 0,
			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				
			// Removing existing views keeps at most one popup on the map.
			this.map_Gps.removeAllViews();
			this.map_Gps.addView(popUp,mapParams);
			this.map_Gps.invalidate();
				
			//GESTIONE NOME
			TextView campo_nome = (TextView) popUp.findViewById(R.id.mappa_nome);
			// The local campo_nome hides the form field of the same name and refers to the popup's
			// name label.
			campo_nome.setText(this.TrackingNome);
				
			//GESTIONE POP UP
			TextView campo_distanza = (TextView) popUp.findViewById(R.id.mappa_distanza);
			campo_distanza.setText(Distanza + " km");
		}
		catch(Exception e)
		{
			Log.i("LOCATION", "AggiornaPosizioneTaxi. Errore: " + e.getMessage()); 
		}
	}
	
	/**
	 * With animate set, it moves the map to the point and installs the MapOverlay, and that
	 * overlay is what enables touch re-geocoding. In both cases it reverse-geocodes the point and
	 * fills the departure fields from the first address found.
	 */
	public void AggiornaPosizioneMappa(double latitudine, double longitudine, boolean animate)
	{
		 try
		 {		
			String Indirizzo = "";
			int latE6 = (int) (latitudine*1e6);
			int longE6 = (int) (longitudine* 1e6);
			Log.i("LOCATION","Latitudine: " + latitudine);
			Log.i("LOCATION","Longitudine: " + longitudine);
			if(animate)
			{
				//CREA IL PUNTO SULLA MAPPA
				this.map_Punto = new GeoPoint(latE6, longE6);
			
				//AGGIORNAMENTO DELLA MAPPA
				this.map_Controller.animateTo(this.map_Punto);
				this.map_Controller.setZoom(18); 
			
				//AGGIORNAMENTO OVERLAY
				MapOverlay mapOverlay = new MapOverlay(); 
				List<Overlay> listOfOverlays = map_Gps.getOverlays(); 
				listOfOverlays.clear(); 
				listOfOverlays.add(mapOverlay); 
				this.map_Gps.invalidate();
			}
		
			//AGGIORNAMENTO DEL TESTO DELLA RICERCA
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		    // Asks for at most one address. An empty list takes the no-address branch, and an I/O
		    // failure goes to the catch and leaves the fields unchanged.
		    List<Address> addresses = geocoder.getFromLocation(latitudine, longitudine, 1);
		    if(addresses.size() > 0) 
		    {
		    	//getMaxAddressLineIndex restituisce l'indice dell'ultima riga, quindi va inclusa
		    	for(int i=0;i<=addresses.get(0).getMaxAddressLineIndex(); i++)
		    	{
		    		Log.i("LOCATION","Indirizzo: " + addresses.get(0).getAddressLine(i));
		    		if(Indirizzo.equalsIgnoreCase(""))
		    		{
		    			Indirizzo = addresses.get(0).getAddressLine(i);
		    		}
		    		else
		    		{
		    			Indirizzo = Indirizzo + "\n"+addresses.get(0).getAddressLine(i);
		    		}
		    	}
		    	// Coordinates are stored only together with an address, so the departure text and
		    	// its coordinates always change together.
		    	this.partenza_latitudine = latitudine;
		    	this.partenza_longitudine = longitudine;
		    	this.prenota_partenza = Indirizzo;
		    	this.campo_ricerca.setText(Indirizzo); 	
		    	this.campo_ricerca_grande.setText(Indirizzo);
		    	this.campo_partenza.setText(Indirizzo);
		    }
		    else
		    {
		    	// With no address the coordinates are zeroed but prenota_partenza keeps its
		    	// previous text, and only the visible fields show the no-address message.
		    	this.partenza_latitudine = 0;
		    	this.partenza_longitudine = 0;
		    	this.campo_ricerca.setText(Risorse.getString(R.string.campo_nessun_indirizzo_partenza)); 
		    	this.campo_ricerca_grande.setText(Risorse.getString(R.string.campo_nessun_indirizzo_partenza));
		    	this.campo_partenza.setText(Risorse.getString(R.string.campo_nessun_indirizzo_partenza));
		    }
		 }
		 catch(Exception e)
		 {
			 Log.i("LOCATION","AggiornaPosizioneMappa. Errore: " + e.getMessage());
		 }
	}
}
