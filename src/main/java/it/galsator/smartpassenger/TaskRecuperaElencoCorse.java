/*
 * Downloads the device's trip list from the SOAP operation RecuperaElencoCorsePassenger and
 * rebuilds MainActivity.ElencoCorse, one GestioneCorse per returned item. Then it asks the
 * activity to refresh with AggiornaElencoCorse. The refresh runs whether or not the download
 * worked.
 */
package it.galsator.smartpassenger;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// *************************************** RECUPERA ELENCO CORSE ***************************************
public class TaskRecuperaElencoCorse extends AsyncTask<String, String, String> 
{
	@Override
	protected String doInBackground(String... params) 
	{
		try 
		{
            SoapObject request = new SoapObject(SmartPassenger.MainActivity.NAMESPACE, "RecuperaElencoCorsePassenger");
            request.addProperty("Imei", SmartPassenger.MainActivity.CFG_Imei);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setAddAdornments(false);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);

            String url = SmartPassenger.MainActivity.CFG_URL; 
            HttpTransportSE androidHttpTransport = new HttpTransportSE(url,20000);
            androidHttpTransport.debug = true;
            androidHttpTransport.call(SmartPassenger.MainActivity.NAMESPACE + "RecuperaElencoCorsePassenger", envelope);
            SoapObject resultsRequestSOAP = (SoapObject)envelope.getResponse(); 
            // The array is replaced and sized to the number of items before it is filled. If an
            // item fails to convert, that slot and all later ones stay null. If the call fails
            // before this line, the previous list is kept.
            SmartPassenger.MainActivity.ElencoCorse = new GestioneCorse[resultsRequestSOAP.getPropertyCount()];
            for (int i=0; i<SmartPassenger.MainActivity.ElencoCorse.length; i++) 
            {
                SoapObject pii = (SoapObject)resultsRequestSOAP.getProperty(i);
                // Each item must carry at least seven properties, taken in order as the
                // GestioneCorse constructor arguments; fewer throw and end the loop.
                SmartPassenger.MainActivity.ElencoCorse[i] = new GestioneCorse(pii.getProperty(0).toString(), pii.getProperty(1).toString(),
							pii.getProperty(2).toString(), pii.getProperty(3).toString(), pii.getProperty(4).toString(),
							pii.getProperty(5).toString(), pii.getProperty(6).toString());
            }
			
		}
		catch (Exception ex)
		{
			Log.i("GALSATOR", "TaskRecuperaElencoCorse. Errore: " + ex.getMessage());
		}
		// "OK" is returned even after an exception, so onPostExecute cannot tell failure from
		// success.
		return "OK";
	}

	@Override
	protected void onProgressUpdate(String... values)
	{	
	}

	@Override
	protected void onPostExecute(String result) 
	{
		// Refreshes from whatever ElencoCorse holds at this point: new, partly filled or
		// unchanged.
		SmartPassenger.MainActivity.AggiornaElencoCorse();		
	}
}
