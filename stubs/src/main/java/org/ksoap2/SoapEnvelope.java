// Stand-in for ksoap2's SoapEnvelope (not served by the Maven registry): the SOAP version, the
// outgoing and incoming bodies, and the writing and reading of the envelope that HttpTransportSE
// sends and receives.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
    /** SOAP 1.1. */
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    /** The parsed content of the reply's Body. */
    public Object bodyIn;
    /** The request placed in the Body. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request envelope as XML text. */
    public abstract String write();

    /** Reads a reply envelope into bodyIn; a SOAP fault is thrown as an IOException. */
    public abstract void parse(InputStream in) throws IOException;
}
