/*
 * Asks the SOAP operation RichiestaInvioSms to send an SMS to a phone number, identified by client
 * code, IMEI and the type PASSENGER. The reply text, or "N" when offline, or "NOK" on failure,
 * goes to MainActivity.RicezioneInvioSms on the UI thread.
 */
package it.galsator.smartpassenger;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// *************************************** RICHIESTA INVIO SMS ***************************************
public class TaskRichiestaInvioSms extends AsyncTask<String, String, String> 
{
	@Override
	protected String doInBackground(String... params) 
	{
		// "N" stays the result when the Stato_NETWORK flag is not NETWORK_ATTIVO, and no request
		// is sent.
		String Risultato = "N";

		try 
		{
			if (SmartPassenger.MainActivity.Stato_NETWORK == SmartPassenger.MainActivity.NETWORK_ATTIVO)
			{
                SoapObject request = new SoapObject(SmartPassenger.MainActivity.NAMESPACE, "RichiestaInvioSms");
                // The client code is added without converting it to text first;
                // TaskPrenotazionePassenger sends the same field through Integer.toString.
                request.addProperty("CodiceCliente", SmartPassenger.MainActivity.CFG_CodiceCliente);
                request.addProperty("Imei", SmartPassenger.MainActivity.CFG_Imei);
                // The phone number is the first execute argument and is sent as SimGPS.
                request.addProperty("SimGPS", params[0].toString());
                request.addProperty("Tipologia", "PASSENGER");
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;
                envelope.dotNet = true;
                envelope.setAddAdornments(false);
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);

                String url = SmartPassenger.MainActivity.CFG_URL; 
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,20000);
                androidHttpTransport.debug = true;
                androidHttpTransport.call(SmartPassenger.MainActivity.NAMESPACE + "RichiestaInvioSms", envelope);
                Object resultsRequestSOAP = envelope.getResponse(); 
                Risultato = resultsRequestSOAP.toString();
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a timeout after 20000 ms, reports "NOK".
			Risultato = "NOK";
			Log.i("GALSATOR", "TaskRichiestaInvioSms. Errore: " + ex.getMessage() + params[0]);
		}
		return Risultato;
	}

	@Override
	protected void onProgressUpdate(String... values)
	{	
	}

	@Override
	protected void onPostExecute(String result) 
	{
		// The activity receives "N", "NOK" or the server text unchanged.
		SmartPassenger.MainActivity.RicezioneInvioSms(result);
	}
}
