/*
 * Checks Racun's own validation and XML output without network or Android. valid builds a request
 * that passes validateRacun. Each case changes one field of it and expects an
 * IllegalArgumentException whose message starts with the given text.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Date;

/** The invoice request's own rules: validateRacun's checks and the XML of other taxes. */
public class RacunTest {

    private static Racun valid() {
        return new Racun().setOib("12345678901").setUSustavuPdv(true).setDatum(new Date())
                .setOznakaSljednosti("N").setBrojRacuna("12", "PP1", "1").setUkupanIznos(10)
                .setNacinPlacanja("G").setOibOperatera("11111111119")
                .setZastitniKod("0123456789abcdef0123456789abcdef").setIsNaknadnaDostava(false);
    }

    /**
     * fail runs only if validateRacun returns normally, and its AssertionError is not caught by
     * the IllegalArgumentException handler.
     */
    private static void rejected(String message, Racun racun) {
        try {
            racun.validateRacun();
            fail(message);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void validateRacunRejectsMissingAndMalformedFields() {
        // The valid request, with other taxes and a fee, must pass, so each rejection below comes
        // from the one changed field.
        valid().setOstaliPorezi(5, 10, 0.5, "Porez na luksuz").setNaknada("Povratna naknada", 0.07).validateRacun();
        for (String oib : new String[] { null, "1234567890" })
            rejected("Polje Oib", valid().setOib(oib));
        // Refused numbers: null, empty, containing a letter, and 21 digits long.
        for (String broj : new String[] { null, "", "12a", "123456789012345678901" })
            rejected("Polje broj računa mora biti definiran dužine", valid().setBrojRacuna(broj, "PP1", "1"));
        for (String pp : new String[] { null, "PP-1" })
            rejected("Polje oznaka poslovnog", valid().setBrojRacuna("12", pp, "1"));
        // The device mark is refused when null, with a leading zero, or non-numeric.
        for (String nu : new String[] { null, "01", "1a" })
            rejected("Polje oznaka naplatnog", valid().setBrojRacuna("12", "PP1", nu));
        for (String naziv : new String[] { null, "" }) {
            rejected("Naziv ostalog", valid().setOstaliPorezi(5, 10, 0.5, naziv));
            rejected("Naziv naknade", valid().setNaknada(naziv, 0.07));
        }
        for (String oib : new String[] { null, "123" })
            rejected("Oib operatera", valid().setOibOperatera(oib));
        // The ZKI is refused when null, 16 characters long, or in uppercase.
        for (String zki : new String[] { null, "0123456789abcdef", "0123456789ABCDEF0123456789ABCDEF" })
            rejected("Zaštitni kod", valid().setZastitniKod(zki));
    }

    @Test
    public void otherTaxesGoUnderOstaliPor() {
        // PNP goes under Pnp and the named tax under OstaliPor right after it, with amounts at two
        // decimals.
        String xml = valid().setPnp(3, 10, 0.3).setOstaliPorezi(5, 10, 0.5, "Porez na luksuz").setXml();
        assertTrue(xml, xml.contains("<tns:Pnp><tns:Porez><tns:Stopa>3.00</tns:Stopa><tns:Osnovica>10.00</tns:Osnovica>"
                + "<tns:Iznos>0.30</tns:Iznos></tns:Porez></tns:Pnp><tns:OstaliPor><tns:Porez><tns:Naziv>Porez na luksuz</tns:Naziv>"
                + "<tns:Stopa>5.00</tns:Stopa><tns:Osnovica>10.00</tns:Osnovica><tns:Iznos>0.50</tns:Iznos></tns:Porez></tns:OstaliPor>"));
    }
}
