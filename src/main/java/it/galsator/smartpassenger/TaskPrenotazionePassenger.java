/*
 * Builds a booking request from the prenota_* and partenza_* fields and the configuration values
 * held by MainActivity. It sends the request to the SOAP operation PrenotazionePassenger and
 * parses the reply as an integer. That integer goes to MainActivity.CompletaPrenotazione. A result
 * of 0 covers being offline, a failed call and a reply that is not a number.
 */
package it.galsator.smartpassenger;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// *************************************** PRENOTAZIONE PASSENGER ***************************************
public class TaskPrenotazionePassenger extends AsyncTask<Integer, Integer, Integer> 
{
	@Override
	protected Integer doInBackground(Integer... params) 
	{
		// 0 stays the result when the network flag is not active.
		Integer Risultato = 0;

		try 
		{
			if (SmartPassenger.MainActivity.Stato_NETWORK == SmartPassenger.MainActivity.NETWORK_ATTIVO)
			{
                SoapObject request = new SoapObject(SmartPassenger.MainActivity.NAMESPACE, "PrenotazionePassenger");
	            // The client code is converted to text first.
	            request.addProperty("CodiceCliente", Integer.toString(SmartPassenger.MainActivity.CFG_CodiceCliente));
	            request.addProperty("Imei", SmartPassenger.MainActivity.CFG_Imei);
	            request.addProperty("Nome", SmartPassenger.MainActivity.prenota_nome);
	            // The phone number field is filled from CFG_SimGPS.
	            request.addProperty("Cellulare", SmartPassenger.MainActivity.CFG_SimGPS);
	            request.addProperty("DataPrenotazione", SmartPassenger.MainActivity.prenota_data);
	            request.addProperty("OraPrenotazione", SmartPassenger.MainActivity.prenota_ora);
	            request.addProperty("Partenza", SmartPassenger.MainActivity.prenota_partenza);
	            request.addProperty("Arrivo", SmartPassenger.MainActivity.prenota_arrivo);
	            // The %s format uses the value's toString, so a latitude of 45.07 is sent as
	            // "45.07" with a dot whatever the device locale.
	            request.addProperty("Latitudine", String.format("%1$s", SmartPassenger.MainActivity.partenza_latitudine));
	            request.addProperty("Longitudine",  String.format("%1$s", SmartPassenger.MainActivity.partenza_longitudine));
	            request.addProperty("Posti", SmartPassenger.MainActivity.prenota_posti);
	            request.addProperty("Valigie", SmartPassenger.MainActivity.prenota_valigie);
	            request.addProperty("Bagaglio", SmartPassenger.MainActivity.prenota_bagaglio);
	            request.addProperty("Pagamento", SmartPassenger.MainActivity.prenota_pagamento);
	            request.addProperty("Disabili", SmartPassenger.MainActivity.prenota_disabili);
	            request.addProperty("Animali", SmartPassenger.MainActivity.prenota_animali);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;
                envelope.dotNet = true;
                envelope.setAddAdornments(false);
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);

                String url = SmartPassenger.MainActivity.CFG_URL; 
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,20000);
                androidHttpTransport.debug = true;
                androidHttpTransport.call(SmartPassenger.MainActivity.NAMESPACE + "PrenotazionePassenger", envelope);
                Object resultsRequestSOAP = envelope.getResponse(); 
                // Example: a reply of "123" gives 123. A reply such as "KO" throws
                // NumberFormatException, which the catch turns into 0.
                Risultato = Integer.parseInt(resultsRequestSOAP.toString());
			}
		}
		catch (Exception ex)
		{
			Risultato = 0;
			Log.i("GALSATOR", "TaskPrenotazionePassenger. Errore: " + ex.getMessage());
		}
		return Risultato;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{	
	}

	@Override
	protected void onPostExecute(Integer result) 
	{
		// Runs on the UI thread with the booking number, or 0.
		SmartPassenger.MainActivity.CompletaPrenotazione(result);
	}
}
