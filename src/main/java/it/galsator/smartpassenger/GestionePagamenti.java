/*
 * Holds one payment option: an id, a description and a checked flag that starts false.
 */
package it.galsator.smartpassenger;

public class GestionePagamenti {
	
	public String _IdPagamento;
	public String _Descrizione;
	public boolean _Checked = false;

	public GestionePagamenti() {}
	
	public GestionePagamenti(String idpagamento, String descrizione, boolean checked) { 
		_IdPagamento = idpagamento;
		_Descrizione = descrizione;
		_Checked = checked;
	}
	
}
