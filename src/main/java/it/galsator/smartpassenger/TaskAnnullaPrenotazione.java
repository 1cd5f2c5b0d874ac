/*
 * Cancels a passenger booking by id through the SOAP operation AnnullaPrenotazione and passes the
 * outcome text to MainActivity.EsitoAnnullamento. A fixed Italian error message is returned unless
 * the server replies.
 */
package it.galsator.smartpassenger;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// *************************************** ANNULLA PRENOTAZIONE ***************************************
public class TaskAnnullaPrenotazione extends AsyncTask<String, String, String> 
{
	@Override
	protected String doInBackground(String... params) 
	{
		// Kept as the result when the call throws, so EsitoAnnullamento always receives some text.
		String Risultato = "Errore durante la procedura di annullamento.";

		// No Stato_NETWORK check is made here. When offline the call is attempted anyway, fails
		// into the catch, and the default message is returned.
		try 
		{
            SoapObject request = new SoapObject(SmartPassenger.MainActivity.NAMESPACE, "AnnullaPrenotazione");
            // The booking type is always sent as PASSENGER; the id is the first execute argument.
            request.addProperty("Tipologia", "PASSENGER");
            request.addProperty("IdPrenotazione", params[0]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);

            String url = SmartPassenger.MainActivity.CFG_URL; 
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url,20000);
            androidHttpTransport.debug = true;
            androidHttpTransport.call(SmartPassenger.MainActivity.NAMESPACE + "AnnullaPrenotazione", envelope);
            Object resultsRequestSOAP = envelope.getResponse(); 
            Risultato = resultsRequestSOAP.toString();
			
		}
		catch (Exception ex)
		{
			Log.i("GALSATOR", "AnnullaPrenotazione. Errore: " + ex.getMessage());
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
		// An exception thrown by the UI callback is only logged.
		try
		{
			SmartPassenger.MainActivity.EsitoAnnullamento(result);
		}
		catch (Exception ex)
		{
			Log.i("GALSATOR", "AnnullaPrenotazione. Errore: " + ex.getMessage());
		}
	}
}
