/*
 * Sends a passenger's answer about a booking (id, state and waiting value) to the SOAP operation
 * ConfermaPrenotazionePassenger. When the result is not empty, it shows an alert on the activity.
 * The server's reply is never read, so only an offline state or an exception during the call
 * counts as failure.
 */
package it.galsator.smartpassenger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// **************************************** CONFERMA PRENOTAZIONE PASSENGER *****************************************
public class TaskConfermaPrenotazionePassenger extends AsyncTask<String, String, String> 
{
	/**
	 * Expects three params: IdPrenotazione, Stato and Attesa, in that order. The result is "" on
	 * success. It holds "Errore ..." when offline or when the call throws.
	 */
	@Override
	protected String doInBackground(String... params) 
	{		
		// An empty string means success and is kept only if the call completes without throwing.
		String Risultato = "";

		try 
		{
			if (SmartPassenger.MainActivity.Stato_NETWORK == SmartPassenger.MainActivity.NETWORK_ATTIVO)
			{
                SoapObject request = new SoapObject(SmartPassenger.MainActivity.NAMESPACE, "ConfermaPrenotazionePassenger");
                // The device IMEI is sent under the property name SimGPS.
                request.addProperty("SimGPS", SmartPassenger.MainActivity.CFG_Imei);
                request.addProperty("IdPrenotazione", params[0]);
                request.addProperty("Stato", params[1]);
                request.addProperty("Attesa", params[2]);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;
                envelope.dotNet = true;
                envelope.setAddAdornments(false);
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);

                String url = SmartPassenger.MainActivity.CFG_URL; 
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,20000);
                androidHttpTransport.debug = true;
                // No getResponse follows, so a reply of any content is treated as success.
                androidHttpTransport.call(SmartPassenger.MainActivity.NAMESPACE + "ConfermaPrenotazionePassenger", envelope);
			}
			else
			{
				// The booking id is appended to the message, but only the fact that the result is
				// not empty matters to onPostExecute.
				Risultato = "Errore rete non attiva " + params[0];
			}
		}
		catch (Exception ex)
		{
			// Example: a timeout on booking 57 yields "Errore " plus the exception message plus
			// "57". The text is not empty, so the dialog appears.
			Risultato = "Errore " + ex.getMessage() + params[0];
			Log.i("GALSATOR", "TaskConfermaPrenotazionePassenger. Errore: " + ex.getMessage() + params[0]);
		}
		return Risultato;
	}

	@Override
	protected void onProgressUpdate(String... values)
	{	
	}

	/**
	 * A confirmation that was not sent is told to the passenger.
	 */
	@Override
	protected void onPostExecute(String result) 
	{
		// The dialog shows fixed resource strings, not the error detail carried in result.
		if (!result.equals(""))
		{
			// The activity is the Context for the dialog, which is built here on the UI thread.
			AlertDialog MsgBoxInfo = new AlertDialog.Builder(SmartPassenger.MainActivity).create();
			MsgBoxInfo.setTitle(SmartPassenger.MainActivity.getString(R.string.prenotazione_conferma));
			MsgBoxInfo.setMessage("\n" + SmartPassenger.MainActivity.getString(R.string.prenotazione_nok));
			// A null listener leaves the Ok button only dismissing the dialog.
			MsgBoxInfo.setButton("Ok", (DialogInterface.OnClickListener) null);
			MsgBoxInfo.show();
		}
	}
}
