/*
 * Sends an activation code together with the device IMEI to the SOAP operation
 * AggiornaCodiceAttivazione, off the UI thread. Whatever doInBackground returns goes to
 * MainActivity.ConfermaCodiceAttivazione on the UI thread. That value is "N" when offline, "NOK"
 * on failure, or the server's reply as text.
 */
package it.galsator.smartpassenger;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// *************************************** AGGIORNA CODICE ATTIVAZIONE ***************************************
public class TaskAggiornaCodiceAttivazione extends AsyncTask<String, String, String> 
{
	/**
	 * Returns "N" when Stato_NETWORK is not NETWORK_ATTIVO and no call is made. Returns "NOK" if
	 * the call throws. Otherwise it returns the server reply as text.
	 */
	@Override
	protected String doInBackground(String... params) 
	{
		String Risultato = "N";

		try 
		{
			// Relies on the cached Stato_NETWORK flag rather than querying connectivity itself, so
			// it skips the call whenever that flag says the network is down.
			if (SmartPassenger.MainActivity.Stato_NETWORK == SmartPassenger.MainActivity.NETWORK_ATTIVO)
			{
                SoapObject request = new SoapObject(SmartPassenger.MainActivity.NAMESPACE, "AggiornaCodiceAttivazione");
                request.addProperty("Imei", SmartPassenger.MainActivity.CFG_Imei);
                // The activation code is the first execute argument.
                request.addProperty("CodiceAttivazione", params[0].toString());
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;
                // dotNet, no adornments and implicit types make ksoap2 send plain elements without
                // id or xsi:type attributes.
                envelope.dotNet = true;
                envelope.setAddAdornments(false);
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);

                String url = SmartPassenger.MainActivity.CFG_URL; 
                // The HTTP timeout is 20000 ms; a slower reply throws and gives "NOK".
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,20000);
                androidHttpTransport.debug = true;
                // The SOAP action is NAMESPACE and the method name joined with no separator, so
                // NAMESPACE's own ending shapes the action string.
                androidHttpTransport.call(SmartPassenger.MainActivity.NAMESPACE + "AggiornaCodiceAttivazione", envelope);
                Object resultsRequestSOAP = envelope.getResponse(); 
                Risultato = resultsRequestSOAP.toString();
			}
		}
		catch (Exception ex)
		{
			Risultato = "NOK";
			Log.i("GALSATOR", "TaskAggiornaCodiceAttivazione. Errore: " + ex.getMessage() + params[0]);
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
		// Runs on the UI thread and passes "N", "NOK" or the server text through unchanged.
		SmartPassenger.MainActivity.ConfermaCodiceAttivazione(result);
	}
}
