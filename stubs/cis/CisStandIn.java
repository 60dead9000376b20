// Small stand-in for the tax authority's fiscalization service (CIS, fiscalization 2012 schema),
// written for this project: the real service cannot be had here.
//
// It takes SOAP 1.1 posts on localhost. A tns:RacunZahtjev or tns:PoslovniProstorZahtjev must carry
// its elements in their forms, an enveloped XML signature over the request element that checks
// against the X509 certificate in its KeyInfo, and the OIB of that certificate. Then it answers
// tns:RacunOdgovor with a new JIR, or tns:PoslovniProstorOdgovor; a failed check gets
// tns:Greske/tns:Greska instead (s001 element, s004 signature, s005 OIB). Each answered request is
// kept in answered, for tests.
//
// On its own:  java stubs/cis/CisStandIn.java <port>   (then FINA_URL http://localhost:<port>/)
// In tests:    new CisStandIn(0), url(), answered, stop()
package cis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CisStandIn {
    static final String TNS = "http://www.apis-it.hr/fin/2012/types/f73";
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String OIB = "[0-9]{11}";
    private static final String DATUM_VRIJEME = "[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}T[0-9]{2}:[0-9]{2}:[0-9]{2}";
    private static final String IZNOS = "-?[0-9]{1,15}\\.[0-9]{2}";
    private static final String UUID_FORM = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    // Path below the request element, and the form its text must have.
    private static final String[][] RACUN = {
            {"Zaglavlje/IdPoruke", UUID_FORM}, {"Zaglavlje/DatumVrijeme", DATUM_VRIJEME},
            {"Racun/Oib", OIB}, {"Racun/USustPdv", "true|false"}, {"Racun/DatVrijeme", DATUM_VRIJEME},
            {"Racun/OznSlijed", "[NP]"}, {"Racun/BrRac/BrOznRac", "[0-9]{1,20}"},
            {"Racun/BrRac/OznPosPr", "[0-9A-Za-z]{1,20}"}, {"Racun/BrRac/OznNapUr", "[1-9][0-9]{0,19}"},
            {"Racun/IznosUkupno", IZNOS}, {"Racun/NacinPlac", "[GKCTO]"}, {"Racun/OibOper", OIB},
            {"Racun/ZastKod", "[0-9a-f]{32}"}, {"Racun/NakDost", "true|false"}};
    private static final String[][] POREZ = {{"Stopa", IZNOS}, {"Osnovica", IZNOS}, {"Iznos", IZNOS}};
    private static final String[][] POSLOVNI_PROSTOR = {
            {"Zaglavlje/IdPoruke", UUID_FORM}, {"Zaglavlje/DatumVrijeme", DATUM_VRIJEME},
            {"PoslovniProstor/Oib", OIB}, {"PoslovniProstor/OznPoslProstora", "[0-9A-Za-z]{1,20}"},
            {"PoslovniProstor/AdresniPodatak", "(?s).*\\S.*"}, {"PoslovniProstor/RadnoVrijeme", "(?s).*\\S.*"},
            {"PoslovniProstor/DatumPocetkaPrimjene", "[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}"}};

    /**
     * One answered request: the request element as it came, its IdPoruke, the JIR given (null for
     * premises and on error) and the error code (null when there was none).
     */
    public record Answer(String request, String idPoruke, String jir, String sifraGreske) {
    }

    public final List<Answer> answered = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private boolean verbose;

    /** Starts at once on the loopback address; port 0 takes a free one. */
    public CisStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        CisStandIn cis = new CisStandIn(Integer.parseInt(args[0]));
        cis.verbose = true;
        System.out.println("CIS stand-in at " + cis.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Document answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = answer(newFactory().newDocumentBuilder().parse(in));
        } catch (Exception e) {
            status = 500;
            answer = fault(String.valueOf(e.getMessage()));
        }
        byte[] bytes = toBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Document answer(Document envelope) throws Exception {
        Element root = envelope.getDocumentElement();
        Element body = SOAP.equals(root.getNamespaceURI()) && "Envelope".equals(root.getLocalName())
                ? child(root, SOAP, "Body") : null;
        Element request = body == null ? null : child(body, null, null);
        if (request == null)
            throw new IllegalArgumentException("Nema zahtjeva u SOAP tijelu.");

        boolean racun = "RacunZahtjev".equals(request.getLocalName());
        if (!TNS.equals(request.getNamespaceURI()) || !racun && !"PoslovniProstorZahtjev".equals(request.getLocalName()))
            throw new IllegalArgumentException("Nepoznat zahtjev: {" + request.getNamespaceURI() + "}" + request.getLocalName());

        String requestXml = new String(toBytes(request), "UTF-8");
        String idPoruke = text(request, "Zaglavlje/IdPoruke");
        String[] greska = check(request, racun);
        String jir = greska == null && racun ? UUID.randomUUID().toString() : null;

        // The answer is sent unsigned, unlike the real CIS, whose answers carry an XML signature.
        Document doc = newFactory().newDocumentBuilder().newDocument();
        Element odgovor = add(add(add(doc, SOAP, "soapenv:Envelope", null), SOAP, "soapenv:Body", null),
                TNS, racun ? "tns:RacunOdgovor" : "tns:PoslovniProstorOdgovor", null);
        Element zaglavlje = add(odgovor, TNS, "tns:Zaglavlje", null);
        add(zaglavlje, TNS, "tns:IdPoruke", idPoruke == null ? "" : idPoruke);
        add(zaglavlje, TNS, "tns:DatumVrijeme", new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(new Date()));
        if (greska != null) {
            Element g = add(add(odgovor, TNS, "tns:Greske", null), TNS, "tns:Greska", null);
            add(g, TNS, "tns:SifraGreske", greska[0]);
            add(g, TNS, "tns:PorukaGreske", greska[1]);
        }
        if (jir != null)
            add(odgovor, TNS, "tns:Jir", jir);

        answered.add(new Answer(requestXml, idPoruke, jir, greska == null ? null : greska[0]));
        if (verbose)
            System.out.println(request.getLocalName() + " " + idPoruke + ": "
                    + (greska != null ? greska[0] + " " + greska[1] : jir != null ? "JIR " + jir : "prihvaćen"));
        return doc;
    }

    /** The first failed check as {code, message}, or null. */
    private static String[] check(Element request, boolean racun) {
        // Only these paths and the three fields of each Porez are matched against their forms;
        // other elements, their order and any extra elements go unchecked, while the real CIS
        // validates the whole message against its schema.
        String[][] required = racun ? RACUN : POSLOVNI_PROSTOR;
        for (String[] r : required) {
            String value = text(request, r[0]);
            if (value == null || !value.matches(r[1]))
                return new String[] {"s001", "Poruka nije u skladu s XML shemom: " + r[0] + (value == null ? " nedostaje." : " je neispravan.")};
        }
        if (racun) {
            NodeList porezi = request.getElementsByTagNameNS(TNS, "Porez");
            for (int i = 0; i < porezi.getLength(); i++)
                for (String[] r : POREZ) {
                    String value = text((Element) porezi.item(i), r[0]);
                    if (value == null || !value.matches(r[1]))
                        return new String[] {"s001", "Poruka nije u skladu s XML shemom: Porez/" + r[0] + (value == null ? " nedostaje." : " je neispravan.")};
                }
        }

        // Any certificate that verifies the signature is accepted, and its OIB is taken from any
        // 11-digit run in its subject; the real service also requires a valid fiscal certificate
        // issued by FINA.
        X509Certificate cert = signer(request);
        if (cert == null)
            return new String[] {"s004", "Neispravan digitalni potpis."};

        Matcher oib = Pattern.compile("(?<![0-9])[0-9]{11}(?![0-9])").matcher(cert.getSubjectX500Principal().getName(X500Principal.RFC1779));
        if (!oib.find() || !oib.group().equals(text(request, (racun ? "Racun" : "PoslovniProstor") + "/Oib")))
            return new String[] {"s005", "OIB iz poruke zahtjeva nije jednak OIB-u iz certifikata."};

        return null;
    }

    /**
     * The certificate whose key made the enveloped signature over the whole request element (its
     * one reference is "#" + the element's Id), or null when there is no such valid signature.
     */
    private static X509Certificate signer(Element request) {
        try {
            NodeList signatures = request.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (!request.hasAttribute("Id") || signatures.getLength() != 1 || signatures.item(0).getParentNode() != request)
                return null;
            request.setIdAttributeNS(null, "Id", true);

            X509Certificate[] cert = new X509Certificate[1];
            KeySelector fromKeyInfo = new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                        XMLCryptoContext context) throws KeySelectorException {
                    if (keyInfo != null)
                        for (Object data : keyInfo.getContent())
                            if (data instanceof X509Data)
                                for (Object o : ((X509Data) data).getContent())
                                    if (o instanceof X509Certificate) {
                                        cert[0] = (X509Certificate) o;
                                        return () -> cert[0].getPublicKey();
                                    }
                    throw new KeySelectorException("Nema X509 certifikata u KeyInfo.");
                }
            };
            DOMValidateContext context = new DOMValidateContext(fromKeyInfo, signatures.item(0));
            // The 2012 schema signs with RSA-SHA1, which the JDK's secure validation refuses. The
            // reference is checked by hand below, before anything is dereferenced.
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);

            List<?> references = signature.getSignedInfo().getReferences();
            if (references.size() != 1 || !("#" + request.getAttribute("Id")).equals(((Reference) references.get(0)).getURI()))
                return null;
            return signature.validate(context) ? cert[0] : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Text of the element at path (local names in TNS, "/" between), or null when it is missing. */
    private static String text(Element parent, String path) {
        Element e = parent;
        for (String name : path.split("/"))
            if ((e = child(e, TNS, name)) == null)
                return null;
        return e.getTextContent();
    }

    /** The first child element with that namespace and local name (any when both are null). */
    private static Element child(Element parent, String ns, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null
                    || ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())))
                return (Element) n;
        return null;
    }

    private static Element add(Node parent, String ns, String name, String text) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element e = doc.createElementNS(ns, name);
        if (text != null)
            e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    private static Document fault(String message) {
        try {
            Document doc = newFactory().newDocumentBuilder().newDocument();
            Element fault = add(add(add(doc, SOAP, "soapenv:Envelope", null), SOAP, "soapenv:Body", null), SOAP, "soapenv:Fault", null);
            add(fault, null, "faultcode", "soapenv:Client");
            add(fault, null, "faultstring", message);
            return doc;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static DocumentBuilderFactory newFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    private static byte[] toBytes(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
