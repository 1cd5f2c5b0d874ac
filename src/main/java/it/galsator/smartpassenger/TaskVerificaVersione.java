/*
 * Asks a SOAP web service, off the UI thread, whether the app version is current. doInBackground
 * builds a VerificaVersionePassenger request from the client code, IMEI and current version held
 * in static fields of SmartPassenger.MainActivity. It returns the service reply as a string, or
 * "Errore " plus the exception message if anything in the call throws. onPostExecute then hands
 * that string to MainActivity.VerificaVersione.
 */
package it.galsator.smartpassenger;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TaskVerificaVersione extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... args) {
        // Stays "N" when the network is not NETWORK_ATTIVO, so no request is sent and the caller
        // receives "N".
        String Risultato = "N";

        try {
            if (SmartPassenger.MainActivity.Stato_NETWORK == SmartPassenger.MainActivity.NETWORK_ATTIVO) {
                SoapObject request = new SoapObject(SmartPassenger.MainActivity.NAMESPACE, "VerificaVersionePassenger");
                // The integer client code is sent as its decimal string, for example 42 becomes
                // "42".
                request.addProperty("CodiceCliente", Integer.toString(SmartPassenger.MainActivity.CFG_CodiceCliente));
                request.addProperty("Imei", SmartPassenger.MainActivity.CFG_Imei);
                request.addProperty("VersioneAttuale", SmartPassenger.MainActivity.CFG_Versione);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;
                envelope.dotNet = true;
                envelope.setAddAdornments(false);
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);

                // The second argument is the connection timeout in milliseconds, so the call gives
                // up after 20 seconds.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SmartPassenger.MainActivity.CFG_URL, 20000);
                androidHttpTransport.debug = true;

                // The action is the namespace joined directly to the method name, with no
                // separator added here.
                String SOAP_ACTION = SmartPassenger.MainActivity.NAMESPACE + "VerificaVersionePassenger";
                androidHttpTransport.call(SOAP_ACTION, envelope);
                Object resultsRequestSOAP = envelope.getResponse();
                // Any failure from the transport or from reading the response, including a null
                // response, lands in the catch below.
                Risultato = resultsRequestSOAP.toString();
            }
        } catch (Exception e) {
            // The exception is not rethrown, so the caller always receives a string.
            Risultato = "Errore " + e.getMessage();
            Log.i("GALSATOR", "VerificaVersione. Errore: : " + e.getMessage());
        }
        return Risultato;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPostExecute(String Risultato) {
        // passa il risultato all'activity principale sul thread dell'interfaccia
        SmartPassenger.MainActivity.VerificaVersione(Risultato);

    }

}
