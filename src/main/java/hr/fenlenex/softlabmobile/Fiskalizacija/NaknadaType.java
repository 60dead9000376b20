/*
 * Holds one named fee and its amount as a plain mutable pair: the constructor sets both values,
 * and either setter can replace them later.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

public class NaknadaType {
	
	private String nazivNaknade;
	private double iznosNaknade;

    public NaknadaType(String nazivNaknade, double iznosNaknade) {
        this.nazivNaknade = nazivNaknade;
        this.iznosNaknade = iznosNaknade;
    }

    public String getNazivNaknade() {
		return nazivNaknade;
	}

	public double getIznosNaknade() {
		return iznosNaknade;
	}
	
	//setters

    public void setNazivNaknade(String nazivNaknade) {
        this.nazivNaknade = nazivNaknade;
    }

    public void setIznosNaknade(double iznosNaknade) {
        this.iznosNaknade = iznosNaknade;
	}
}
