// Stand-in for the vendor's activation and licence web service, written for this project: a small
// SOAP 1.1 server on localhost that answers ActivateApplication and GetLicenceInfoXmlString and
// always refuses. Run it with: java stubs/activator/Activator.java <port>
package activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Activator {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NS = "http://tempuri.org/";

    private final HttpServer server;
    /** One line per answered request: the operation and the serial number it named. */
    public final List<String> answered = new CopyOnWriteArrayList<>();

    public Activator(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Activator a = new Activator(args.length > 0 ? Integer.parseInt(args[0]) : 8090).start();
        System.out.println("Activator stand-in at " + a.url());
    }

    public Activator start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/CaffeActivator.asmx";
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            Element op;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                Document doc = dbf.newDocumentBuilder().parse(in);
                op = firstElement(doc.getElementsByTagNameNS(ENV, "Body").item(0));
            } catch (Exception e) {
                reply(ex, 500, fault("soap:Client", "Neispravan SOAP zahtjev: " + e.getMessage()));
                return;
            }
            // The operation is picked by the body element alone, and the SOAPAction header is
            // ignored; an ASP.NET .asmx service routes by SOAPAction by default, so a request with
            // a wrong or missing header passes here but would fail there.
            String name = op == null ? "" : op.getLocalName();
            if (op != null && NS.equals(op.getNamespaceURI()) && name.equals("ActivateApplication")) {
                String serial = child(op, "serialNumber");
                answered.add(name + " " + serial);
                String why = serial.isEmpty() ? "Serijski broj nije zadan."
                        : "Serijski broj " + serial + " (" + child(op, "company")
                        + ") nije moguće aktivirati: aktivacija je odbijena.";
                reply(ex, 500, fault("soap:Server",
                        "System.Web.Services.Protocols.SoapException: Server was unable to process request. ---> <err>"
                        + why + "</err>"));
            } else if (op != null && NS.equals(op.getNamespaceURI()) && name.equals("GetLicenceInfoXmlString")) {
                String serial = child(op, "SerialNumber");
                answered.add(name + " " + serial);
                String licence = "<licenca><opis>Licenca za serijski broj " + escape(serial)
                        + " nije valjana. Aplikaciju je potrebno ponovo aktivirati.</opis>"
                        + "<end_app>true</end_app><preostalo_dana>0</preostalo_dana></licenca>";
                reply(ex, 200, "<GetLicenceInfoXmlStringResponse xmlns=\"" + NS + "\"><GetLicenceInfoXmlStringResult>"
                        + escape(licence) + "</GetLicenceInfoXmlStringResult></GetLicenceInfoXmlStringResponse>");
            } else {
                reply(ex, 500, fault("soap:Client", "Nepoznata operacija: " + name));
            }
        }
    }

    private static String fault(String code, String text) {
        return "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(text)
                + "</faultstring></soap:Fault>";
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName()))
                return n.getTextContent().trim();
        return "";
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
