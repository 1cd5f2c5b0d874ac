/*
 * Asks the SOAP operation RecuperaCoordinatePassenger for the coordinates tied to a booking and
 * receives them as one asterisk-separated string. It splits that string into four fields for
 * MainActivity.AggiornaCoordinate. On any failure the default four-field string is passed instead.
 */
package it.galsator.smartpassenger;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// *************************************** RECUPERA COORDINATE DI UNA PRENOTAZIONE ***************************************
public class TaskRecuperaCoordinate extends AsyncTask<String, String, String> 
{
	@Override
	protected String doInBackground(String... params) 
	{
		// Has the same four-field shape as a real reply, so a failed call still parses to "N",
		// "0", "0", "0".
		String Risultato = "N*0*0*0";

		try 
		{
            SoapObject request = new SoapObject(SmartPassenger.MainActivity.NAMESPACE, "RecuperaCoordinatePassenger");
            request.addProperty("Imei", SmartPassenger.MainActivity.CFG_Imei);
            // The booking id is the first execute argument; the IMEI identifies the device.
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
            androidHttpTransport.call(SmartPassenger.MainActivity.NAMESPACE + "RecuperaCoordinatePassenger", envelope);
            Object resultsRequestSOAP = envelope.getResponse(); 
            Risultato = resultsRequestSOAP.toString();
			
		}
		catch (Exception ex)
		{
			Log.i("GALSATOR", "TaskRecuperaCoordinate. Errore: " + ex.getMessage());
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
		try
		{
			// The asterisk is escaped because split takes a regex. Example: "N*0*0*0" gives four
			// parts. A reply with fewer than four parts, or with trailing empty fields such as
			// "A*1*2*" (split drops them, leaving three), throws here. That is only logged, and
			// AggiornaCoordinate is not called.
			String [] temp = result.split("\\*");
			SmartPassenger.MainActivity.AggiornaCoordinate(temp[0].toString(), temp[1].toString(), temp[2].toString(), temp[3].toString());
		}
		catch (Exception ex)
		{
			Log.i("GALSATOR", "TaskRecuperaCoordinate. Errore: " + ex.getMessage());
		}
	}
}
