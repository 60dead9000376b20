/*
 * An immutable holder of the three invoice-number parts. Values are stored exactly as passed, with
 * no check, trimming or formatting, and they stay strings, so leading zeros or letters in any part
 * survive.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

/**
 * The three parts of an invoice number: number, business premises mark and pay device mark.
 */
public class BrojRacunaType {

    private String brojRacuna;
    private String oznakaPoslovnogProstora;
    private String oznakaNaplatnogUredjaja;

    public BrojRacunaType(String brojRacuna, String oznakaPoslovnogProstora, String oznakaNaplatnogUredjaja) {
        this.brojRacuna = brojRacuna;
        this.oznakaPoslovnogProstora = oznakaPoslovnogProstora;
        this.oznakaNaplatnogUredjaja = oznakaNaplatnogUredjaja;
    }

    public String getBrojRacuna() {
        return brojRacuna;
    }

    public String getOznakaPoslovnogProstora() {
        return oznakaPoslovnogProstora;
    }

    public String getOznakaNaplatnogUredjaja() {
        return oznakaNaplatnogUredjaja;
    }
}
