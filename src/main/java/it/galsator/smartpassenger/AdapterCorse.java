/*
 * Shows each booking (GestioneCorse) as one row of row_list_corse, with its id, date, departure,
 * arrival, status, nickname and phone. When a row is first inflated its views are looked up once,
 * kept in a HolderCorse set as the row's tag, and its tracker and cancel buttons are wired.
 * Recycled rows take the views back from the tag instead. Both buttons call static methods on
 * SmartPassenger.MainActivity, and text is enlarged when that class's shared resolution flag
 * equals RISOLUZIONE_GRANDE.
 */
package it.galsator.smartpassenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class AdapterCorse extends ArrayAdapter<GestioneCorse> {
	
	/**
	 * Created once from the constructor's context and reused to inflate every new row.
	 */
	private LayoutInflater inflater;
	
	public AdapterCorse(Context context, List<GestioneCorse> CorseList) { 
		// The list passed in is the adapter's data, so rows appear in its order and
		// getItem(position) indexes into it.
		super(context, R.layout.row_list_corse, R.id.corsa_idprenotazione, CorseList);		
		inflater = LayoutInflater.from(context);
	}
	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		GestioneCorse Singolo_Elemento = getItem(position);
		
		HolderCorse viewHolder;
		TextView Campo_IdPrenotazione;
		TextView Campo_Data;
		TextView Campo_Partenza;
		TextView Campo_Arrivo;
		TextView Campo_Stato;
		TextView Campo_Nickname;
		TextView Campo_Cellulare;
		Button Campo_Tracker;
		Button Campo_Annulla;
		
		// The label views are not kept in HolderCorse, so both branches below must look them up
		// again with findViewById.
		TextView TextView_Data = null;
		TextView TextView_Partenza = null;
		TextView TextView_Arrivo = null;
		TextView TextView_Stato = null;
		TextView TextView_Nickname = null;
		
		if (convertView==null) {
			// Reached only when the list has no recycled row to hand back.
			convertView = inflater.inflate(R.layout.row_list_corse, null);
			
			//Collego le variabili ai riferimenti alle proprieta' del layout
			Campo_IdPrenotazione = (TextView) convertView.findViewById(R.id.corsa_idprenotazione);
			Campo_Data = (TextView) convertView.findViewById(R.id.corsa_data);
			Campo_Partenza = (TextView) convertView.findViewById(R.id.corsa_partenza);
			Campo_Arrivo = (TextView) convertView.findViewById(R.id.corsa_arrivo);
			Campo_Stato = (TextView) convertView.findViewById(R.id.corsa_stato);
			Campo_Nickname = (TextView) convertView.findViewById(R.id.corsa_nickname);
			Campo_Cellulare = (TextView) convertView.findViewById(R.id.corsa_cellulare);
			Campo_Tracker = (Button) convertView.findViewById(R.id.bottone_tracker);
			Campo_Annulla = (Button) convertView.findViewById(R.id.bottone_annulla);
			
			TextView_Data = (TextView) convertView.findViewById(R.id.TextView_data);
			TextView_Stato = (TextView) convertView.findViewById(R.id.TextView_stato);
			TextView_Nickname = (TextView) convertView.findViewById(R.id.TextView_nickname);
			TextView_Partenza = (TextView) convertView.findViewById(R.id.TextView_partenza);
			TextView_Arrivo = (TextView) convertView.findViewById(R.id.TextView_arrivo);
			
			//Gestisco la memoria dei casting
			viewHolder = new HolderCorse(Campo_IdPrenotazione, Campo_Data, Campo_Partenza, Campo_Arrivo, Campo_Stato, Campo_Nickname, Campo_Cellulare, Campo_Tracker, Campo_Annulla);
			// The tag lets a recycled row skip the nine findViewById calls above.
			convertView.setTag(viewHolder);
			
			//Inserisco il listener al bottone del tracker
			final TextView campoIdPrenotazione = Campo_IdPrenotazione;
			final TextView campoStato = Campo_Stato;
			final TextView campoNickname = Campo_Nickname;
			Campo_Tracker.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 // Sends the displayed id, status and nickname strings, in that order.
	            	 SmartPassenger.MainActivity.RecuperaCoordinate(campoIdPrenotazione.getText().toString(), campoStato.getText().toString(), campoNickname.getText().toString());
	             }
			});
			
			//Inserisco il listener al bottone dell'annulla
			Campo_Annulla.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 // Cancels by the booking id as currently displayed in the row.
	            	 SmartPassenger.MainActivity.AnnullaPrenotazione(campoIdPrenotazione.getText().toString());
	             }
			});
		}
		else {
			// The tag is always the HolderCorse set when this row was inflated above.
			viewHolder = (HolderCorse) convertView.getTag();
			Campo_IdPrenotazione = viewHolder.Campo_IdPrenotazione;
			Campo_Data = viewHolder.Campo_Data;
			Campo_Partenza = viewHolder.Campo_Partenza;
			Campo_Arrivo = viewHolder.Campo_Arrivo;
			Campo_Stato = viewHolder.Campo_Stato;
			Campo_Nickname = viewHolder.Campo_Nickname;
			Campo_Cellulare = viewHolder.Campo_Cellulare;
			Campo_Tracker = viewHolder.Campo_Tracker;
			Campo_Annulla = viewHolder.Campo_Annulla;
			
			TextView_Data = (TextView) convertView.findViewById(R.id.TextView_data);
			TextView_Stato = (TextView) convertView.findViewById(R.id.TextView_stato);
			TextView_Nickname = (TextView) convertView.findViewById(R.id.TextView_nickname);
			TextView_Partenza = (TextView) convertView.findViewById(R.id.TextView_partenza);
			TextView_Arrivo = (TextView) convertView.findViewById(R.id.TextView_arrivo);
		}
		
		//Determino la risoluzione dello schermo e modifico alcuni campi
		if (SmartPassenger.MainActivity.Display_RisoluzioneSchermo == SmartPassenger.MainActivity.RISOLUZIONE_GRANDE) {
	    	Campo_Data.setTextSize(20);
			Campo_Stato.setTextSize(20);
			Campo_Partenza.setTextSize(20);
			Campo_Arrivo.setTextSize(20);
			Campo_Nickname.setTextSize(20);
			TextView_Data.setTextSize(20);
			TextView_Stato.setTextSize(20);
			TextView_Partenza.setTextSize(20);
			TextView_Arrivo.setTextSize(20);
			TextView_Nickname.setTextSize(20);
			Campo_Annulla.setTextSize(20);
			Campo_Tracker.setTextSize(20);
		}
		
		// Every field is rewritten on each call because a recycled row still shows the previous
		// booking's text.
		Campo_IdPrenotazione.setText(Singolo_Elemento._IdPrenotazione);
		Campo_Data.setText(Singolo_Elemento._Data);
		Campo_Partenza.setText(Singolo_Elemento._Partenza);
		Campo_Arrivo.setText(Singolo_Elemento._Arrivo);
		Campo_Stato.setText(Singolo_Elemento._Stato);
		Campo_Nickname.setText(Singolo_Elemento._Nickname);
		Campo_Cellulare.setText(Singolo_Elemento._Cellulare);
	     
		return convertView;
	}
}
