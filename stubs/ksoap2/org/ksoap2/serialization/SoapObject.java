// Small stand-in for the ksoap2 library, written for this project.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** Writes this object as the element of the SOAP Body; with dotNet the children share its namespace. */
    public void write(StringBuilder sb, boolean dotNet) {
        sb.append('<').append(name).append(" xmlns=\"").append(escape(namespace)).append("\">");
        for (Map.Entry<String, Object> p : properties.entrySet()) {
            sb.append('<').append(p.getKey()).append(dotNet ? "" : " xmlns=\"\"").append('>');
            if (p.getValue() != null)
                sb.append(escape(p.getValue().toString()));
            sb.append("</").append(p.getKey()).append('>');
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
