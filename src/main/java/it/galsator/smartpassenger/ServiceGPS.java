/*
 * Tracks the device position from both the GPS and the network providers, and reports position and
 * status to the SmartPassenger activity held in the static MainActivity field. onStart first drops
 * any earlier registrations. It then registers a connectivity receiver, a GPS status listener and
 * one location listener shared by both providers. It seeds UltimaPosizione from the last known
 * location and, if one exists, centres the map at once; otherwise the first fix that arrives does
 * it. UltimaPosizione and UltimoAggiornamento are shared between the location listener, which
 * writes them, and the GPS status listener, which judges freshness from them. setMainActivity has
 * to run before the service starts, because every listener reads or writes fields through
 * MainActivity.
 */
package it.galsator.smartpassenger;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class ServiceGPS  extends Service
{
	// Oggetti per la gestione del GPS
	protected LocationManager Manager;
	/**
	 * A single instance receives updates from both providers, so a GPS fix and a network fix
	 * overwrite the same state.
	 */
	protected LocationListener Listener;
	private NetworkStatusListener ListenerStatoNetwork;
	private GpsStatusListener ListenerStatoGps;
	
    // Gestione localizzazione
    private static final long GPS_TEMPO_MINIMO = 1000;                                      // 1 secondo
    private static final long GPS_DISTANZA_MINIMA = 0;                                      // 0 metri
    /**
     * Not final, and the satellite-status check doubles it each time it runs: 30000 gives a
     * freshness window of 60000 ms.
     */
    public static long GPS_INTERVALLO_AGGIORNAMENTO = 30000;                                // 30 secondi
    
    /**
     * Static so GetLocation can serve it without an instance. It stays null until a last known
     * location or a fix arrives, and onStart clears it again.
     */
    private static Location UltimaPosizione = null;
    /**
     * Uses elapsedRealtime, so freshness checks are not affected by changes to the wall clock.
     */
    private long UltimoAggiornamento = SystemClock.elapsedRealtime();
    private static SmartPassenger MainActivity;
    /**
     * True means the map has not been centred yet, so the next usable fix should move it.
     */
    private boolean AggiornaLocalizzazione = false;
    
    @Override
    public IBinder onBind(Intent arg0) 
	{
		// Returning null makes the service start-only; clients cannot bind to it.
		return null;
	}

    /**
     * Each start resets the position state, registers all listeners again (removing those of an
     * earlier start), and moves the map at once if a cached position exists.
     */
    public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

		try 
		{
			// Reset
			RimuoviListener();
			// Clearing the cached position means a stale fix from an earlier start cannot centre
			// the map or count as fresh.
			UltimaPosizione = null;
			UltimoAggiornamento = SystemClock.elapsedRealtime();
			
			// Inizializzazione gestore stato network
			ListenerStatoNetwork = new NetworkStatusListener();
			registerReceiver(ListenerStatoNetwork, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			
			// Inizializzazione gestore GPS
			ListenerStatoGps = new GpsStatusListener(); 
			
			// Inizializzazione Location Manager
			Listener = new MyLocationListener();
			Manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Manager.addGpsStatusListener(ListenerStatoGps);
			
			// GPS updates arrive at most once per second with no distance threshold; network
			// updates below use a minimum time of 0.
			Manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_TEMPO_MINIMO, GPS_DISTANZA_MINIMA, Listener);
			Manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, GPS_DISTANZA_MINIMA, Listener);
			
			// The network fix is taken first, and the GPS last known location is used only if the
			// network gave nothing, so a cached network position wins over a cached GPS one.
			if (Manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				UltimaPosizione = Manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (Manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				if (UltimaPosizione == null)
					UltimaPosizione = Manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
        	// With a cached position the map moves now and the flag is cleared, so later fixes do
        	// not move the map again; without one, the flag makes the first incoming fix do it.
        	if (UltimaPosizione != null)
        	{
        		AggiornaLocalizzazione = false;
    			Log.i("LOCATION", "Last Location Network. Latitudine: " + UltimaPosizione.getLatitude());
    			Log.i("LOCATION", "Last Location Network. Longitudine: " + UltimaPosizione.getLongitude());
    			Log.i("LOCATION", "Last Location Network. VerificaLocalizzazione: " + AggiornaLocalizzazione);        		
        		MainActivity.AggiornaPosizioneMappa(UltimaPosizione.getLatitude(), UltimaPosizione.getLongitude(), true);
        	}
        	else
        	{
        		AggiornaLocalizzazione = true;
        	}
		} 
		catch (Exception ex)
		{
			// Any exception ends the remaining steps and is only logged, so registrations made
			// before the failure stay active.
			Log.i("GPS", "RecuperaConfigurazione. Errore: " + ex.getMessage());
		}
	}

    public void onDestroy() 
	{
		// Without this, the receiver and the location updates would outlive the service.
		RimuoviListener();
		super.onDestroy();
	}

	/**
	 * Removes the receiver and listeners that onStart registered, if it did.
	 */
	private void RimuoviListener()
	{
		try
		{
			// Manager is assigned only in onStart, so when it is null there is nothing registered
			// to remove.
			if (Manager != null)
			{
				unregisterReceiver(ListenerStatoNetwork);
				Manager.removeUpdates(Listener);
				Manager.removeGpsStatusListener(ListenerStatoGps);
			}
		}
		catch (Exception ex)
		{
			Log.i("GPS", "RimuoviListener. Errore: " + ex.getMessage());
		}
	}

	public static void setMainActivity(SmartPassenger mainActivity) 
	{
		MainActivity = mainActivity;
	}

	public static SmartPassenger GetMainActivity() 
	{
		return MainActivity;
	}

	public static Location GetLocation() 
	{
		return UltimaPosizione;
	}

	
	/**
	 * Receives fixes from both providers. Each non-null fix replaces the cached position and
	 * restarts the freshness clock.
	 */
	private class  MyLocationListener implements LocationListener 
	{
		public void onLocationChanged(Location location) 
		{
			if (location != null) 
			{
				try
				{
					Log.i("GPS", "Location changed");
					UltimaPosizione = location;
					UltimoAggiornamento = SystemClock.elapsedRealtime();
					
					// Aggiornamento mappa
	            	if (AggiornaLocalizzazione && MainActivity.TuttoRecuperato)
	            	{
	            		AggiornaLocalizzazione = false;
	            		MainActivity.AggiornaPosizioneMappa(UltimaPosizione.getLatitude(), UltimaPosizione.getLongitude(), true);
	            	}
				}
				catch (Exception ex)
				{
					Log.i("LOCATION", "Errore onLocationChanged: " + ex.getMessage());
				}
			}
		}

		/**
		 * Provider enable and disable events are ignored here; status comes from the GPS status
		 * listener and the connectivity receiver instead.
		 */
		public void onProviderDisabled(String provider) 
		{
		}

		public void onProviderEnabled(String provider) 
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}

	}

	// Gestione NETWORK
	private class NetworkStatusListener extends BroadcastReceiver 
	{
	    /**
	     * WIFI and MOBILE both count as NETWORK_ATTIVO. Any other type, or no active network, gives
	     * NETWORK_NON_ATTIVO.
	     */
	    public void onReceive(Context context, Intent intent) 
	    {
	    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        // Returns null when no network is active, which the else branch maps to
	        // NETWORK_NON_ATTIVO.
	        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	        if(activeNetInfo != null) 
	        { 
	        	String nome = activeNetInfo.getTypeName().toString().toUpperCase();
	        	if (nome.equalsIgnoreCase("WIFI"))
	        	{
	        		MainActivity.Stato_NETWORK = MainActivity.NETWORK_ATTIVO;
	        	}
	        	else if (nome.equalsIgnoreCase("MOBILE"))
	        	{
	        		MainActivity.Stato_NETWORK = MainActivity.NETWORK_ATTIVO;
	        	}
	        	else
	        	{
	        		MainActivity.Stato_NETWORK = MainActivity.NETWORK_NON_ATTIVO;
	        	}
	        }
	        else
	        {
        		MainActivity.Stato_NETWORK = MainActivity.NETWORK_NON_ATTIVO;
	        }
	    }	     
	}     
    
	// Gestione stato GPS
	private class GpsStatusListener implements GpsStatus.Listener 
	{
		/**
		 * STARTED means the receiver is waiting for a fix (GPS_ATTESA), STOPPED means not active,
		 * and FIRST_FIX means active. Other event types leave Stato_GPS unchanged.
		 */
		public void onGpsStatusChanged(int EventoGPS) 
		{
			switch(EventoGPS)
			{
				case GpsStatus.GPS_EVENT_STARTED:
					MainActivity.Stato_GPS = MainActivity.GPS_ATTESA;
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					MainActivity.Stato_GPS = MainActivity.GPS_NON_ATTIVO;
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					MainActivity.Stato_GPS = MainActivity.GPS_ATTIVO;
					break;
				// Satellite events repeat, so the state is recomputed every time. It is GPS_ATTIVO if
				// a position arrived in the last 60000 ms, otherwise GPS_NON_ATTIVO. Network-provider
				// fixes also reset UltimoAggiornamento.
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					boolean GpsTmp = false;
					// Example: last fix at 100000 ms elapsed and a satellite event at 150000 gives
					// 50000 < 60000, so GPS_ATTIVO; the same fix seen at 170000 gives 70000, so
					// GPS_NON_ATTIVO.
					if ((UltimaPosizione != null) && ((SystemClock.elapsedRealtime() - UltimoAggiornamento) < GPS_INTERVALLO_AGGIORNAMENTO * 2))
					{
						GpsTmp = true;
					}
					if (GpsTmp)
					{
						MainActivity.Stato_GPS = MainActivity.GPS_ATTIVO;
					}
					else
					{
						MainActivity.Stato_GPS = MainActivity.GPS_NON_ATTIVO;
					}
					break;
				default:
					break;
			}
		}
	}
	
}
