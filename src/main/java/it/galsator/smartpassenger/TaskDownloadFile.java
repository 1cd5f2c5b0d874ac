/*
 * Downloads a file on a background thread while the main activity's shared progress dialog shows
 * the percent done, then passes the saved path to the activity's update step. onPreExecute shows
 * the dialog and doInBackground streams the bytes, publishing percentages. onProgressUpdate moves
 * the bar, and onPostExecute closes the dialog and calls AggiornaVersione only when a path came
 * back.
 */
package it.galsator.smartpassenger;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// *************************************** DOWNLOAD NUOVA VERSIONE ***************************************
public class TaskDownloadFile extends AsyncTask<String, Integer, String> 
{
	@Override
	protected void onPreExecute()
	{
		SmartPassenger.MainActivity.mProgressDialog.show();
	}

	/**
	 * Downloads params[0] to params[1] and returns that path. It returns "" when the download
	 * fails, so no installer is started.
	 */
	@Override
	protected String doInBackground(String... params) 
	{
		String Risultato = "";

		try 
		{
			URLConnection connessione = new URL(params[0]).openConnection();
			connessione.setConnectTimeout(20000);
			connessione.setReadTimeout(20000);
			int Lunghezza = connessione.getContentLength();
			File file = new File(params[1]);
			// The parent folders must exist before the FileOutputStream opens. A path with no
			// parent throws here, and the catch then turns it into the empty result.
			file.getParentFile().mkdirs();
			try (InputStream input = connessione.getInputStream(); OutputStream output = new FileOutputStream(file))
			{
				byte[] dati = new byte[4096];
				long Totale = 0;
				int Letti;
				while ((Letti = input.read(dati)) != -1)
				{
					output.write(dati, 0, Letti);
					Totale += Letti;
					// getContentLength gives -1 when the server sends no length, so progress is
					// skipped rather than divided by it; 2048 of 4096 bytes publishes 50.
					if (Lunghezza > 0)
					{
						publishProgress((int) (Totale * 100 / Lunghezza));
					}
				}
			}
			Risultato = params[1];
		}
		catch (Exception ex)
		{
			Log.i("GALSATOR", "TaskDownloadFile. Errore: " + ex.getMessage() + params[0]);
		}
		return Risultato;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{	
		SmartPassenger.MainActivity.mProgressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String result) 
	{
		SmartPassenger.MainActivity.mProgressDialog.dismiss();
		if (!result.equals(""))
		{
			SmartPassenger.MainActivity.AggiornaVersione(result);
		}
	}
}
