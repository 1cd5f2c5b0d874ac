/*
 * Plain record of one booking, every field a string, read directly by AdapterCorse to fill a list
 * row.
 */
package it.galsator.smartpassenger;

public class GestioneCorse {
	
	public String _IdPrenotazione;
	public String _Data;
	public String _Partenza;
	public String _Arrivo;
	public String _Stato;
	public String _Nickname;
	public String _Cellulare;
	
	public GestioneCorse() {}
	
	/**
	 * Arguments map to fields by position only, so swapping two strings still compiles.
	 */
	public GestioneCorse(String idprenotazione, String data, String partenza, String arrivo, String stato, String nickname, String cellulare) {
		_IdPrenotazione = idprenotazione;
		_Data = data;
		_Partenza = partenza;
		_Arrivo = arrivo;
		_Stato = stato;
		_Nickname = nickname;
		_Cellulare = cellulare;
	}
	
}
