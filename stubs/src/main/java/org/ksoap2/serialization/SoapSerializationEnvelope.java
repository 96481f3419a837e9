// Stand-in for ksoap2's SoapSerializationEnvelope (not served by the Maven registry): writes the
// SoapObject request as a SOAP 1.1 envelope and reads the reply with DOM into SoapObjects.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** .NET style: the method's children are qualified by the method's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the reply's body element, or null when it has none. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        // With two or more properties this stub still returns only the first, unlike ksoap2, which
        // returns all of them in a Vector.
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    @Override
    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        if (dotNet) {
            sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
            writeProperties(sb, request);
            sb.append("</").append(request.getName()).append('>');
        } else {
            sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
            writeProperties(sb, request);
            sb.append("</n0:").append(request.getName()).append('>');
        }
        return sb.append("</soap:Body></soap:Envelope>").toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            Object value = object.getProperty(i);
            sb.append('<').append(object.getPropertyName(i)).append('>');
            if (value instanceof SoapObject) {
                writeProperties(sb, (SoapObject) value);
            } else if (value != null) {
                sb.append(escape(value.toString()));
            }
            sb.append("</").append(object.getPropertyName(i)).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void parse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply", e);
        }
        Element body = firstChild(envelope);
        while (body != null && !"Body".equals(body.getLocalName())) {
            body = nextSibling(body);
        }
        Element content = body == null ? null : firstChild(body);
        if (content == null) {
            throw new IOException("SOAP reply without a body");
        }
        if ("Fault".equals(content.getLocalName())) {
            throw new IOException("SOAP fault: " + ((SoapObject) read(content)).getPrimitivePropertyAsString("faultstring"));
        }
        bodyIn = read(content);
    }

    /** Text for a leaf element; a SoapObject for an element with children or an empty one. */
    private static Object read(Element element) {
        String type = element.getAttributeNS(XSI, "type");
        type = type.isEmpty() ? "anyType" : type.substring(type.indexOf(':') + 1);
        SoapObject object = new SoapObject(element.getNamespaceURI(), type);
        Element child = firstChild(element);
        if (child == null) {
            String text = element.getTextContent();
            return text.isEmpty() ? object : text;
        }
        for (; child != null; child = nextSibling(child)) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static Element firstChild(Element element) {
        Node node = element.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element nextSibling(Element element) {
        Node node = element.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
