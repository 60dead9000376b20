/*
 * Holds one tax entry: its rate, base, tax amount and name, all set together through the
 * constructor and changeable later through the setters.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

public class PorezType {
	private double poreznaStopa;
	private double osnovica;
	private double iznosPoreza;
	private String nazivPoreza;
	/**
	 * Stores the values exactly as given, and nothing checks that the amount agrees with the rate
	 * and base, so callers must pass consistent numbers.
	 */
	public PorezType(double poreznaStopa, double osnovica, double iznosPoreza, String nazivPoreza) {
		this.poreznaStopa = poreznaStopa;
		this.osnovica = osnovica;
		this.iznosPoreza = iznosPoreza;
		this.nazivPoreza = nazivPoreza;
	}
	public double getPoreznaStopa() {
		return poreznaStopa;
	}
	
	public double getOsnovica() {
		return osnovica;
	}
	
	public double getIznosPoreza() {
		return iznosPoreza;
	}
	
	public String getNazivPoreza() {
		return nazivPoreza;
	}

    public void setPoreznaStopa(double poreznaStopa) {
        this.poreznaStopa = poreznaStopa;
    }

    public void setOsnovica(double osnovica) {
        this.osnovica = osnovica;
    }

    public void setIznosPoreza(double iznosPoreza) {
        this.iznosPoreza = iznosPoreza;
    }

    public void setNazivPoreza(String nazivPoreza) {
        this.nazivPoreza = nazivPoreza;
    }
}
