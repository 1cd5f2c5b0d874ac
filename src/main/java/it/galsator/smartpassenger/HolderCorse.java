/*
 * Caches the views AdapterCorse finds when it inflates a row; it is stored as that row's tag so a
 * recycled row reuses them without searching its layout again.
 */
package it.galsator.smartpassenger;

import android.widget.Button;
import android.widget.TextView;

public class HolderCorse {
	
	public TextView Campo_IdPrenotazione;
	public TextView Campo_Data;
	public TextView Campo_Partenza;
	public TextView Campo_Arrivo;
	public TextView Campo_Stato;
	public TextView Campo_Nickname;
	public TextView Campo_Cellulare;
	
	/**
	 * The buttons are kept so their text size can be set on reuse; their click listeners are
	 * attached only when the row is first inflated.
	 */
	public Button Campo_Tracker;
	public Button Campo_Annulla;
	
	public HolderCorse()  {}
	
	public HolderCorse(TextView idprenotazione, TextView data, TextView partenza, TextView arrivo, TextView stato, TextView nickname, TextView cellulare, Button campo_tracker, Button campo_annulla) {
		Campo_IdPrenotazione = idprenotazione;
		Campo_Data = data;
		Campo_Partenza = partenza;
		Campo_Arrivo = arrivo;
		Campo_Stato = stato;
		Campo_Nickname = nickname;
		Campo_Cellulare = cellulare;
		Campo_Tracker = campo_tracker;
		Campo_Annulla = campo_annulla;
	}
}
