/*
 * Signs a request document and exchanges it with CIS over HTTP, and callers use the two steps in
 * that order. signXml parses the string, marks the target element's Id as an XML ID, adds an
 * enveloped signature made with the certificate and key from CertStore, and serializes the
 * document back. SendXml wraps that string in a SOAP envelope, posts it, and returns only the
 * payload element of the answer, or throws on a fault. Both rely on Razno for parsing and for
 * serializing without an XML declaration.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signs request XML with the fiscalization certificate and sends it to CIS as a SOAP 1.1 call.
 */
public class XmlSigner {

    /**
     * Namespace of SOAP 1.1 envelopes. It is used both to build the request and to find Body and
     * Fault in the answer.
     */
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Appends an enveloped RSA-SHA1 signature, exclusive c14n, to the first element named
     * tagName. The reference points at that element's Id attribute ("signXmlId").
     */
    public static String signXml(String xml, CertStore certStore, String tagName) throws Exception {
        Document doc = Razno.getDocumentFromXmlString(xml);
        Element element = (Element) doc.getElementsByTagName(tagName).item(0);
        // Registers Id as an ID attribute so the "#..." reference can be resolved to this element
        // while signing. The element must exist and must already carry an Id attribute, or this
        // line fails.
        element.setIdAttributeNS(null, "Id", true);

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        List<Transform> transforms = new ArrayList<>();
        // The enveloped transform comes first, so the Signature element, which is added inside the
        // signed element, is left out of its own digest; the result is then canonicalized.
        transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transforms.add(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));

        Reference ref = fac.newReference("#" + element.getAttribute("Id"),
                fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);

        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(ref));

        // KeyInfo carries the whole certificate plus its issuer name and serial number. A
        // certificate must be loaded, since a null one fails here.
        X509Certificate cert = certStore.getCertificate();
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        List<Object> x509Content = new ArrayList<>();
        x509Content.add(cert);
        x509Content.add(kif.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
        X509Data xd = kif.newX509Data(x509Content);
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

        XMLSignature signature = fac.newXMLSignature(si, ki);
        // A DOMSignContext with element as parent appends the Signature as that element's last
        // child.
        signature.sign(new DOMSignContext(certStore.getPrivateKey(), element));

        return Razno.getDocumentXmlString(doc);
    }

    /**
     * Posts xml as the body of a SOAP 1.1 envelope and returns the first element inside the
     * answer's Body as a string. A SOAP fault is thrown as an Exception with its faultstring.
     */
    public static String SendXml(String url, String xml) throws Exception {
        // xml is pasted in as text, so it must carry no XML declaration; the output of
        // Razno.getDocumentXmlString meets that.
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>" +
                xml + "</soapenv:Body></soapenv:Envelope>";

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

            OutputStream os = conn.getOutputStream();
            os.write(envelope.getBytes("UTF-8"));
            os.close();

            // Faults come with HTTP 500, their envelope is in the error stream.
            InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document answer;
            try {
                answer = factory.newDocumentBuilder().parse(is);
            } finally {
                is.close();
            }

            // Whitespace text can come before the payload inside Body, so siblings are walked
            // until the first element.
            Node node = answer.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
            while (node.getNodeType() != Node.ELEMENT_NODE)
                node = node.getNextSibling();

            if ("Fault".equals(node.getLocalName()) && SOAP_NS.equals(node.getNamespaceURI()))
                throw new Exception(((Element) node).getElementsByTagName("faultstring").item(0).getTextContent());

            // Importing the node into a fresh document makes the returned string hold just the
            // payload element without the envelope, which callers then query by prefixed tag
            // names.
            Document body = factory.newDocumentBuilder().newDocument();
            body.appendChild(body.importNode(node, true));
            return Razno.getDocumentXmlString(body);
        } finally {
            // Runs on every path, including faults and parse errors.
            conn.disconnect();
        }
    }
}
