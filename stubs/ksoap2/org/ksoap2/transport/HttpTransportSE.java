// Small stand-in for the ksoap2 library, written for this project.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts the envelope as a hand-built SOAP 1.1 request and parses the reply with a namespace-aware
 * DOM parser. Unlike ksoap2, which turns the response body into an object tree, this stub sets
 * bodyIn only to a SoapPrimitive holding the text of the first element inside the first child of
 * Body, and a fault gives a SoapFault carrying only the faultstring text.
 */
public class HttpTransportSE {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>");
        ((SoapObject) envelope.bodyOut).write(sb, envelope.dotNet);
        sb.append("</soap:Body></soap:Envelope>");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        Document doc;
        int code;
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            code = conn.getResponseCode();
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is == null)
                throw new IOException("HTTP " + code);
            try (InputStream in = is) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                doc = dbf.newDocumentBuilder().parse(in);
            } catch (Exception e) {
                throw new IOException("HTTP " + code + ": " + e.getMessage(), e);
            }
        } finally {
            conn.disconnect();
        }

        Node body = doc.getElementsByTagNameNS(ENV, "Body").item(0);
        Element fault = body == null ? null : (Element) ((Element) body).getElementsByTagNameNS(ENV, "Fault").item(0);
        if (fault != null) {
            Node faultString = fault.getElementsByTagNameNS("*", "faultstring").item(0);
            throw new SoapFault(faultString != null ? faultString.getTextContent() : "SOAP Fault");
        }
        if (body == null || code >= 400)
            throw new IOException("HTTP " + code + ": no SOAP response");
        Element result = firstElement(firstElement(body));
        envelope.bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }
}
