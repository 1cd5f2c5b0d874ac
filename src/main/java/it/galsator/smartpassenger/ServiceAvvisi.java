/*
 * Runs a repeating timer inside an Android service that first loads the app's startup data and
 * then polls the server for passenger messages, all through SOAP calls made with ksoap2. The
 * Handler runnable fires every CFG_Timer_Avvisi milliseconds and, while the network is active,
 * walks a fixed chain: configuration, then the baggage list, then the payment list, then marking
 * everything retrieved and calling GestioneAvvio. Each step is an AsyncTask whose doInBackground
 * makes the call and whose onPostExecute sets a flag on the shared SmartPassenger object, so a
 * later tick sees the flag and moves on. A per-kind boolean stops the tick from launching a second
 * task of the same kind while one is pending, and a 15-second throttle spaces out the connection
 * check against the test URL. setMainActivity must run before the service starts, because every
 * step reads and writes that static reference.
 */
package it.galsator.smartpassenger;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceAvvisi extends Service {
	/**
	 * Static and shared by the service and all its tasks; it holds the network state,
	 * configuration and retrieval flags that decide which step the timer takes next.
	 */
	private static SmartPassenger MainActivity;
	/**
	 * Set true when the tick launches the matching task and cleared in that task's onPostExecute,
	 * so at most one task of that kind is queued by the tick at a time.
	 */
	private boolean task_configurazione=false;
	private boolean task_bagagli=false;
	private boolean task_pagamenti=false;
	private boolean task_generale=false;
	/**
	 * elapsedRealtime of the last connection check, compared against TEMPO_VERIFICA to throttle
	 * TaskVerificaUrl.
	 */
	private long Tempo_UltimaVerifica;
	private static long TEMPO_VERIFICA=15000;
	private Handler mHandler;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a started service only; clients cannot bind to it.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			Log.i("AVVISI","Avvio Timer");
			// A new start clears all four in-flight flags, so the chain resumes from whatever
			// retrieval flags SmartPassenger still holds.
			task_configurazione=false;
			task_bagagli=false;
			task_pagamenti=false;
			task_generale=false;
			// Starting the throttle clock now means the first connection check waits at least 15
			// seconds after start.
			Tempo_UltimaVerifica=SystemClock.elapsedRealtime();		
			// This Handler binds to the thread running onStart, the main thread. run() and every
			// onPostExecute therefore share one thread, and the flags need no locking. A later
			// start keeps it, so removeCallbacks reaches the runnable already queued.
			if (mHandler==null) mHandler=new Handler();
			mHandler.removeCallbacks(mUpdateTimeTask);
			// If setMainActivity has not been called, this throws, the catch logs it, and no tick
			// is ever scheduled.
			mHandler.postDelayed(mUpdateTimeTask, MainActivity.CFG_Timer_Avvisi);	
		} catch (Exception e) {
			Log.i("AVVISI","OnStart. Errore: "+e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		// Only the pending tick is cancelled; AsyncTasks already executing still run their
		// onPostExecute.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}
	
	private Runnable mUpdateTimeTask=new Runnable() {
		public void run() {
			try {
				if (MainActivity.Stato_NETWORK==MainActivity.NETWORK_ATTIVO) {
					// Connection checks run only after a message poll has failed (which clears
					// CFG_Connessione_Avvisi) and only when a secondary server is configured.
					if (!MainActivity.CFG_Connessione_Avvisi && !MainActivity.CFG_SERVER_SECONDARIO.equalsIgnoreCase("")) {
						// Example: last check at 100000 ms and now 112000 ms gives 12000, under
						// 15000, so the check is skipped until 115000 ms.
						if ((SystemClock.elapsedRealtime()-Tempo_UltimaVerifica)>=TEMPO_VERIFICA) {
							Tempo_UltimaVerifica=SystemClock.elapsedRealtime();	
							new TaskVerificaUrl().execute();
						}					
					}					
					// Once everything is retrieved, the configuration, baggage and payment
					// branches below are never entered again; each tick only polls for a message.
					if (MainActivity.TuttoRecuperato) {
						if (!task_generale) {
							task_generale=true;
							Log.i("AVVISI","Gestione Avvisi. Esecuzione Task Messaggio Passenger");
							new TaskRecuperaMessaggioPassegner().execute();
						}						
					} else {		
						if (!MainActivity.ConfigurazioneRecuperata) {
							if (!task_configurazione) {
								task_configurazione=true;
								Log.i("SERVER","Esecuzione Task Configurazione");
								new TaskRecuperaConfigurazione().execute();
							}
						} else {
							// With CFG_Attivazione 0 the chain stops here. The login page is requested
							// on every tick while the splash page shows.
							if (MainActivity.ConfigurazioneRecuperata && MainActivity.CFG_Attivazione==0 && MainActivity.Display_PaginaCorrente==MainActivity.PAGINA_SPLASH) {
								MainActivity.MostraPagina(MainActivity.PAGINA_LOGIN);								
							} else {
								// The ConfigurazioneRecuperata test repeats what the else already
								// guarantees; what matters here is CFG_Attivazione being 1 and the
								// baggage list still missing.
								if (MainActivity.ConfigurazioneRecuperata && MainActivity.CFG_Attivazione==1 && !MainActivity.BagagliRecuperati) {
									if (!task_bagagli) {
										task_bagagli=true;
										Log.i("AVVISI","Esecuzione Task Parcheggi");
										new TaskRecuperaBagagli().execute();
									}								
								}  else {							
									if (MainActivity.ConfigurazioneRecuperata && MainActivity.CFG_Attivazione==1 && !MainActivity.PagamentiRecuperati) {
										if (!task_pagamenti) {
											task_pagamenti=true;
											Log.i("AVVISI","Esecuzione Task Parcheggi");
											new TaskRecuperaPagamenti().execute();
										}								
									} else {
										// TuttoRecuperato is set before GestioneAvvio, so the very
										// next tick switches to message polling.
										if (MainActivity.ConfigurazioneRecuperata && MainActivity.CFG_Attivazione==1 && !MainActivity.TuttoRecuperato) {
											MainActivity.TuttoRecuperato=true;
											MainActivity.GestioneAvvio();
										}
									}
								}
							}
						}
					}					
				}
				// The tick reschedules itself even when the network is down, and reads
				// CFG_Timer_Avvisi afresh, so a period changed by the configuration task takes
				// effect from here.
				mHandler.postDelayed(mUpdateTimeTask, MainActivity.CFG_Timer_Avvisi);	
			} catch (Exception e) {
				Log.i("AVVISI","Timer. Errore: "+e.getMessage());
			}			
		}
	};	
	
	/**
	 * Fetches the baggage list for the device IMEI and stores it in SmartPassenger.ElencoBagagli;
	 * only an "OK" result lets the chain advance.
	 */
	private class TaskRecuperaBagagli extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String Esito="OK";
			GestioneBagagli SingoloBagaglio;
			try {				
				Log.i("AVVISI","Recupera bagagli: "+MainActivity.CFG_Imei);
				SoapObject request = new SoapObject(MainActivity.NAMESPACE,"RecuperaElencoBagagliPassenger");
				request.addProperty("Imei",MainActivity.CFG_Imei);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = request;		
				envelope.dotNet = true;
				envelope.setAddAdornments(false);
				envelope.implicitTypes=true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.CFG_URL,20000);
				androidHttpTransport.debug=true;
				androidHttpTransport.call(MainActivity.NAMESPACE+"RecuperaElencoBagagliPassenger", envelope);			
				SoapObject resultsRequestSOAP = (SoapObject) envelope.getResponse();	
				// The array is sized to the response's child count and assigned before the loop
				// fills it, so a failure part-way leaves null slots while BagagliRecuperati stays
				// false and the next tick fetches again.
				MainActivity.ElencoBagagli=new GestioneBagagli[resultsRequestSOAP.getPropertyCount()];
				for (int i=0; i<MainActivity.ElencoBagagli.length; i++) {
					SoapObject pii = (SoapObject)resultsRequestSOAP.getProperty(i);
					SingoloBagaglio=new GestioneBagagli();
					// Each child is read by position: property 0 is the id, property 1 the
					// description; every entry starts checked.
					SingoloBagaglio._IdBagaglio=pii.getProperty(0).toString();
					SingoloBagaglio._Descrizione=pii.getProperty(1).toString();
					SingoloBagaglio._Checked=true;
					MainActivity.ElencoBagagli[i]=SingoloBagaglio;
				}			  
			} catch (Exception e) {
				Esito="NOK";				
				Log.i("AVVISI","RecuperaBagagli. Errore: "+e.getMessage());
			}
			return Esito;
		}
	
		protected void onProgressUpdate(String... progress) {
		}

		protected void onPostExecute(String Esito) {
			if (Esito.equalsIgnoreCase("OK")) {
				MainActivity.BagagliRecuperati=true;
			}
			// Cleared whatever the outcome, so a failed fetch is retried on the next tick.
			task_bagagli=false;
		}
	}	
	
	/**
	 * Fetches the configuration as one string and parses it into SmartPassenger fields; parsing
	 * happens on the main thread in onPostExecute.
	 */
	private class TaskRecuperaConfigurazione extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String Risultato="";
			try {				
				Log.i("AVVISI","Recupera Configurazione:"+MainActivity.CFG_Imei);
				SoapObject request = new SoapObject(MainActivity.NAMESPACE,"RecuperaConfigurazionePassenger");
				// Unlike the other calls, the IMEI is sent here with CFG_PREFISSO_IMEI in front,
				// together with the app version.
				request.addProperty("Imei",MainActivity.CFG_PREFISSO_IMEI+MainActivity.CFG_Imei);
				request.addProperty("Versione",MainActivity.CFG_Versione);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = request;		
				envelope.dotNet = true;
				envelope.setAddAdornments(false);
				envelope.implicitTypes=true;
				envelope.setOutputSoapObject(request);
				String url=MainActivity.CFG_URL;
				HttpTransportSE androidHttpTransport = new HttpTransportSE(url,20000);
				androidHttpTransport.debug=true;
				androidHttpTransport.call(MainActivity.NAMESPACE+"RecuperaConfigurazionePassenger", envelope);	
				Object resultsRequestSOAP = envelope.getResponse();				
				Risultato = resultsRequestSOAP.toString();
			} catch (Exception e) {
				Log.i("AVVISI","RecuperaConfigurazione. Errore: "+e.getMessage());
			}
			// On any failure Risultato stays empty; splitting it gives one empty field, parseInt
			// throws, and ConfigurazioneRecuperata stays false, so the next tick retries.
			return Risultato;
		}
	
		protected void onProgressUpdate(String... progress) {
		}

		protected void onPostExecute(String Risultato) {	
			try {
				// Expects at least four asterisk-separated fields: client code, SIM string,
				// activation, timer. Example: "12*ABC*1*5000" gives client code 12, SimGPS "ABC",
				// activation 1 and a 5000 ms tick.
				String[] temp=Risultato.split("\\*");
				MainActivity.CFG_CodiceCliente=Integer.parseInt(temp[0].toString());
				MainActivity.CFG_SimGPS=temp[1].toString();
				MainActivity.CFG_Attivazione=Integer.parseInt(temp[2].toString());
				MainActivity.CFG_Timer_Avvisi=Integer.parseInt(temp[3].toString());	
				Log.i("AVVISI","CFG_CodiceCliente: "+MainActivity.CFG_CodiceCliente);
				Log.i("AVVISI","CFG_SimGPS: "+MainActivity.CFG_SimGPS);
				Log.i("AVVISI","CFG_Attivazione: "+MainActivity.CFG_Attivazione);
				Log.i("AVVISI","CFG_Timer_Avvisi: "+MainActivity.CFG_Timer_Avvisi);				
				
				// Reached only after all four fields parsed, so a partial response never marks the
				// configuration as retrieved, though earlier fields may already have been
				// overwritten.
				MainActivity.ConfigurazioneRecuperata=true;
			} catch (Exception e) {
				Log.i("AVVISI","RecuperaConfigurazione. Errore: "+e.getMessage());
			}		
			task_configurazione=false;
		}
	}	
	
	private class TaskRecuperaMessaggioPassegner extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			// "N*N*N" is the no-message sentinel; it is also what a failed call returns, so
			// onPostExecute does nothing in both cases.
			String Risultato="N*N*N";
			try {							
				SoapObject request = new SoapObject(MainActivity.NAMESPACE,"RecuperaMessaggioPassegner");
				request.addProperty("Imei",MainActivity.CFG_Imei);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = request;		
				envelope.dotNet = true;
				envelope.setAddAdornments(false);
				envelope.implicitTypes=true;
				envelope.setOutputSoapObject(request);
				String url=MainActivity.CFG_URL;
				HttpTransportSE androidHttpTransport = new HttpTransportSE(url,20000);
				androidHttpTransport.debug=true;
				androidHttpTransport.call(MainActivity.NAMESPACE+"RecuperaMessaggioPassegner", envelope);	
				SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
				Risultato=result.toString().trim();
				Log.i("AVVISI","TaskRecuperaMessaggioPassegner. Risultato: "+Risultato);
			} catch (Exception e) {
				// Clearing this flag is what makes the tick start the throttled connection checks.
				MainActivity.CFG_Connessione_Avvisi=false;
				Log.i("AVVISI","TaskRecuperaMessaggioPassegner. Errore: "+e.getMessage());
			}
			return Risultato;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(String result) {	
			try {
				if (!result.equals("N*N*N")) {
					String[] Esito=result.split("\\*");
					Log.i("AVVISI","Gestione Avvisi. Campo 0: "+Esito[0]);
					Log.i("AVVISI","Gestione Avvisi. Campo 1: "+Esito[1]);
					Log.i("AVVISI","Gestione Avvisi. Campo 2: "+Esito[2]);				
					// The reply must have at least three asterisk-separated fields; fewer throws
					// ArrayIndexOutOfBounds, which is caught and logged without calling
					// TaxiInIngresso.
					MainActivity.TaxiInIngresso(Esito[0], Esito[1], Esito[2]);	
				}				
				
				Log.i("AVVISI","TaskRecuperaMessaggioPassegner. Fine tast");
			} catch (Exception e) {
				Log.i("AVVISI","TaskRecuperaMessaggioPassegner. Errore: "+e.getMessage());
			}
			// Cleared even after an error, so the next tick polls again.
			task_generale=false;
		}
	}	
	
	/**
	 * Same pattern as the baggage task, applied to the payment list and PagamentiRecuperati.
	 */
	private class TaskRecuperaPagamenti extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String Esito="OK";
			GestionePagamenti SingoloPagamento;
			try {				
				Log.i("AVVISI","Recupera Pagamenti: "+MainActivity.CFG_Imei);
				SoapObject request = new SoapObject(MainActivity.NAMESPACE,"RecuperaElencoPagamentiPassenger");
				request.addProperty("Imei",MainActivity.CFG_Imei);				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = request;		
				envelope.dotNet = true;
				envelope.setAddAdornments(false);
				envelope.implicitTypes=true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.CFG_URL,20000);
				androidHttpTransport.debug=true;
				androidHttpTransport.call(MainActivity.NAMESPACE+"RecuperaElencoPagamentiPassenger", envelope);			
				SoapObject resultsRequestSOAP = (SoapObject) envelope.getResponse();	
				// As with baggage, the array is published before it is filled; only "OK" sets
				// PagamentiRecuperati.
				MainActivity.ElencoPagamenti=new GestionePagamenti[resultsRequestSOAP.getPropertyCount()];
				for (int i=0; i<MainActivity.ElencoPagamenti.length; i++) {
					SoapObject pii = (SoapObject)resultsRequestSOAP.getProperty(i);
					SingoloPagamento=new GestionePagamenti();
					SingoloPagamento._IdPagamento=pii.getProperty(0).toString();
					SingoloPagamento._Descrizione=pii.getProperty(1).toString();
					SingoloPagamento._Checked=true;
					MainActivity.ElencoPagamenti[i]=SingoloPagamento;
				}			  
			} catch (Exception e) {
				Esito="NOK";				
				Log.i("AVVISI","RecuperaPagamenti. Errore: "+e.getMessage());
			}
			return Esito;
		}
	
		protected void onProgressUpdate(String... progress) {
		}

		protected void onPostExecute(String Esito) {
			if (Esito.equalsIgnoreCase("OK")) {
				MainActivity.PagamentiRecuperati=true;
			}
			task_pagamenti=false;
		}
	}	
	
	// GESTIONE CONNESSIONE
	private class TaskVerificaUrl extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Any failure, including a timeout, leaves "NOK", which is still passed to
			// GestioneURL.
			String Risultato="NOK";
			try {
				SoapObject request = new SoapObject(MainActivity.NAMESPACE,"VerificaConnessione");
				request.addProperty("CodiceCliente",Integer.toString(MainActivity.CFG_CodiceCliente));
				request.addProperty("SimGPS", MainActivity.CFG_SimGPS);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = request;		
				envelope.dotNet = true;
				envelope.setAddAdornments(false);
				envelope.implicitTypes=true;
		        envelope.setOutputSoapObject(request);	
		        // This sets a process-wide system property, not one scoped to this call.
		        System.setProperty("http.keepAlive", "false");
		        String urlTest=MainActivity.CFG_URL_TEST;
		        // Uses the separate test URL and a 10-second timeout, half of the 20 seconds used
		        // by the data calls.
		        HttpTransportSE androidHttpTransport = new HttpTransportSE(urlTest,10000);
		        androidHttpTransport.debug=true;
		        androidHttpTransport.call(MainActivity.NAMESPACE+"VerificaConnessione", envelope);	
				SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
				Risultato=result.toString().trim();	
			} catch (Exception e) {}
			return Risultato;
		}
		
		protected void onProgressUpdate(String... progress) {}

		protected void onPostExecute(String result) {	
			try {
				// Whatever GestioneURL does with the result, any exception it throws is silently
				// ignored.
				MainActivity.GestioneURL(result);
			} catch (Exception e) {}
		}
	}	
	
	
	
	
	/**
	 * Must be called before the service starts; the reference is static, so it outlives any one
	 * service instance.
	 */
	public static void setMainActivity(SmartPassenger MA) {
		ServiceAvvisi.MainActivity = MA;
	}

}
