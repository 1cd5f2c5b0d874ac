/*
 * Holds one baggage option: an id, a description and a checked flag that starts false.
 */
package it.galsator.smartpassenger;

public class GestioneBagagli {
	
	public String _IdBagaglio;
	public String _Descrizione;
	public boolean _Checked = false;
	
	public GestioneBagagli() {}
	
	public GestioneBagagli(String idbagaglio, String descrizione, boolean checked) { 
		_IdBagaglio = idbagaglio;
		_Descrizione = descrizione;
		_Checked = checked;
	}
	
}
